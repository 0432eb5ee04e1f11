/*
 * Builds signed JSON POST requests and sends them asynchronously through one OkHttp client per
 * instance. The constructor decodes two key parts for CryptoHelper, creates a per-instance request
 * id and can install certificate pins. post then decodes the URL prefix and header names, signs
 * the id and a timestamp with the master key, and enqueues the call. Decoded strings come from
 * decodeChars or decodeString, which read the static seed and keyTable set by initTables, so the
 * static initializer runs initTables before its own decode. sequenceA and sequenceB are static
 * counters shared by every instance, and their parity steers branches in post.
 */
package net.velberio.plusnetworking;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.UUID;

import net.velberio.plusnetworking.crypto.CryptoHelper;

import common.CharShuffler;
import common.WordMixer;

import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Classe que gerencia a camada de rede, expondo o metodo post que invoca as APIs;
 * os ambientes Test, Stage e Prod sao escolhidos atraves do tipo Ambiente
 */

public final class PlusNetworking {

    /**
     * Parsed once in the static initializer from a decodeString result and used as the content
     * type of every request body.
     */
    private static final MediaType mediaType;

    /**
     * The % 128 updates keep these counters in 0..127. They are shared by all instances without
     * any lock.
     */
    private static int sequenceA;
    private static int sequenceB = 1;
    private OkHttpClient client;
    private String keySuffix;
    private String keyPrefix;
    protected Ambiente environment;
    private String masterKey;
    private String appClient;
    private CryptoHelper signer;
    /**
     * Generated once per instance, so every post made through the same instance signs the same id.
     */
    private String requestId;
    /**
     * decodeString reads entries 0 to 17 of keyTable as round keys, and decodeChars reads seed;
     * both are assigned in initTables.
     */
    public static int[] keyTable;
    public static long seed;

    public PlusNetworking(String masterKey, String appClient, Ambiente environment) {
        this(masterKey, appClient, environment, null);
    }

    public PlusNetworking (String masterKey, String appClient, Ambiente environment, CertificatePinningRule[] certificatePinningRules) {
        // The offset is computed at runtime from a platform value rather than written as a
        // constant. The decoded prefix and suffix are handed to CryptoHelper below.
        int offset = 1 - (ViewConfiguration.getTouchSlop() >> 8);
        char[] chars = {};
        Object[] out = new Object[1];
        decodeChars(offset, chars, out);
        this.keyPrefix = ((String) out[0]).intern();
        int offset2 = 1 - (ViewConfiguration.getWindowTouchSlop() >> 8);
        char[] chars2 = {};
        Object[] out2 = new Object[1];
        decodeChars(offset2, chars2, out2);
        this.keySuffix = ((String) out2[0]).intern();
        this.masterKey = masterKey;
        this.appClient = appClient;
        this.environment = environment;
        this.requestId = UUID.randomUUID().toString();
        this.signer = new CryptoHelper(this.keyPrefix, this.keySuffix);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // A null array yields a client without pinning. An empty array still installs a pinner,
        // but with no entries.
        if (null != certificatePinningRules) {
            CertificatePinner.Builder pinningBuilder = new CertificatePinner.Builder();

            for (CertificatePinningRule rule : certificatePinningRules) {
                sequenceA = (sequenceB + 63) % 128;
                // Each rule adds its host together with all of its pins to the single shared
                // pinner.
                pinningBuilder.add(rule.host, rule.pins);
            }

            clientBuilder.certificatePinner(pinningBuilder.build());

            sequenceA = (sequenceB + 77) % 128;
        }

        client = clientBuilder.build();
    }

