// Stand-in for the platform: key handling of the system integration.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class EncryptUtils {

    /** The RSA private key of a PKCS#8 key file; a file that holds none throws. */
    public static PrivateKey restorePrivateKey(byte[] keyBytes) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }

    /**
     * Encrypts the UTF-8 bytes of the text with the RSA key (PKCS#1 padding, in blocks of the key size less 11 bytes) and
     * returns the Base64 of the cipher text; the holder of the other key of the pair decrypts it block by block.
     */
    public static String encryptWithEncodeBase64UTF8(String text, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int block = ((java.security.interfaces.RSAKey) key).getModulus().bitLength() / 8 - 11;
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += block) {
            out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
