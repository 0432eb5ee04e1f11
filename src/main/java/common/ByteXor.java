package common;

public class ByteXor
{
    // XORs every byte whose index bit is set in the mask with the given key byte.
    public static void xorWithMask(final byte[] data, final byte key, final long mask) {
        // Java takes the shift distance mod 64, so index 64 tests bit 0 again.
        for (int i = 0; i < data.length; ++i) {
            if ((1L << i & mask) != 0x0L) {
                data[i] ^= key;
            }
        }
    }
}
