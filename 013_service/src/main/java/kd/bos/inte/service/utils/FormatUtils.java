/*
 * Resolves the display formats of a formatting plan, such as date, time, number grouping, decimal
 * point, and negative and currency patterns, and copies them into caller-supplied maps. A plan ID
 * in a fixed set of ten keeps its own formats, and every other ID is replaced by one global plan.
 * Formats are read from the cache first, then from the format tables joined by plan ID. Only a map
 * holding all nine expected categories is cached; otherwise built-in defaults are returned.
 * Number-format samples such as "123,456,789.00" are decoded through a static table into a
 * grouping pattern, a separator and a decimal point.
 */
package kd.bos.inte.service.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.inte.service.cache.FormatCache;

/**
 * 全局格式支持
 */
public class FormatUtils {
    /**
     * This plan is used for every plan ID that is not in top10RegionIdSet.
     */
    private static final Long GLOBAL_PLAN_ID = 962073651232910336L;

    /**
     * Holds the plan IDs that are looked up as themselves; the set is filled once in the static
     * block and only read afterwards.
     */
    private static final Set<Long> top10RegionIdSet = new HashSet<>();

    /**
     * Keyed by a number-format sample exactly as stored in the FORMAT category, each value holds
     * the grouping pattern, the decimal point and the group separator under the keys group, point
     * and sep.
     */
    private static final Map<String, Map<String, String>> numFormatMap = new HashMap<>();

    public static final String NUMBER = "number";
    public static final String GROUP = "group";
    public static final String POINT = "point";
    public static final String NO_GROUP_STR = "123456789";
    public static final String GROUP_STR = "123,456,789";

    static {
        top10RegionIdSet.add(494148073165990912L);
        top10RegionIdSet.add(494161697901147136L);
        top10RegionIdSet.add(494164077380137984L);
        top10RegionIdSet.add(494169431241421824L);
        top10RegionIdSet.add(494171866294940672L);
        top10RegionIdSet.add(494173979016197120L);
        top10RegionIdSet.add(686125702319208448L);
        top10RegionIdSet.add(686114583571625984L);
        top10RegionIdSet.add(960733959111576576L);
        top10RegionIdSet.add(494160745928356864L);

        // Seven samples are known, and a FORMAT value not among them has no entry here.
        Map<String, String> map1 = new HashMap<>();
        map1.put(GROUP, NO_GROUP_STR);
        map1.put(POINT, ".");
        map1.put("sep", ",");
        numFormatMap.put("123456789.00", map1);

        Map<String, String> map2 = new HashMap<>();
        map2.put(GROUP, NO_GROUP_STR);
        map2.put(POINT, ",");
        map2.put("sep", ".");
        numFormatMap.put("123456789,00", map2);

        Map<String, String> map3 = new HashMap<>();
        map3.put(GROUP, GROUP_STR);
        map3.put(POINT, ".");
        map3.put("sep", ",");
        numFormatMap.put("123,456,789.00", map3);

        Map<String, String> map4 = new HashMap<>();
        map4.put(GROUP, GROUP_STR);
        map4.put(POINT, ",");
        map4.put("sep", ".");
        numFormatMap.put("123.456.789,00", map4);

        Map<String, String> map5 = new HashMap<>();
        // Groups by four digits after the first; transformation turns this pattern into
        // #,####,####.
        map5.put(GROUP, "1,2345,6789");
        map5.put(POINT, ".");
        // 分隔符为空格时，用占位值表示
        map5.put("sep", "b");
        numFormatMap.put("1 2345 6789.00", map5);

        Map<String, String> map6 = new HashMap<>();
        map6.put(GROUP, "1,2345,6789");
        map6.put(POINT, ".");
        map6.put("sep", ",");
        numFormatMap.put("1,2345,6789.00", map6);

        Map<String, String> map7 = new HashMap<>();
        map7.put(GROUP, GROUP_STR);
        map7.put(POINT, ",");
        // 分隔符为空格时，用占位值表示
        map7.put("sep", "b");
        numFormatMap.put("123 456 789,00", map7);
    }

