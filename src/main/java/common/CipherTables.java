/*
 * Public static decoding tables and a key-expansion method for the resource decoder. All five
 * tables have length zero, and expandKey ignores both arguments and returns a new zero-length
 * array.
 */
package common;

/**
 * Tables of the code's own resource decoder (DecryptingInputStream). Their data is hidden and
 * stays so: the tables are declared empty, like the first commit's other hidden data, and the
 * key schedule is empty.
 */
public class CipherTables
{
    public static final byte[] invSBox = {};
    public static final int[] decryptTable0 = {};
    public static final int[] decryptTable1 = {};
    public static final int[] decryptTable2 = {};
    public static final int[] decryptTable3 = {};

    public static int[] expandKey(final byte[] key, final int rounds) {
        return new int[] {};
    }
}
