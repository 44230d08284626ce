/*
 * Encrypts and decrypts strings with AES/ECB/PKCS5Padding and passes ciphertext around as
 * uppercase hex. encrypt and decrypt derive the AES key from a passphrase with PBKDF2, using a
 * salt generated once and kept in the "prfsaenckey" preference, so decryption only works while
 * that stored salt is unchanged. decryptWithRawKey instead builds its key straight from the
 * passphrase's bytes.
 */
package com.nortalix.bsplayeran;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static String salt;

    /**
     * The plaintext is turned into bytes with the platform default charset, and decrypt turns them
     * back the same way.
     */
    public static String encrypt(String key, String data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return bytesToHex(aesEncrypt(deriveKey(key), data.getBytes()));
    }

    public static String decrypt(String key, String data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return new String(aesDecrypt(deriveKey(key), hexToBytes(data)));
    }

    public static String decryptWithRawKey(String key, String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return new String(aesDecrypt(buildKeyString(key.getBytes()), hexToBytes(data)));
    }

    /**
     * Appends the decimal values of the bytes at indices 0, 2, …, 14 and keeps at most 16
     * characters. For "ABCDEFGHIJKLMNOP" this gives "6567697173757779", whose 16 digit characters
     * form an AES-128 key.
     */
    private static byte[] buildKeyString(byte[] key) {
        String k = "";
        for (int i = 0, ptr = 0; i < key.length; i++, ptr += 2) {
            k = k +(byte) key[ptr];
            if (ptr + 2 >= 16) {
                break;
            }
        }
        if (k.length() > 16) {
            k = k.substring(0, 16);
        }
        return k.getBytes();
    }

    /**
     * PBKDF2WithHmacSHA1 with 100 iterations gives 128 bits. The salt is cached in the static
     * field after the first read; when none is stored yet, 16 random bytes are saved as Base64.
     */
    private static byte[] deriveKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        int iteration_count = 100;
        int key_length = 128; // 128 bit

        if (salt == null) {
            salt = PrefUtils.getStringPref(BSPApplication.getAppContext(), "prfsaenckey", "");
        }
        byte[] salt_b;
        if (salt.isEmpty()) {
            SecureRandom rnd = new SecureRandom();
            salt_b = new byte[16];
            rnd.nextBytes(salt_b);
            salt = Base64.encodeToString(salt_b, Base64.NO_WRAP);
            PrefUtils.putStringPref(BSPApplication.getAppContext(), "prfsaenckey", salt);
        } else {
            salt_b = Base64.decode(salt, Base64.NO_WRAP);
        }

        PBEKeySpec ks = new PBEKeySpec(key.toCharArray(), salt_b, iteration_count, key_length);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return new SecretKeySpec(skf.generateSecret(ks).getEncoded(), "AES").getEncoded();
    }

    private static byte[] aesEncrypt(byte[] key, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, skeySpec);
        return c.doFinal(clear);
    }

    private static byte[] aesDecrypt(byte[] key, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, skeySpec);
        return c.doFinal(encrypted);
    }

    /**
     * Each pair of hex digits becomes one byte, so "0AFF" gives {10, -1}; an odd final character
     * is dropped.
     */
    public static byte[] hexToBytes(String data) {
        final byte[] out = new byte[data.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = Integer.valueOf(data.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return out;
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) return "";
        final StringBuffer out = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            appendHexByte(out, data[i]);
        }
        return out.toString();
    }

    /**
     * The & 15 mask removes the sign extension of negative bytes, so -1 gives "FF".
     */
    private static void appendHexByte(StringBuffer out, byte b) {
        out.append("0123456789ABCDEF".charAt(b >> 4 & 15));
        out.append("0123456789ABCDEF".charAt(b & 15));
    }
}