    /**
     * 更新numGroupFormat、numSeparator、decimalPoint、negativeFormat、currPosFormat、zeroShow、cnyShowPrefix、demoCurrency
     */
    public static void updateCurrencyFormatByPlanDefaultInfo(DynamicObject plan, Map<String, String> currencyFormat) {
        Long planId = plan.getLong("id");
        String planNumber = plan.getString(NUMBER);
        // The result is either the plan's own complete map or the defaults, and each list in it
        // was created with at least one element, so the get(0) calls below find a value.
        Map<String, List<String>> formatMap = getFormatByPlanIdAnNumber(planId, planNumber);
        // 数字格式
        String numFormat = formatMap.get("FORMAT").get(0);
        // 千分位格式
        String numgroupformat = getInfoFromNumFormat(numFormat, GROUP);
        if (StringUtils.isNotEmpty(numgroupformat)) {
            // Example with the default FORMAT 123,456,789.00: group is 123,456,789, which becomes
            // ###,###,### here, sep is ',' and point is '.'.
            numgroupformat = FormatUtils.transformation(numgroupformat);
            currencyFormat.put("numGroupFormat", numgroupformat);
        }
        if (null == currencyFormat) {
            return ;
        } else {
            // 千分位分隔符
            String numseparator = getInfoFromNumFormat(numFormat, "sep");
            // 小数点
            String decimalPoint = getInfoFromNumFormat(numFormat, POINT);
            // 货币正数格式
            String currPosFormat = FormatUtils.formatAllRmbSign(formatMap.get("POS_FORMAT").get(0));
            // 货币负数格式
            String negativeformat =  FormatUtils.formatAllRmbSign(formatMap.get("NEG_FORMAT").get(0));
            // 前导零显示格式
            String zeroShow = formatMap.get("LEADING_ZERO").get(0);
            // 是否显示币别前缀
            String cnyShowPrefix = formatMap.get("SHOW_PREFIX").get(0);
            // 默认币别
            String demoCurrency =  plan.getString("demoCurrency");
            // Seven keys follow numGroupFormat. demoCurrency comes from the plan object rather
            // than the format tables, and the currency patterns pass through formatAllRmbSign,
            // which returns them unchanged.
            currencyFormat.put("numSeparator", numseparator);
            currencyFormat.put("decimalPoint", decimalPoint);
            currencyFormat.put("negativeFormat", negativeformat);
            currencyFormat.put("currPosFormat", currPosFormat);
            currencyFormat.put("zeroShow", zeroShow);
            currencyFormat.put("cnyShowPrefix", cnyShowPrefix);
            currencyFormat.put("demoCurrency", demoCurrency);
            return ;
        }
    }

    /**
     * 更新numGroupFormat、numSeparator、decimalPoint、negativeFormat、zeroShow
     */
    public static void updateNumberFormatByPlanDefaultInfo(DynamicObject plan, Map<String, String> numberFormat) {
        Long planId = plan.getLong("id");
        String planNumber = plan.getString(NUMBER);
        Map<String, List<String>> formatMap = getFormatByPlanIdAnNumber(planId, planNumber);
        // 数字格式
        String numFormat = formatMap.get("FORMAT").get(0);
        // 千分位格式
        String numgroupformat = getInfoFromNumFormat(numFormat, GROUP);
        if (StringUtils.isNotEmpty(numgroupformat)) {
            numgroupformat = FormatUtils.transformation(numgroupformat);
            // The grouping is decoded the same way as for currency, e.g. 123.456.789,00 gives
            // ###,###,### with sep '.' and point ','.
            numberFormat.put("numGroupFormat", numgroupformat);
        }
        if (null == numberFormat) {
            return ;
        } else {
            // 千分位分隔符
            String numseparator = getInfoFromNumFormat(numFormat, "sep");
            // 小数点
            String decimalpoint = getInfoFromNumFormat(numFormat, POINT);
            // 数值负数格式
            String negativeformat = formatMap.get("NEGATIVE_FORMAT").get(0);
            // 前导零显示格式
            String zeroShow = formatMap.get("LEADING_ZERO").get(0);
            if (null != numberFormat) {
                // Besides numGroupFormat, four keys are written: separator and decimal point from
                // the number-format table, LEADING_ZERO, and NEGATIVE_FORMAT, which is the numeric
                // negative pattern as opposed to the currency NEG_FORMAT.
                numberFormat.put("numSeparator", numseparator);
                numberFormat.put("decimalPoint", decimalpoint);
                numberFormat.put("negativeFormat", negativeformat);
                numberFormat.put("zeroShow", zeroShow);
            }
        }
    }


    /**
     * 根据 数字格式 取对应的 千分位分隔符 或 小数点 或 千分位格式
     */
    public static String getInfoFromNumFormat(String numFormat, String type) {
        // The lookup is by the exact sample string, so spacing and punctuation must match a key
        // from the static block.
        Map<String, String> map = numFormatMap.get(numFormat);
        return map.get(type);
    }


    /**
     * 从排版方案中获取对应的值
     * @param plan 排版方案
     * @param type 日期格式"DATE" 、时间格式"TIME"、上下午时刻名称"AM_PM"等
     */
    public static String getDefaultInfoFromPlan(DynamicObject plan, String type) {
        Long planId = plan.getLong("id");
        String planNumber = plan.getString(NUMBER);
        Map<String, List<String>> formatMap = getFormatByPlanIdAnNumber(planId, planNumber);
        // type should be one of the nine validated categories; when a category has several
        // formats, the first one in FORDERSEQ order is returned.
        return formatMap.get(type).get(0);
    }

