/*
 * getLicenseConfig reads the file again on every call and fills the two collections of a new
 * LicenseConfig. Both cipher methods go through crypt, which reads the key setting on every call.
 * A changed setting therefore takes effect at once, and text encrypted under one key does not
 * decrypt under another.
 */
package kd.bos.license.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Reads the licence control configuration and encrypts or decrypts text for the licence
 * service. The configuration is a JSON file named by the setting license.config.file:
 * {"appBizObjGroups": [{"appID", "bizObjID", "groupID"}, ...], "appBizObjGroupsV4": [...]}; with
 * no file the configuration is empty. Text is encrypted with AES under the key named by the
 * setting license.cipher.key and written as Base64.
 */
public class LicenseConfigHelper {

    private static final Log logger = LogFactory.getLog(LicenseConfigHelper.class);

    private static final String CONFIG_FILE = "license.config.file";
    private static final String CIPHER_KEY = "license.cipher.key";

    public static LicenseConfig getLicenseConfig() {
        LicenseConfig config = new LicenseConfig();
        // A missing or blank setting gives the empty configuration. A file that cannot be read is
        // logged, and the configuration comes back empty because the read fails before any line is
        // added.
        String file = System.getProperty(CONFIG_FILE);
        if (file == null || file.trim().isEmpty()) {
            return config;
        }
        try {
            JSONObject json = JSONObject.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            read(json.getJSONArray("appBizObjGroups"), config.getAppBizObjGroupCol());
            read(json.getJSONArray("appBizObjGroupsV4"), config.getAppBizObjGroupColV4());
        } catch (IOException e) {
            logger.error("LicenseConfigHelper.getLicenseConfig cannot read " + file, e);
        }
        return config;
    }

    private static void read(JSONArray lines, AppBizObjGroupCollection into) {
        // An absent array leaves its collection empty. Any of the three keys that a line lacks
        // becomes a null field.
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            into.add(new AppBizObjGroupInfo(line.getString("appID"), line.getString("bizObjID"), line.getString("groupID")));
        }
    }

    /**
     * Null passes through as null. Otherwise the text's UTF-8 bytes are encrypted and
     * Base64-encoded, and EncryStringToString undoes both steps in reverse.
     */
    public static String StringToEncryString(String plaintext) {
        if (plaintext == null) {
            return null;
        }
        byte[] data = crypt(Cipher.ENCRYPT_MODE, plaintext.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(data);
    }

    public static String EncryStringToString(String ciphertext) {
        if (ciphertext == null) {
            return null;
        }
        byte[] data = crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(ciphertext));
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] data) {
        String key = System.getProperty(CIPHER_KEY);
        // Both directions throw a business exception when the key setting is absent or empty,
        // before any cipher work starts.
        if (key == null || key.isEmpty()) {
            throw new KDBizException("setting " + CIPHER_KEY + " is not set");
        }
        try {
            // The key text is hashed with SHA-256, and the first 16 of the 32 digest bytes form an
            // AES-128 key, so key text of any length works. A cipher error is rethrown as
            // KDBizException, including a padding failure when decrypting under a different key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