    /**
     * Metodo para requisicoes post para as APIs
     *
     * @param body    Body da requisicao em JSON
     */
    public final void post(String serviceName, JSONObject body, Callback callback) {

        Request.Builder request = new Request.Builder();

        StringBuilder prefix = new StringBuilder();
        Object obj;
        // Picks the URL prefix. Test always takes one decode. Every other environment goes through
        // the labeled blocks, where the result depends on both the environment and the counters'
        // parity.
        switch (environment) {
            case Test:
                int offset = 1 - TextUtils.getOffsetBefore("", 0);
                char[] chars = {};
                Object[] out = new Object[1];
                decodeChars(offset, chars, out);
                obj = out[0];
                break;
            default:
                int offset2 = sequenceA + 91;
                sequenceB = offset2 % 128;
                l2:
                {
                    // When sequenceA + 91 is even, step is always 96, so control falls through.
                    // When it is odd, Stage leaves l2 and takes the decode that follows the block,
                    // while other environments fall through.
                    if ((offset2 % 2 == 0 ? 31 : 18) != 18) {
                        int step;
                        switch (environment){
                            default:
                                step = 96;
                                break;
                        }
                        if (step != 96)
                            break l2;
                    } else {
                        switch (environment) {
                            case Stage:
                                break l2;
                            default: break;
                        }
                    }

                    int step2 = sequenceB + 95;
                    sequenceA = step2 %128;
                    l5:
                    {
                        // Same pattern: an odd step2 falls through, and an even step2 with Prod
                        // leaves l5 for the volume-based decode. Anything that falls through ends
                        // with an empty prefix.
                        if (step2 % 2 != 0) {
                            int step;
                            switch (environment) {
                                default:
                                    step = 80;
                                    break;
                            }
                            if (step != 80)
                                break l5;
                        } else {
                            switch (environment) {
                                case Prod:
                                    break l5;
                                default: break;
                            }
                        }

                        int step3 = sequenceA + 7;
                        sequenceB = step3 % 128;
                        obj = "";
                        break;
                    }
                    float minVolume = AudioTrack.getMinVolume();
                    // Maps the minimum volume to its sign plus one, giving an offset of 0, 1 or 2.
                    // For example, a minimum of 0.0 gives 1.
                    int volumeOffset = (minVolume > 0.0F ? 1 : (minVolume == 0.0F ? 0 : -1)) + 1;
                    char[] chars2 = {};
                    Object[] out2 = new Object[1];
                    decodeChars(volumeOffset, chars2, out2);
                    obj = out2[0];
                    int result2 = sequenceA + 111;
                    sequenceB = result2 % 128;
                    break;
                }
                int offset3 = TextUtils.getOffsetBefore("", 0) + 1;
                char[] chars3 = {};
                Object[] out3 = new Object[1];
                decodeChars(offset3, chars3, out3);
                obj = out3[0];
                break;
        }
        String urlPrefix = ((String) obj).intern();
        // The decoded prefix is followed directly by serviceName, with no separator added.
        Request.Builder request2 = request.url(prefix.append(urlPrefix).append(serviceName).toString());
        long now = SystemClock.elapsedRealtime();
        char[] chars4 = {};
        Object[] out4 = new Object[1];
        // Passes the sign of elapsedRealtime, which is -1, 0 or 1, as the offset.
        decodeChars(now < 0 ? -1 : (now == 0 ? 0 : 1), chars4, out4);
        Request.Builder request3 = request2.header(((String) out4[0]).intern(), this.appClient);

        // Color.alpha(0) and resolveOpacity(0, 0) both return 0, so the header name keeps 12
        // decoded chars and its value keeps 31.
        int o = Color.alpha(0) + 12;
        int[] array = {};
        Object[] out5 = new Object[1];
        decodeString(o, array, out5);
        String s = ((String) out5[0]).intern();
        int o2 = Drawable.resolveOpacity(0, 0) + 31;
        int[] array2 = {};
        Object[] out6 = new Object[1];
        decodeString(o2, array2, out6);
        String s2 = ((String) out6[0]).intern();
        Request.Builder request4 = request3.header(s, s2);

        String requestId = this.requestId;
        // Wall-clock milliseconds as a decimal string, taken fresh on each call, unlike requestId.
        String timestamp = "" + System.currentTimeMillis();
        char[] chars6 = {};
        Object[] out8 = new Object[1];
        decodeChars(TextUtils.indexOf("", "") + 1, chars6, out8);
        String part1 = ((String) out8[0]).intern();
        char[] chars7 = {};
        Object[] out9 = new Object[1];
        decodeChars(1 - Color.green(0), chars7, out9);
        String part2 = ((String) out9[0]).intern();
        long threadTime = SystemClock.currentThreadTimeMillis();
        char[] chars8 = {};
        Object[] out10 = new Object[1];
        decodeChars(threadTime < -1L ? -1 : (threadTime == -1L ? 0 : 1), chars8, out10);
        // The readable part of the signature header joins signer.data, requestId and timestamp
        // with decoded separators.
        String secret = this.signer.data + part1 +
                requestId + part2 + timestamp + ((String) out10[0]).intern();

        // The MAC covers signer.data, requestId and timestamp joined with no separators and is
        // keyed by masterKey. The separators used in secret are therefore not part of the signed
        // text.
        String digest = this.signer.computeMac(this.signer.data + requestId + timestamp, this.masterKey);

        char[] chars5 = {};
        Object[] out7 = new Object[1];
        decodeChars(TextUtils.getTrimmedLength("") + 1, chars5, out7);

        // The header value is the readable secret with the digest appended directly after it.
        Request request5 = request4.
                header(((String) out7[0]).intern(), secret + digest).
                post(RequestBody.create(mediaType, body.toString())).
                build();


        // post returns immediately. The outcome, whether a response or a failure, reaches the
        // caller only through callback.
        client.newCall(request5).enqueue(callback);
    }

