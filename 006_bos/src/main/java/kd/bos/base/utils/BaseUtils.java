/*
 * Gives two small helpers: a test of whether text starts with a Han character, and a short random
 * ID built from a UUID in base 62.
 */
package kd.bos.base.utils;

import java.util.UUID;

/**
 * 基础服务的通用方法
 */
public class BaseUtils {
    /**
     * 是否汉字（中日韩统一表意文字）：取文本的第一个字符判断，空文本不是汉字
     */
    public static boolean isChinese(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // Uses codePointAt, so a character outside the Basic Multilingual Plane is judged as a
        // whole. Only the first character counts, so "a中" gives false.
        return Character.UnicodeScript.of(text.codePointAt(0)) == Character.UnicodeScript.HAN;
    }

    /**
     * 生成短UUID：UUID的128位以62进制表示（22个字符以内），只含字母和数字
     */
    public static String generateShortUUID() {
        UUID uuid = UUID.randomUUID();
        // Packs both 64-bit halves into 16 bytes and reads them with signum 1, so the number is
        // never negative.
        java.math.BigInteger value = new java.math.BigInteger(1, java.nio.ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
        String digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        java.math.BigInteger base = java.math.BigInteger.valueOf(digits.length());
        StringBuilder sb = new StringBuilder();
        // Divides repeatedly by 62 and takes each remainder as a digit. The digits come out least
        // significant first, hence the reverse at the end.
        while (value.signum() > 0) {
            java.math.BigInteger[] qr = value.divideAndRemainder(base);
            sb.append(digits.charAt(qr[1].intValue()));
            value = qr[0];
        }
        return sb.reverse().toString();
    }
}
