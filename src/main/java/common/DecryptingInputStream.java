/*
 * Decrypts a stream of 16-byte ciphertext blocks read from the wrapped stream and hands out the
 * plaintext byte by byte. The constructor expands the key into round-key words through
 * CipherTables.expandKey and inverts the caller's shift tables. decryptBlock then runs
 * table-driven rounds over four 32-bit state words. refillBuffer is the only method that pulls
 * from the wrapped stream, keeping one byte of lookahead so it can tell when the block just
 * decrypted is the last one and trim its padding. The read, skip and available calls all go
 * through refillBuffer and then take bytes from outputBlock between position and limit.
 */
package common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecryptingInputStream extends FilterInputStream
{
    private static final byte[] sInvBox = CipherTables.invSBox;
    private static final int[] sTable0 = CipherTables.decryptTable0;
    private static final int[] sTable1 = CipherTables.decryptTable1;
    private static final int[] sTable2 = CipherTables.decryptTable2;
    private static final int[] sTable3 = CipherTables.decryptTable3;
    private final byte[] inputBlock;
    private final byte[][] shiftTables;
    private final byte[] outputBlock;
    /**
     * Four working words of the current block, reused by every decryptBlock call.
     */
    private final int[] state;
    private final int[] roundKeys;
    /**
     * One byte of lookahead from the wrapped stream, or -1 at its end; Integer.MAX_VALUE marks
     * that none has been read yet.
     */
    private int nextByte;
    private int limit;
    /**
     * Bytes of outputBlock at indices [position, limit) are still unread; both start at 16 so the
     * first refillBuffer call reads a block.
     */
    private int position;
    private final int rounds;
    
    public DecryptingInputStream(final InputStream inputStream, final int rounds, final byte[] key, final byte[][] shifts) {
        super(inputStream);
        this.state = new int[4];
        this.inputBlock = new byte[16];
        this.outputBlock = new byte[16];
        this.nextByte = Integer.MAX_VALUE;
        this.position = 16;
        this.limit = 16;
        this.rounds = rounds;
        // The round-key array must hold 4 * (rounds + 1) words. decryptBlock consumes four for the
        // initial XOR, four per middle round and four for the final round, so rounds = 10 needs
        // 44.
        this.roundKeys = CipherTables.expandKey(key, this.rounds);
        this.shiftTables = this.invertTables(shifts);
    }
    
    // Builds the inverse permutation of each table.
    private byte[][] invertTables(final byte[][] tables) {
        // Each table must be a permutation of 0..n-1 so every index lands in range; for example,
        // {1, 2, 3, 0} inverts to {3, 0, 1, 2}.
        final byte[][] inverted = new byte[tables.length][];
        for (int i = 0; i < tables.length; ++i) {
            inverted[i] = new byte[tables[i].length];
            for (int j = 0; j < tables[i].length; ++j) {
                inverted[i][tables[i][j]] = (byte)j;
            }
        }
        return inverted;
    }
    
    // Decrypts one 16-byte block with table-driven inverse rounds.
    private void decryptBlock(final byte[] input, final int inOffset, final byte[] output, int outOffset) {
        // Packs bytes 0..3 big-endian into one word and XORs in the first round key. The top byte
        // needs no & 0xFF because its sign bits shift out.
        this.state[0] = ((input[inOffset + 0] << 24 | (input[inOffset + 1] & 0xFF) << 16 | (input[inOffset + 2] & 0xFF) << 8 | (input[inOffset + 3] & 0xFF)) ^ this.roundKeys[0]);
        this.state[1] = ((input[inOffset + 4] << 24 | (input[inOffset + 5] & 0xFF) << 16 | (input[inOffset + 6] & 0xFF) << 8 | (input[inOffset + 7] & 0xFF)) ^ this.roundKeys[1]);
        this.state[2] = ((input[inOffset + 8] << 24 | (input[inOffset + 9] & 0xFF) << 16 | (input[inOffset + 10] & 0xFF) << 8 | (input[inOffset + 11] & 0xFF)) ^ this.roundKeys[2]);
        this.state[3] = ((input[inOffset + 12] << 24 | (input[inOffset + 13] & 0xFF) << 16 | (input[inOffset + 14] & 0xFF) << 8 | (input[inOffset + 15] & 0xFF)) ^ this.roundKeys[3]);
        int keyIndex = 4;
        // Runs rounds - 1 middle rounds. Output word c takes byte k, counted from the top, of
        // state[shiftTables[k][c]], looks it up in table k, and XORs the four results with the
        // next round-key word.
        for (int round = 1; round < this.rounds; ++round) {
            final int word0 = DecryptingInputStream.sTable0[(this.state[this.shiftTables[0][0]] & 0xFF000000) >>> 24] ^ DecryptingInputStream.sTable1[(this.state[this.shiftTables[1][0]] & 0xFF0000) >>> 16] ^ DecryptingInputStream.sTable2[(this.state[this.shiftTables[2][0]] & 0xFF00) >>> 8] ^ DecryptingInputStream.sTable3[this.state[this.shiftTables[3][0]] & 0xFF] ^ this.roundKeys[keyIndex + 0];
            final int word1 = DecryptingInputStream.sTable0[(this.state[this.shiftTables[0][1]] & 0xFF000000) >>> 24] ^ DecryptingInputStream.sTable1[(this.state[this.shiftTables[1][1]] & 0xFF0000) >>> 16] ^ DecryptingInputStream.sTable2[(this.state[this.shiftTables[2][1]] & 0xFF00) >>> 8] ^ DecryptingInputStream.sTable3[this.state[this.shiftTables[3][1]] & 0xFF] ^ this.roundKeys[keyIndex + 1];
            final int word2 = DecryptingInputStream.sTable0[(this.state[this.shiftTables[0][2]] & 0xFF000000) >>> 24] ^ DecryptingInputStream.sTable1[(this.state[this.shiftTables[1][2]] & 0xFF0000) >>> 16] ^ DecryptingInputStream.sTable2[(this.state[this.shiftTables[2][2]] & 0xFF00) >>> 8] ^ DecryptingInputStream.sTable3[this.state[this.shiftTables[3][2]] & 0xFF] ^ this.roundKeys[keyIndex + 2];
            final int word3 = DecryptingInputStream.sTable0[(this.state[this.shiftTables[0][3]] & 0xFF000000) >>> 24] ^ DecryptingInputStream.sTable1[(this.state[this.shiftTables[1][3]] & 0xFF0000) >>> 16] ^ DecryptingInputStream.sTable2[(this.state[this.shiftTables[2][3]] & 0xFF00) >>> 8] ^ DecryptingInputStream.sTable3[this.state[this.shiftTables[3][3]] & 0xFF] ^ this.roundKeys[keyIndex + 3];
            // All four new words are computed before any is stored, since each one reads from
            // several old state words.
            this.state[0] = word0;
            this.state[1] = word1;
            this.state[2] = word2;
            this.state[3] = word3;
            keyIndex += 4;
        }
        // Final round: each state byte goes through sInvBox instead of the wide tables, is XORed
        // with the matching byte of the last round key, and is written big-endian to output.
        final int key0 = this.roundKeys[keyIndex + 0];
        // The >>> 24 shift already yields 0..255, so this index needs no mask, unlike the lower
        // bytes.
        output[outOffset++] = (byte)((sInvBox[this.state[this.shiftTables[0][0]] >>> 24] & 0xFF) ^ (key0 & 0xFF000000) >>> 24);
        output[outOffset++] = (byte)((sInvBox[(this.state[this.shiftTables[1][0]] & 0xFF0000) >>> 16] & 0xFF) ^ (key0 & 0xFF0000) >>> 16);
        output[outOffset++] = (byte)((sInvBox[(this.state[this.shiftTables[2][0]] & 0xFF00) >>> 8] & 0xFF) ^ (key0 & 0xFF00) >>> 8);
        output[outOffset++] = (byte)(sInvBox[this.state[this.shiftTables[3][0]] & 0xFF] & 0xFF ^ key0);
        final int key1 = this.roundKeys[keyIndex + 1];
        output[outOffset++] = (byte)((sInvBox[this.state[this.shiftTables[0][1]] >>> 24] & 0xFF) ^ (key1 & 0xFF000000) >>> 24);
        output[outOffset++] = (byte)((sInvBox[(this.state[this.shiftTables[1][1]] & 0xFF0000) >>> 16] & 0xFF) ^ (key1 & 0xFF0000) >>> 16);
        output[outOffset++] = (byte)((sInvBox[(this.state[this.shiftTables[2][1]] & 0xFF00) >>> 8] & 0xFF) ^ (key1 & 0xFF00) >>> 8);
        output[outOffset++] = (byte)(sInvBox[this.state[this.shiftTables[3][1]] & 0xFF] & 0xFF ^ key1);
        final int key2 = this.roundKeys[keyIndex + 2];
        output[outOffset++] = (byte)((sInvBox[this.state[this.shiftTables[0][2]] >>> 24] & 0xFF) ^ (key2 & 0xFF000000) >>> 24);
        output[outOffset++] = (byte)((sInvBox[(this.state[this.shiftTables[1][2]] & 0xFF0000) >>> 16] & 0xFF) ^ (key2 & 0xFF0000) >>> 16);
        output[outOffset++] = (byte)((sInvBox[(this.state[this.shiftTables[2][2]] & 0xFF00) >>> 8] & 0xFF) ^ (key2 & 0xFF00) >>> 8);
        output[outOffset++] = (byte)(sInvBox[this.state[this.shiftTables[3][2]] & 0xFF] & 0xFF ^ key2);
        final int key3 = this.roundKeys[keyIndex + 3];
        output[outOffset++] = (byte)((sInvBox[this.state[this.shiftTables[0][3]] >>> 24] & 0xFF) ^ (key3 & 0xFF000000) >>> 24);
        output[outOffset++] = (byte)((sInvBox[(this.state[this.shiftTables[1][3]] & 0xFF0000) >>> 16] & 0xFF) ^ (key3 & 0xFF0000) >>> 16);
        output[outOffset++] = (byte)((sInvBox[(this.state[this.shiftTables[2][3]] & 0xFF00) >>> 8] & 0xFF) ^ (key3 & 0xFF00) >>> 8);
        output[outOffset] = (byte)(sInvBox[this.state[this.shiftTables[3][3]] & 0xFF] & 0xFF ^ key3);
    }
    
    // Reads and decrypts the next block once the current one is used up; the last block drops its padding.
    private int refillBuffer() throws IOException {
        // The first lookahead byte is fetched lazily, on the first call.
        if (this.nextByte == Integer.MAX_VALUE) {
            this.nextByte = this.in.read();
        }
        // A new block is read only when the current one is fully used. A trimmed final block has
        // limit below 16, so position stops at limit and no further read is attempted.
        if (this.position == 16) {
            this.inputBlock[0] = (byte)this.nextByte;
            // The lookahead byte becomes the block's first byte; an empty wrapped stream throws
            // here on the first read or available call.
            if (this.nextByte < 0) {
                throw new IllegalStateException("unexpected block size");
            }
            int filled = 1;
            while (true) {
                // Loops until 16 bytes are gathered, since the wrapped stream may return fewer
                // than asked; a result of 0 or -1 before then counts as a truncated block.
                final int read = this.in.read(this.inputBlock, filled, 16 - filled);
                if (read > 0) {
                    filled += read;
                }
                if (read <= 0 || filled >= 16) {
                    if (filled < 16) {
                        throw new IllegalStateException("unexpected block size");
                    }
                    this.decryptBlock(this.inputBlock, 0, this.outputBlock, 0);
                    // Reads one byte past the block: if the stream has ended, this block is the
                    // last one.
                    this.nextByte = this.in.read();
                    this.position = 0;
                    if (this.nextByte < 0) {
                        // The last plaintext byte gives the padding length; for example, a final
                        // byte of 4 leaves limit 12, so 12 bytes of this block are returned.
                        this.limit = 16 - (this.outputBlock[15] & 0xFF);
                    }
                    else {
                        this.limit = 16;
                    }
                    return this.limit;
                }
            }
        }
        return this.limit;
    }
    
    @Override
    public int available() throws IOException {
        // May block on the wrapped stream or throw from it, and the count covers only the current
        // decrypted block, not the rest of the stream.
        this.refillBuffer();
        return this.limit - this.position;
    }
    
    @Override
    public void close() throws IOException {
        super.close();
    }
    
    @Override
    public boolean markSupported() {
        // A consumed block is overwritten by the next one, so there is no position to return to
        // and mark and reset do nothing.
        return false;
    }
    
    @Override
    public synchronized void mark(final int readLimit) {
    }
    
    @Override
    public synchronized void reset() {
    }
    
    @Override
    public int read() throws IOException {
        this.refillBuffer();
        // Hitting limit right after a refill means the final block is used up.
        if (this.position >= this.limit) {
            return -1;
        }
        return this.outputBlock[this.position++] & 0xFF;
    }
    
    @Override
    public int read(final byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }
    
    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        final int end = offset + length;
        // Calls refillBuffer for each byte, so one request can span several blocks.
        for (int index = offset; index < end; ++index) {
            this.refillBuffer();
            if (this.position >= this.limit) {
                if (index == offset) {
                    return -1;
                }
                // Returns the bytes copied so far; for example, offset 0, length 10 and 6 bytes
                // left gives 10 - (10 - 6) = 6. A length of 0 returns 0 without touching the
                // stream.
                return length - (end - index);
            }
            buffer[index] = this.outputBlock[this.position++];
        }
        return length;
    }
    
    @Override
    public long skip(final long count) throws IOException {
        long skipped;
        // Skips by decrypting one byte at a time and stops early at the end; a zero or negative
        // count skips nothing.
        for (skipped = 0L; skipped < count && this.read() != -1; ++skipped) {}
        return skipped;
    }
}
