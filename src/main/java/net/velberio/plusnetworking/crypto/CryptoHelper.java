/*
 * Computes a Base64 message authentication code of a password, keyed by a secret that is itself
 * stored encrypted. computeMac decrypts encryptedKey through decrypt. decrypt hashes the reference
 * into a 32-byte key with deriveKey and splits the stored text into ciphertext and IV. The
 * plaintext then keys a Mac over the password. Every algorithm, separator and charset name is
 * rebuilt at run time by unpack from the chars table, which the static initializer fills first.
 * Failures inside deriveKey, decrypt and computeMac are caught and come back as null rather than
 * as exceptions.
 */
package net.velberio.plusnetworking.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import common.SharedLock;

public final class CryptoHelper
{
	private static final Charset charset;
	private static int counter;
	private static int offset;
	/**
	 * Table that every unpack call reads from; initChars must fill it before the first call.
	 */
	public static char[] chars;

	public String data;
	/**
	 * Stored ciphertext that computeMac decrypts with the caller's reference to obtain the MAC
	 * key.
	 */
	private String encryptedKey;

	// Decodes an obfuscated string out of the shared char table into outputArrayRef[0].
	private static void unpack(byte[] data, int[] keys, boolean subst, Object[] outputArrayRef) {
        // The steps run in this order on count chars copied from chars at start. First, when data
        // is given, each char becomes twice itself plus its data bit minus the previous result.
        // Next comes a left rotation by mode; for example, count 5 and mode 2 turn abcde into
        // cdeab. Then the chars are reversed when subst is set. Last, add is subtracted from every
        // char. The lock guards SharedLock.index, a static counter held outside this class that
        // serves as the loop index.
        String str;
        synchronized (SharedLock.lock) {
            int start = keys[0];
            int count = keys[1];
            int add = keys[2];
            int mode = keys[3];
            char[] string = CryptoHelper.chars;
            char[] temp = new char[count];
            System.arraycopy(string, start, temp, 0, count);
            if (data != null) {
                char[] bvs = new char[count];
                SharedLock.index = 0;
                char c = 0;
                while (SharedLock.index < count) {
                    if (data[SharedLock.index] == 1) {
                        bvs[SharedLock.index] = (char) ((temp[SharedLock.index] << 1) + 1 - c);
                    } else {
                        bvs[SharedLock.index] = (char) ((temp[SharedLock.index] << 1) - c);
                    }
                    char c2 = bvs[SharedLock.index];
                    SharedLock.index++;
                    c = c2;
                }
                temp = bvs;
            }
            if (mode > 0) {
                char[] temp2 = new char[count];
                System.arraycopy(temp, 0, temp2, 0, count);
                System.arraycopy(temp2, 0, temp, count - mode, mode);
                System.arraycopy(temp2, mode, temp, 0, count - mode);
            }
            if (subst) {
                char[] temp3 = new char[count];
                SharedLock.index = 0;
                while (SharedLock.index < count) {
                    temp3[SharedLock.index] = temp[(count - SharedLock.index) - 1];
                    SharedLock.index++;
                }
                temp = temp3;
            }
            if (add > 0) {
                SharedLock.index = 0;
                while (SharedLock.index < count) {
                    temp[SharedLock.index] = (char) (temp[SharedLock.index] - keys[2]);
                    SharedLock.index++;
                }
            }
            str = new String(temp);
        }
        outputArrayRef[0] = str;
    }

    public CryptoHelper(String data, String encryptedKey)
    {
        this.data = data;
        this.encryptedKey = encryptedKey;
    }

