/*
 * One shared instance holds four box arrays, each zero-length, for the string decoder to read.
 */
package common;

/**
 * Tables of the code's own string decoder (WordMixer). Their data is hidden and stays so: the
 * boxes are declared empty, like the first commit's other hidden data.
 */
public class MixTables
{
    public static final MixTables instance = new MixTables();

    public final int[][] boxes = { {}, {}, {}, {} };
}
