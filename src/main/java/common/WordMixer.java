/*
 * Holds two static helpers over int words: one reverses an array in place, the other mixes a word
 * through four MixTables boxes.
 */
package common;

public class WordMixer
{
    public static int index;
    public static int left;
    public static int right;
    public static final Object lock = new Object();
    
    public static void reverseArray(final int[] array) {
        for (int i = 0; i < array.length / 2; ++i) {
            final int swap = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = swap;
        }
    }
    
    // Combines four table lookups, one per byte of the word.
    public static int mixWord(final int word) {
        // Precedence groups this as ((b0 + b1) ^ b2) + b3, since + binds tighter than ^.
        return (MixTables.instance.boxes[0][word >>> 24] + MixTables.instance.boxes[1][word >>> 16 & 0xFF] ^ MixTables.instance.boxes[2][word >>> 8 & 0xFF]) + MixTables.instance.boxes[3][word & 0xFF];
    }
}