    /**
     * 根据方案ID获取排版格式Map，非10大地区使用全局方案
     */
    public static Map<String, List<String>> getFormatByPlanIdAnNumber(Long planId, String planNumber) {
        // Redirecting the ID before the cache lookup means that all plans outside the set share
        // one cache entry under GLOBAL_PLAN_ID.
        if (!isTop10RegionId(planId)) {
            planId = GLOBAL_PLAN_ID;
        }
        Map<String, List<String>> format = FormatCache.getFormatByPlanId(planId);
        if (format == null) {
            format = getFormatPlanById(planId);
            // 方案数据不完整时返回默认格式，且不缓存
            if (!isVaildFormatMap(format)) {
                // Because the defaults are never cached, every call for an incomplete plan queries
                // the database again.
                return getDefaultFormatMap();
            }
            // Only maps that passed isVaildFormatMap are put into the cache here.
            FormatCache.putFormatByPlanId(planId, format);
        }
        return format;
    }

    /**
     * Map是否符合新排版方案数据结构
     */
    private static boolean isVaildFormatMap(Map<String, List<String>> format) {

        // A null or empty map, or any map missing one of the nine categories (three date/time,
        // three number, three currency), is rejected; extra keys are allowed.
        if(format == null || format.size() == 0){
            return false;
        }

        if(!format.containsKey("DATE") || !format.containsKey("TIME") ||
                !format.containsKey("AM_PM")) {
            return false;
        }

        if(!format.containsKey("FORMAT") || !format.containsKey("LEADING_ZERO") ||
                !format.containsKey("NEGATIVE_FORMAT")) {
            return false;
        }

        if(!format.containsKey("POS_FORMAT") || !format.containsKey("NEG_FORMAT") ||
                !format.containsKey("SHOW_PREFIX")) {
            return false;
        }

        return true;
    }

    /**
     * 默认排版数据
     */
    private static Map<String, List<String>> getDefaultFormatMap() {
        // The fallback holds exactly the nine categories isVaildFormatMap checks, with one value
        // each, and its number sample is a key of numFormatMap.
        Map<String, List<String>> format = new HashMap<>();

        format.put("DATE", Collections.singletonList("yyyy/M/d"));
        format.put("TIME", Collections.singletonList("HH:mm:ss"));
        format.put("AM_PM", Collections.singletonList("上午/下午"));

        format.put("FORMAT", Collections.singletonList("123,456,789.00"));
        format.put("LEADING_ZERO", Collections.singletonList("1"));
        format.put("NEGATIVE_FORMAT", Collections.singletonList("-,"));

        format.put("POS_FORMAT", Collections.singletonList("¥,"));
        format.put("NEG_FORMAT", Collections.singletonList("¥-,"));
        format.put("SHOW_PREFIX", Collections.singletonList("1"));

        return format;
    }

    /**
     * 判断是否是10大地区
     */
    private static boolean isTop10RegionId(Long id) {
        // A null ID is not contained in the set, so it falls through to the global plan.
        return top10RegionIdSet.contains(id);
    }

    /**
     * 根据方案ID查询排版方案
     */
    private static Map<String, List<String>> getFormatPlanById(Long planId) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT FORMATBASE.FSUBCATEGORY AS FSUBCATEGORY, FORMATBASE.FFORMAT AS FFORMAT FROM T_INT_FORMATLOCALE FORMATLOCALE ");
        sb.append("INNER JOIN T_INT_FORMATBASE FORMATBASE ON FORMATLOCALE.FFORMATID = FORMATBASE.FID ");
        sb.append("WHERE FORMATLOCALE.FPLANID = ? ORDER BY FORMATLOCALE.FORDERSEQ ASC ");
        // Rows are grouped by FSUBCATEGORY into lists in FORDERSEQ order, so index 0 of each list
        // has the lowest sequence; a plan with no rows yields an empty map.
        return DB.query(DBRoute.basedata, sb.toString(), new Object[] {planId}, rs -> {
            Map<String, List<String>> resultMap = new HashMap<>(16);
            while (rs.next()) {
                String subCategory = rs.getString("FSUBCATEGORY");
                String format = rs.getString("FFORMAT");
                // The first row of a category creates its list, and later rows append to that same
                // list.
                List<String> formatList = resultMap.get(subCategory);
                if (formatList == null) {
                    formatList = new ArrayList<>();
                }
                formatList.add(format);
                resultMap.put(subCategory, formatList);
            }
            return resultMap;
        });
    }

    /**
     * 将数字字符替换为#
     */
    private static String transformation(String numberFormat) {
        // Each character is tested alone against an optional sign followed by digits, so every
        // digit and a lone '+' or '-' become '#', while commas, dots and spaces are copied as they
        // are. For example, 1,2345,6789 gives #,####,####.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < numberFormat.length(); i++) {
            char s = numberFormat.charAt(i);
            Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
            boolean res = pattern.matcher(String.valueOf(s)).matches();
            if (res == true) {
                result.append('#');
            } else {
                result.append(String.valueOf(s));
            }
        }
        return result.toString();
    }

    /**
     * Returns the pattern unchanged, so ¥-, stays ¥-,.
     */
    public static String formatAllRmbSign(String str) {
        return str;
    }
}
