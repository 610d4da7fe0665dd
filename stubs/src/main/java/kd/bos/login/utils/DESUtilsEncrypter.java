// Stand-in for the platform: symmetric encryption of bytes with a key text.
package kd.bos.login.utils;

public interface DESUtilsEncrypter {
    byte[] encrypt(byte[] data, String key) throws Exception;

    byte[] decrypt(byte[] data, String key) throws Exception;
}
