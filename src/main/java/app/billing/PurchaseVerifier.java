/*
 * Checks that purchase data carries a valid RSA signature. verifyPurchase rejects empty input and
 * then rebuilds the public key on every call. It does this by joining two embedded Base64 blobs in
 * getPublicKeyBytes and parsing the result as an X.509 key, then runs a SHA1withRSA check in
 * verifySignature. No state is kept between calls. Signature problems come back as false with a
 * log entry, but a malformed key throws instead.
 */
package app.billing;

import android.text.TextUtils;
import android.util.Log;

import com.dormedex.common.Base64Coder;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class PurchaseVerifier {
    static {
        new SecureRandom();
    }

    static PublicKey getPublicKey() {
        byte[] publicKeyBytes = getPublicKeyBytes();
        return generatePublicKey(publicKeyBytes);
    }

    public static PublicKey generatePublicKey(byte[] publicKeyBytes) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            return keyFactory.generatePublic(publicKeySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            // A bad key spec throws IllegalArgumentException, so it escapes verifyPurchase instead
            // of turning into false.
            Log.e("Security", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e("Security", "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = getPublicKey();
        // getBytes uses the platform default charset, so the bytes checked must match the encoding
        // the data was signed in.
        return verifySignature(key, signedData.getBytes(), signature);
    }

    public static boolean verifySignature(PublicKey key, byte[] signedData, String signature) {
        String errMsg = "Signature exception.";
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData);
            // The signature arrives as Base64 text and is decoded to raw bytes before the check.
            if (sig.verify(Base64Coder.decode(signature.getBytes()))) {
                return true;
            }
            Log.e("Security", "Signature verification failed.");
            return false;
        } catch (NoSuchAlgorithmException e) {
            errMsg = "NoSuchAlgorithmException.";
        } catch (InvalidKeyException e) {
            errMsg = "Invalid key specification.";
        } catch (SignatureException e) {
        }
        Log.e("Security", errMsg);
        return false;
    }

    // the key is the first part followed by the XOR of both parts
    static byte[] getPublicKeyBytes() {
        // t is the split point: the first t bytes of key1 are copied as they are, then slot i+t
        // gets key1[i]^key2[i] for each i below t. Both decoded arrays need at least t bytes, or
        // the copy and the loop throw.
        int t = 147;

        byte[] key1 = Base64Coder.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkR/6Gih/nW0/vKdWyeAWtpJDEchXMycXNJLkIcOVlxuO7plAWUSNLLYP4fK3pr0iKka7XpScBfoSFzaPo7s5okwg+oneMHCI30h7T62BUcdqumoBzPwOxSlaJN8yNxq2S+b7ebAFllRmFRMpPyRt6XeE");
        byte[] key2 = Base64Coder.decode("Dr51gMthq6h9bFse11sp+sVjUGr0kE7xXX8mY7ezv19+z7CvMHx4nDqvKg2VhcBH304GzF5vaEqixKvsXRWAfOFpYYW4xaFelSlnr7telx7RmiOkztFMTMgN0XjpbIhjd0Z+Q58G4GDl6hvqS4z77Z/ELx5p9+Cbx52tfcuw5phv1hD9bFusDnEVjKEn+iZu6HeF");

        byte[] outBuff = new byte[key1.length + key2.length];
        System.arraycopy(key1, 0, outBuff, 0, t);
        for (int i = 0; i < t; i++) {
            outBuff[i + t] = (byte)(key1[i] ^ key2[i]);
        }

        return outBuff;
    }
}
