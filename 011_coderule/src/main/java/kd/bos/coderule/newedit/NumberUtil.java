/*
 * Spells a decimal digit string as a Chinese numeral reading built from localized characters.
 * toChinese walks the digits from left to right, taking each digit's character from getS1 and the
 * unit after it from getS2. The getS2 index is the digit's place counted from the tens place. Two
 * special cases then remove zeros or a leading one.
 */
package kd.bos.coderule.newedit;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数字转中文工具类
 */
public class NumberUtil {

    /**
     * Maps 0 to 9 to its localized digit character; any other value, such as one from a non-digit
     * character, yields an empty string.
     */
    public String getS1(int num) {
        switch (num) {
            case 0:
                return ResManager.loadKDString("零", "NumberUtil_0", "devbase-bos-coderule-formplugin", new Object[0]);
            case 1:
                return ResManager.loadKDString("一", "NumberUtil_1", "devbase-bos-coderule-formplugin", new Object[0]);
            case 2:
                return ResManager.loadKDString("二", "NumberUtil_2", "devbase-bos-coderule-formplugin", new Object[0]);
            case 3:
                return ResManager.loadKDString("三", "NumberUtil_3", "devbase-bos-coderule-formplugin", new Object[0]);
            case 4:
                return ResManager.loadKDString("四", "NumberUtil_4", "devbase-bos-coderule-formplugin", new Object[0]);
            case 5:
                return ResManager.loadKDString("五", "NumberUtil_5", "devbase-bos-coderule-formplugin", new Object[0]);
            case 6:
                return ResManager.loadKDString("六", "NumberUtil_6", "devbase-bos-coderule-formplugin", new Object[0]);
            case 7:
                return ResManager.loadKDString("七", "NumberUtil_7", "devbase-bos-coderule-formplugin", new Object[0]);
            case 8:
                return ResManager.loadKDString("八", "NumberUtil_8", "devbase-bos-coderule-formplugin", new Object[0]);
            case 9:
                return ResManager.loadKDString("九", "NumberUtil_9", "devbase-bos-coderule-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * Place unit for an index counted from the tens place: 0 to 2 give ten, hundred and thousand,
     * 3 gives ten-thousand, 4 to 6 repeat ten to thousand, 7 gives hundred-million, and 8 to 10
     * repeat again. Any index below 0 or above 10 yields an empty string.
     */
    public String getS2(int num) {
        switch (num) {
            case 0:
                return ResManager.loadKDString("十", "NumberUtil_10", "devbase-bos-coderule-formplugin", new Object[0]);
            case 1:
                return ResManager.loadKDString("百", "NumberUtil_11", "devbase-bos-coderule-formplugin", new Object[0]);
            case 2:
                return ResManager.loadKDString("千", "NumberUtil_12", "devbase-bos-coderule-formplugin", new Object[0]);
            case 3:
                return ResManager.loadKDString("万", "NumberUtil_13", "devbase-bos-coderule-formplugin", new Object[0]);
            case 4:
                return ResManager.loadKDString("十", "NumberUtil_10", "devbase-bos-coderule-formplugin", new Object[0]);
            case 5:
                return ResManager.loadKDString("百", "NumberUtil_11", "devbase-bos-coderule-formplugin", new Object[0]);
            case 6:
                return ResManager.loadKDString("千", "NumberUtil_12", "devbase-bos-coderule-formplugin", new Object[0]);
            case 7:
                return ResManager.loadKDString("亿", "NumberUtil_14", "devbase-bos-coderule-formplugin", new Object[0]);
            case 8:
                return ResManager.loadKDString("十", "NumberUtil_10", "devbase-bos-coderule-formplugin", new Object[0]);
            case 9:
                return ResManager.loadKDString("百", "NumberUtil_11", "devbase-bos-coderule-formplugin", new Object[0]);
            case 10:
                return ResManager.loadKDString("千", "NumberUtil_12", "devbase-bos-coderule-formplugin", new Object[0]);
        }
        return "";
    }

    public static String toChinese(String string) {
        StringBuilder resultBuilder = new StringBuilder();
        int n = string.length();

        for (int i = 0; i < n; i++) {
            // '0' has code 48, so this gives the digit's value for characters '0' to '9'.
            int num = string.charAt(i) - 48;
            NumberUtil numberUtil = new NumberUtil();
            // Zero digits and the final digit get no unit, except that a zero in the ten-thousands
            // or hundred-millions place gives that unit when a higher digit of its group is not
            // zero. For "105" this gives one-hundred, zero, five; no repeated zeros are merged.
            if (num == 0 && (n - 2 - i) % 4 == 3 && !string.substring(Math.max(0, i - 3), i).replace("0", "").isEmpty()) {
                resultBuilder.append(numberUtil.getS2(n - 2 - i));
            } else if (((i == n - 1) || (num == 0))) {
                resultBuilder.append(numberUtil.getS1(num));
            } else {
                // n-2-i is the digit's place counted from the tens: in "3456" (n=4), the 3 at i=0
                // gets getS2(2), thousand, and the 6 at i=3 is last and gets no unit, giving
                // 三千四百五十六.
                resultBuilder.append(numberUtil.getS1(num)).append(numberUtil.getS2(n - 2 - i));
            }
        }

        String result = resultBuilder.toString();
        // Integer.parseInt, here and below, throws NumberFormatException for an empty or
        // non-numeric string or a value above 2147483647. A value ending in 0 loses every zero
        // character: "100" builds 一百零零 and becomes 一百, and "20" builds 二十零 and becomes 二十.
        if (Integer.parseInt(string) % 10 == 0) {
            result = result.replaceAll(ResManager.loadKDString("零", "NumberUtil_0", "devbase-bos-coderule-formplugin", new Object[0]), "");
        }
        // From 10 to 19 the leading one is dropped: "15" builds 一十五 and becomes 十五, and "10"
        // becomes 一十 after the zero removal and then 十.
        if ((Integer.parseInt(string) >= 10) && (Integer.parseInt(string) < 20)) {
            result = result.replaceFirst(ResManager.loadKDString("一", "NumberUtil_1", "devbase-bos-coderule-formplugin", new Object[0]), "");
        }
        return result;
    }
}
