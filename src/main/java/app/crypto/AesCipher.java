/*
 * AES-CBC with PKCS5 padding over UTF-8 strings, carried as Base64 text whose first 16 decoded
 * bytes are the IV. encrypt puts the caller's IV in front of the ciphertext and encodes the whole;
 * decrypt splits that same layout back apart. Both get an initialised Cipher from createCipher,
 * which turns each checked crypto exception into a RuntimeException.
 */
package app.crypto;

import com.dormedex.common.Base64Coder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Decrypt a String with the AES encryption standard. You must use the same
     * key which you used for encryption.
     *
     *
     * encryptedString String The encrypted String
     * keyArray          aes encryption key
     * @return The decrypted String
     */
    public static String decrypt(String encryptedString, byte[] keyArray) {
        final byte[] encryptedIVAndText = Base64Coder.decode(encryptedString);
        byte[] iv = new byte[16];
        // Decoded input shorter than 16 bytes makes this length negative, throwing
        // NegativeArraySizeException before any decryption.
        byte[] encryptedBytes = new byte[encryptedIVAndText.length - 16];
        System.arraycopy(encryptedIVAndText, 0, iv, 0, 16);
        System.arraycopy(encryptedIVAndText, 16, encryptedBytes, 0, encryptedBytes.length);

        SecretKeySpec SKS = new SecretKeySpec(keyArray, "AES");
        Cipher cipher = createCipher(SKS, new IvParameterSpec(iv), Cipher.DECRYPT_MODE);
        byte[] decryptedValueBytes;
        try {
            // A wrong key or damaged ciphertext usually shows up here as a padding failure,
            // reported as a corrupted message.
            decryptedValueBytes = (cipher.doFinal(encryptedBytes));
        } catch (Exception ex) {
            throw new RuntimeException("Encrypted message was corrupted", ex);
        }
        String decryptedValue;
        try {
            decryptedValue = new String(decryptedValueBytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return decryptedValue;

    }

    /**
     * Encrypt a String with the AES encryption standard.
     *
     * plainString String The String to encrypt
     * keyArray    byte[]   encryption key
     * iv          initialization vector, prepended to the result. Must be 16 bytes long.
     * @return String The encrypted String
     * @throws UnsupportedEncodingException
     */
    public static String encrypt(String plainString, byte[] keyArray, byte[] iv) throws UnsupportedEncodingException {
        SecretKeySpec SKS = new SecretKeySpec(keyArray, "AES");

        Cipher cipher = createCipher(SKS, new IvParameterSpec(iv), Cipher.ENCRYPT_MODE);


        byte[] plainBytes = plainString.getBytes("UTF8");
        byte[] encryptedBytes;
        try {
            // PKCS5 pads to whole 16-byte blocks: a 5-byte plaintext gives 16 bytes of ciphertext,
            // and a 16-byte one gives 32, since a full padding block is added.
            encryptedBytes = cipher.doFinal(plainBytes);
        } catch (Exception e) {
            throw new RuntimeException("Encription failed.", e);
        }

        // The layout is IV then ciphertext, the format decrypt expects; a 16-byte IV with 5 bytes
        // of text makes 32 bytes, which Base64 encodes to 44 characters.
        byte[] encryptedIVAndText = new byte[iv.length + encryptedBytes.length];

        System.arraycopy(iv, 0, encryptedIVAndText, 0, iv.length);
        System.arraycopy(encryptedBytes, 0, encryptedIVAndText, iv.length, encryptedBytes.length);

        return new String(Base64Coder.encode(encryptedIVAndText));
    }

    public static Cipher createCipher(SecretKeySpec skeySpec, IvParameterSpec ivspec, int mode) {
        final Cipher cipher;

        try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("invalid algorithm", e);
            } catch (NoSuchPaddingException e) {
                throw new RuntimeException("invalid padding", e);
            }

            try {
                // The key must be 16, 24 or 32 bytes and the IV 16 bytes; otherwise init fails and
                // the matching RuntimeException is thrown.
                cipher.init(mode, skeySpec, ivspec);
            } catch (InvalidKeyException e) {
                throw new RuntimeException("invalid key", e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new RuntimeException("invalid algorithm parameter.", e);
            }
        return cipher;
    }
}
