package kd.bos.license.config;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA signatures of the licence service (SHA1withRSA, keys and signatures in Base64: private keys
 * PKCS#8, public keys X.509) and the MD5 checksum of the data that form signatures cover.
 */
public class RSAUtil {

    private static final String ALGORITHM = "RSA";
    private static final String SIGNATURE = "SHA1withRSA";

    /**
     * Throws for a null argument, malformed Base64, or a key that is not a PKCS#8 RSA key.
     */
    public static String sign(String data, String privateKey) throws Exception {
        PrivateKey key = KeyFactory.getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        Signature signature = Signature.getInstance(SIGNATURE);
        signature.initSign(key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Returns false when the signature does not match the data. A null argument, malformed Base64
     * or a bad key throws instead.
     */
    public static boolean verify(String data, String publicKey, String sign) throws Exception {
        PublicKey key = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Signature signature = Signature.getInstance(SIGNATURE);
        signature.initVerify(key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getDecoder().decode(sign));
    }

    /** The MD5 digest of the text, as 32 lower-case hex digits. */
    public static String getMD5Checksum(String data) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(32);
        for (byte b : digest) {
            // A negative byte is formatted as unsigned, e.g. -1 gives ff, so every byte gives
            // exactly two digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