    /**
     * decodeChars
     * Descriptografa a string nos chars com o algoritimo XOR
     *
     * @param chars array de chars
     * @param out   recebe na posicao 0 a string descriptografada
     */
    private static void decodeChars(int offset, char[] chars, Object[] out) {
        String decoded;
        // The loop counters are static CharShuffler fields, so the whole decode holds
        // CharShuffler.lock to keep concurrent callers from sharing them.
        synchronized (CharShuffler.lock) {
            char[] ch = CharShuffler.shuffle(seed,chars, offset);
            // faz o xor com a chave
            CharShuffler.index = 4;
            // The first four shuffled chars act as the key. Each later char at index i is XORed
            // with ch[i % 4] and with (i - 4) * seed cut to 16 bits; for example, index 6 uses
            // ch[2] and 2 * seed.
            while (CharShuffler.index < ch.length) {
                CharShuffler.position = (CharShuffler.index - 4);
                ch[CharShuffler.index] = (char) (ch[CharShuffler.index] ^ ch[CharShuffler.index % 4] ^
                        (CharShuffler.position * seed));
                CharShuffler.index++;
            }
            // Drops the four key chars, so the result has ch.length - 4 chars and the shuffled
            // array needs at least four.
            decoded = new String(ch, 4, (ch.length - 4));
        }
        out[0] = decoded;
    }

    /**
     * Descriptografa os pares de int com uma rede de Feistel de 16 rodadas sobre keyTable
     * e coloca na posicao 0 de out os primeiros o chars do resultado
     */
    private static void decodeString(int o, int[] c, Object[] out) {
        String decoded;
        // The Feistel state lives in static WordMixer fields, so the decode holds WordMixer.lock.
        synchronized (WordMixer.lock) {
            char[] m = new char[4];
            char[] ch = new char[c.length << 1];
            // Working on a clone keeps reverseArray from changing the shared keyTable.
            int[] roundKeys = keyTable.clone();
            WordMixer.index = 0;
            while (WordMixer.index < c.length) {
                // Each pair of ints forms one 64-bit block. Splitting an int into chars and
                // rejoining them with a shift and an add restores it exactly, because char is
                // unsigned. The code reads c[index + 1], so c must have an even length.
                m[0] = (char) (c[WordMixer.index] >> 16);
                m[1] = (char) (c[WordMixer.index]);
                m[2] = (char) (c[WordMixer.index + 1] >> 16);
                m[3] = (char) (c[WordMixer.index + 1]);
                WordMixer.left = ((m[0] << 16) + m[1]);
                WordMixer.right = ((m[2] << 16) + m[3]);
                // The keys are reversed before each block and reversed back after it, so every
                // block applies its rounds in reverse key order.
                WordMixer.reverseArray(roundKeys);
                int round = 0;
                while (round < 16) {
                    // Each round XORs a key into left, mixes left into right, then swaps the two
                    // halves.
                    WordMixer.right =
                            (WordMixer.mixWord(WordMixer.left ^= roundKeys[round]) ^
                                    WordMixer.right);
                    int swap = WordMixer.left;
                    WordMixer.left = WordMixer.right;
                    WordMixer.right = swap;
                    round++;
                }
                // This swap undoes the last round's swap before keys 16 and 17 are applied.
                int swap = WordMixer.left;
                WordMixer.left = WordMixer.right;
                WordMixer.right = swap;
                WordMixer.right ^= roundKeys[16];
                WordMixer.left ^= roundKeys[17];
                m[0] = (char) (WordMixer.left >>> 16);
                m[1] = (char) (WordMixer.left);
                m[2] = (char) (WordMixer.right >>> 16);
                m[3] = (char) (WordMixer.right);
                WordMixer.reverseArray(roundKeys);
                // Each block writes four chars, two per input int; for example, a four-int input
                // yields eight chars.
                ch[WordMixer.index << 1] = m[0];
                ch[(WordMixer.index << 1) + 1] = m[1];
                ch[(WordMixer.index << 1) + 2] = m[2];
                ch[(WordMixer.index << 1) + 3] = m[3];
                WordMixer.index += 2;
            }
            // Keeps the first o chars, so o may be at most twice c.length.
            decoded = new String(ch, 0, o);
        }
        out[0] = decoded;
    }


    /**
     * Must run before any decode, which is why the static initializer calls it first.
     */
    static void initTables() {
        keyTable = new int[]{};
        seed = -3463955997277806337L;
    }

    static {
        initTables();
        // mediaType is decoded only after initTables, because decodeString reads keyTable.
        int o = 30 - MotionEvent.axisFromString("");
        int[] array = {};
        Object[] out = new Object[1];
        decodeString(o, array, out);
        mediaType = MediaType.parse(((String) out[0]).intern());

        // Advances the shared counter once at class load, in the same way as the updates in post.
        int result5 = sequenceA + 123;
        sequenceB = result5 % 128;
        if ((result5 % 2 != 0 ? (char) 0 : (char) 1) != 0) {
            try {
                Object[] objArr = (Object[]) null;
                int intValue = objArr.length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }
}
