package common;

public class CharShuffler
{
    public static int index;
    public static int position;
    public static final Object lock = new Object();
    
    // Moves up to four characters whose mask bit equals the given bit to the front; the rest follow from index 4.
    public static char[] shuffle(final long mask, final char[] chars, final int bit) {
        final int length = chars.length;
        final char[] result = new char[length];
        int front = 0;
        int back = 4;
        for (int i = 0; i < chars.length; ++i) {
            // && binds tighter than ||. A char goes to the front if its bit matches and the front
            // has room, or once the back area is full.
            if ((mask >>> i & 0x1L) == bit && front < 4 || back >= length) {
                result[front] = chars[i];
                ++front;
            }
            else {
                result[back] = chars[i];
                ++back;
            }
        }
        return result;
    }
}
