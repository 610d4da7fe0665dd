// Stand-in for the platform: login helpers over the salted passwords of kd.bos.util.PasswordEncryptUtil ("salt$hash", Base64).
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class LoginUtils {
    /** Whether the plain password is the one stored (salted SHA-256). */
    public static boolean checkPassword(String password, String encrypted) {
        if (password == null || encrypted == null || encrypted.indexOf('$') < 0) {
            return false;
        }
        String[] parts = encrypted.split("\\$", 2);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(Base64.getDecoder().decode(parts[0]));
            byte[] hash = md.digest(password.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(hash, Base64.getDecoder().decode(parts[1]));
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            return false;
        }
    }
}
