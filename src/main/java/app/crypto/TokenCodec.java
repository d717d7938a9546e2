/*
 * Encrypts short strings into device-bound tokens and reads them back. encode prefixes a fixed
 * marker, fills a shared IV buffer from SecureRandom and encrypts with AesCipher under a key
 * hashed from device identifiers. decode decrypts with the same derived key and returns the text
 * after the marker, or null.
 */
package app.crypto;

import android.content.Context;

import com.dormedex.common.DeviceIds;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TokenCodec {
    private static final SecureRandom random = new SecureRandom();
    /**
     * Shared across calls and refilled by every encode; encode is synchronized so concurrent calls
     * don't overwrite each other's IV before it is copied into the output.
     */
    private static byte[] iv = new byte[16];

    // interleaves the letters of two words between pipes
    private static String getMarker() {
        final int CHARS = 5;
        final String A = "Force";
        final String B = "Close";

        // The result alternates the letters of both words, giving |FColrocsee|, twelve characters.
        StringBuilder sb = new StringBuilder(A.length() + B.length() + 2);
        sb.append("|");
        for (int i = 0; i < Math.min(CHARS, CHARS); i++) {
            sb.append(A.charAt(i));
            sb.append(B.charAt(i));
        }
        sb.append("|");
        return sb.toString();
    }

    public static String decode(Context ctx, String str) {
        try {
            String decrypted = AesCipher.decrypt(str, deriveKey(ctx));
            String marker = getMarker();
            int pos = decrypted.indexOf(marker);
            // Without the marker the text is not accepted and null is returned, the same as when
            // decryption throws.
            if (pos >= 0) {
                return decrypted.substring(pos + marker.length());
            }
        } catch (Exception e) {
            // do nothing and return null
        }
        return null;
    }

    // SHA-256 of the UUID without dashes followed by the second device id
    private static byte[] deriveKey(Context ctx) {
        String uuid = DeviceIds.getUniqueId(ctx);
        String[] segminets = uuid.split("-");
        String iccid = DeviceIds.getAndroidId(ctx);
        // With ids ab-cd and a null second id the hashed input is abcdunknown; SHA-256 then gives
        // a 32-byte AES key.
        iccid = iccid != null ? iccid : "unknown";
        StringBuilder sb = new StringBuilder(iccid.length() + uuid.length());
        for (String s: segminets) {
            sb.append(s);
        }
        sb.append(iccid);
        byte[] key;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(sb.toString().getBytes());
            key = md.digest();
        } catch (NoSuchAlgorithmException e) {
            key = sb.toString().getBytes();
        }
        return key;
    }

    public synchronized static String encode(Context ctx, String str) {
        String marker = getMarker();
        String xstr = new StringBuilder(marker.length() + str.length()).append(marker).append(str).toString();
        random.nextBytes(iv);
        try {
            return AesCipher.encrypt(xstr, deriveKey(ctx), iv);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
}