    private static SecretKeySpec deriveKey(String key)
    {
        try {
            byte[] keyBytes = key.getBytes(charset);
            byte[] data = { 1, 1, 1, 1, 0, 1, 1 };
            int[] keys = new int[] {  };
            Object[] outputArray = new Object[1];
            unpack(data, keys, true, outputArray);
            MessageDigest sha = MessageDigest.getInstance(((String) outputArray[0]).intern());
            byte[] keyHash = sha.digest(keyBytes);
            // The digest is cut or zero-padded to 32 bytes; a 20-byte digest gains 12 zero bytes.
            keyBytes = Arrays.copyOf(keyHash, 32);
            data = new byte[] {  };
            keys = new int[] {  };
            outputArray = new Object[1];
            unpack(data, keys, true, outputArray);
            return new SecretKeySpec(keyBytes, ((String) outputArray[0]).intern());
        }
        catch (NoSuchAlgorithmException ignore) {} catch (Exception e) {
            e.getMessage();
        }
        counter = (offset + 73) % 128;
        // Reached only when a step threw; the null key then goes into cipher.init inside decrypt's
        // try.
        return null;
    }

    private static String decrypt(String encryptedString, String key)
    {
        String str = null;
        try
        {
            SecretKeySpec keySpec = deriveKey(key);
            byte[] data = { 0 };
            int[] keys = new int[] {  };
            Object[] outputArray = new Object[1];
            unpack(data, keys, false, outputArray);
            // split takes a regular expression; the first part is Base64 ciphertext and the second
            // the IV. A missing second part throws into the catch, leaving null.
            String[] parts = encryptedString.split(((String) outputArray[0]).intern());
            byte[] iv = Base64.decode(parts[1], 2);
            byte[] encryptedBytes = Base64.decode(parts[0], 2);
            data = new byte[] {  };
            keys = new int[] {  };
            outputArray = new Object[1];
            unpack(data, keys, true, outputArray);
            Cipher cipher = Cipher.getInstance(((String) outputArray[0]).intern());
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keySpec, new IvParameterSpec(iv));
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            // Decodes with the platform default charset, not the class charset.
            str = new String(decryptedBytes);
            counter = (offset + 93) % 128;
        }
        catch (NoSuchAlgorithmException|BadPaddingException|InvalidKeyException|IllegalBlockSizeException|NoSuchPaddingException ignore) {} catch (Exception e) {
            e.getMessage();
        }
        counter = (offset + 5) % 128;
        if ((counter % 2 != 0 ? 52 : 10) != 10) {
            int i = 71 / 0;
        }
        return str;
    }

    /**
     * reference decrypts the stored key; password is the message that gets signed.
     */
    public final String computeMac(String password, String reference)
    {
        try
        {
            // A null from decrypt makes getBytes throw, which the catch turns into a null result.
            byte[] keyBytes = decrypt(encryptedKey, reference).getBytes();
            byte[] data = {  };
            int[] keys = new int[] {  };
            Object[] outputArray = new Object[1];
            unpack(data, keys, false, outputArray);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, ((String) outputArray[0]).intern());
            data = new byte[] {  };
            keys = new int[] {  };
            outputArray = new Object[1];
            unpack(data, keys, false, outputArray);
            Mac mac = Mac.getInstance(((String) outputArray[0]).intern());
            mac.init(keySpec);
            // Flag 2 is Base64.NO_WRAP, so the result has no line breaks.
            String str = Base64.encodeToString(mac.doFinal(password.getBytes()), 2);
            offset = (counter + 41) % 128;
            return str;
        } catch (Exception e)
        {
            e.getMessage();
        }
        return null;
    }

    static void initChars() {
        chars = new char[] {  };
    }

    private int superHashCode() {
        return super.hashCode();
    }

    static {
        offset = 1;
        // Must run before the unpack call below, which reads chars. charset must also be set
        // before deriveKey can encode keys.
        initChars();
        int[] keys = new int[] {  };
        Object[] outputArray = new Object[1];
        unpack(null, keys, true, outputArray);
        charset = Charset.forName(((String) outputArray[0]).intern());
        offset = (counter + 23) % 128;
        if ((offset % 2 != 0 ? '(' : 'R') == 'R') {
            try {
                ((CryptoHelper) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }
}
