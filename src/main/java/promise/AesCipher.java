/*
 * Holds two AES ciphers, one for decryption and one for encryption, both built once from the same
 * key bytes in CFB mode with PKCS7 padding. They convert between UTF-8 text and Base64 without
 * line wrapping, and sha256Key turns a passphrase string into 16 key bytes for the constructor.
 */
package promise;

import android.util.Base64;
import android.util.Log;

import strings.StringJoins;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.MessageFormatter;

public final class AesCipher {
    public final Cipher decryptCipher;
    public final Cipher encryptCipher;

    /**
     * Mode 2 is Cipher.DECRYPT_MODE and 1 is ENCRYPT_MODE; the key bytes also serve as the IV,
     * which AES requires to be 16 bytes long, so a 16-byte key such as sha256Key's output is
     * expected.
     */
    public AesCipher(byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CFB/PKCS7Padding");
        cipher.init(2, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        this.decryptCipher = cipher;
        Cipher cipher1 = Cipher.getInstance("AES/CFB/PKCS7Padding");
        cipher1.init(1, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        this.encryptCipher = cipher1;
    }

    public final String decrypt(String input) throws Exception {
        Cipher cipher = this.decryptCipher;
        if (cipher == null) {
            throw new Exception("Cipher is null");
        }

        // Input must be Base64 text without line breaks; doFinal returns the cipher to its
        // initialised state, so each call starts again from the same IV.
        byte[] ret = cipher.doFinal(Base64.decode(input, Base64.NO_WRAP));
        return new String(ret, StandardCharsets.UTF_8);
    }

    public final byte[] encrypt(String target) throws Exception {
        Cipher cipher = this.encryptCipher;
        if (cipher == null) {
            throw new Exception("Cipher is null");
        }

        // Returns Base64 bytes, not a String, so turn them into text before passing them to
        // decrypt.
        return Base64.encode(cipher.doFinal(target.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static byte[] sha256Key(String key) {
        byte[] ret;
        try {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.reset();
                ret = messageDigest.digest(key.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                Log.e("mce", MessageFormatter.format("[Crypto] (getSha256Hash) failed to init digest, Exception: " + e));
                ret = new byte[0];
            }
        } catch (Exception e) {
            // Catches anything else, such as the NullPointerException from a null key, and logs
            // it, leaving the result empty.
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Crypto] (getSha256Hash) Exception: ", e)));
            ret = new byte[0];
        }

        // The first 16 bytes of the hash form the key.
        return Arrays.copyOfRange(ret, 0, 16);
    }
}
