/*
 * Translates number-format settings into a sample display string and back, and loads the format
 * lists of a format plan. getNumFormat maps a group pattern, decimal point and separator to one of
 * seven sample strings, which are the keys of the static numFormatMap that getInfoFromNumFormat
 * reads back. getFormatByPlanId sends plans outside a fixed id set to a global plan and then
 * queries the plan's formats grouped by subcategory. All static state is filled once in the
 * initializer and only read afterwards.
 */
package kd.bos.inte.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormatUtils {

	/**
	 * Keyed by the sample strings that getNumFormat returns; each value holds the entries "group",
	 * "point" and "sep".
	 */
	private static final Map<String, Map<String,String>> numFormatMap = new HashMap<String, Map<String,String>>();
	
	
	/**
	 * 全球默认方案id
	 */
	private final static Long GLOBAL_PLAN_ID = 962073651232910336L;
	
	/**
	 * Plan ids that keep their own format plan; any other id is replaced by GLOBAL_PLAN_ID.
	 */
	private final static Set<Long> top10RegionIdSet = new HashSet<Long>();
	
	private static final String GROUP = "group";
	private static final String DIGIT_SYMBOL_GROUP_ZERO = "123456789";
	private static final String DIGIT_SYMBOL_GROUP_THREE = "123,456,789";
	private static final String DIGIT_SYMBOL_GROUP_FOUR = "1,2345,6789";
	private static final String POINT = "point";
	
	static {
		//第一组
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put(GROUP, DIGIT_SYMBOL_GROUP_ZERO);
		map1.put(POINT, ".");
		map1.put("sep", ",");
		
		numFormatMap.put("123456789.00", map1);
		
		//第二组
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put(GROUP, DIGIT_SYMBOL_GROUP_ZERO);
		map2.put(POINT, ",");
		map2.put("sep", ".");
		
		numFormatMap.put("123456789,00", map2);
		
		//第三组
		Map<String, String> map3 = new HashMap<String, String>();
		map3.put(GROUP, DIGIT_SYMBOL_GROUP_THREE);
		map3.put(POINT, ".");
		map3.put("sep", ",");

		numFormatMap.put("123,456,789.00", map3);
		
		//第四组
		Map<String, String> map4 = new HashMap<String, String>();
		map4.put(GROUP, DIGIT_SYMBOL_GROUP_THREE);
		map4.put(POINT, ",");
		map4.put("sep", ".");

		numFormatMap.put("123.456.789,00", map4);
		
		//第五组
		Map<String, String> map5 = new HashMap<String, String>();
		map5.put(GROUP, DIGIT_SYMBOL_GROUP_FOUR);
		map5.put(POINT, ".");
		// Separator "b" is paired with samples that show a space between digit groups.
		map5.put("sep", "b");

		numFormatMap.put("1 2345 6789.00", map5);
		
		//第六组
		Map<String, String> map6 = new HashMap<String, String>();
		map6.put(GROUP, DIGIT_SYMBOL_GROUP_FOUR);
		map6.put(POINT, ".");
		map6.put("sep", ",");

		numFormatMap.put("1,2345,6789.00", map6);

		//第七组
		Map<String, String> map7 = new HashMap<String, String>();
		map7.put(GROUP, DIGIT_SYMBOL_GROUP_THREE);
		map7.put(POINT, ",");
		map7.put("sep", "b");
		numFormatMap.put("123 456 789,00", map7);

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


	}
	
	/**
	 * @Description 根据规则分割字符串
	 * @param symbol 符号
	 */
	public static String getCaptionStrFromSymbol(String symbol){
		// Splits on commas: "$" gives "$1.1", "a,b" gives "a1.1b", ",b" gives ["", "b"] and so
		// "1.1b". An empty string gives "1.1", three or more parts give a bare "1.1", and a null
		// symbol throws.
		String[] itemArray = symbol.split(",");
		String prefix = "";
		String suffix = "";
		if(itemArray.length == 1 && symbol.indexOf(',') !=0){
			prefix = itemArray[0];
		} else if(itemArray.length == 1 && symbol.indexOf(',') == 0){
			suffix = itemArray[0];
		} else if(itemArray.length == 2){
			prefix = itemArray[0];
			suffix = itemArray[1];
		}
		return prefix+"1.1"+suffix;
	}
	
	
	/**
	 * @Description 获取对应的数字格式
	 * @param numgroupformat 
	 * @param decimalpoint
	 * @param numseparator
	 */
	public static String getNumFormat(String numgroupformat,String decimalpoint,String numseparator) {
		// For the ungrouped pattern only the decimal point decides, and the separator is ignored.
		// Because equals is called on the constants, null arguments simply fail to match. Example:
		// ("123,456,789", ",", ".") reaches the fourth check and returns "123.456.789,00"; a
		// combination that matches none of the checks returns null.
		if(isMatch(numgroupformat, ".", decimalpoint)) {
			return "123456789.00";
		}
		if(isMatch(numgroupformat, ",", decimalpoint)) {
			return "123456789,00";
		}
		if(isMatch("123,456,789", numgroupformat, ".", decimalpoint, ",", numseparator) ) {
			return "123,456,789.00";
		}
		if(isMatch("123,456,789", numgroupformat, ",", decimalpoint, ".", numseparator) ) {
			return "123.456.789,00";
		}
		if(isMatch("1,2345,6789", numgroupformat, ".", decimalpoint, "b", numseparator) ) {
			return "1 2345 6789.00";
		}
		if(isMatch("1,2345,6789", numgroupformat, ".", decimalpoint, ",", numseparator) ) {
			return "1,2345,6789.00";
		}
		if(isMatch("123,456,789", numgroupformat, ",", decimalpoint, "b", numseparator) ) {
			return "123 456 789,00";
		}
		return null;
	}
	
	
	private static boolean isMatch(String numGroupReal,String decimalPoint,String decimalPointReal) {
		return DIGIT_SYMBOL_GROUP_ZERO.equals(numGroupReal) && decimalPoint.equals(decimalPointReal);	
	}
	
	private static boolean isMatch(String numGroup,String numGroupReal,String decimalPoint,String decimalPointReal,String numSeparator,String numSeparatorReal) {
		return numGroup.equals(numGroupReal) && decimalPoint.equals(decimalPointReal) && numSeparator.equals(numSeparatorReal);	
	}
	
	
	/**
	 * @Description 数字格式
	 * @param numFormat
	 */
	public static String getInfoFromNumFormat(String numFormat,String type) {
		// The key must be one of the seven samples; any other key leaves map null, so the next
		// line throws.
		Map<String, String> map = numFormatMap.get(numFormat);
		return map.get(type);
	}
	
	/**
	 * @Description 根据planId查询方案中各子类别的格式
	 * @param planId 方案Id
	 */
	private static Map<String, List<String>> getFormatPlanById(Long planId) {
		// Format plans are read through the basedata route.
		DBRoute route = DBRoute.basedata;
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT FORMATBASE.FSUBCATEGORY AS FSUBCATEGORY, FORMATBASE.FFORMAT AS FFORMAT FROM T_INT_FORMATLOCALE FORMATLOCALE ");
		sb.append("INNER JOIN T_INT_FORMATBASE FORMATBASE ON FORMATLOCALE.FFORMATID = FORMATBASE.FID ");
		// The character after the placeholder is a plain ASCII space.
		sb.append("WHERE FORMATLOCALE.FPLANID = ? ");
		sb.append("ORDER BY FORMATLOCALE.FORDERSEQ ASC ");
		// Rows arrive ordered by FORDERSEQ, so each subcategory's list keeps that order. For
		// example, rows (date, A), (time, B), (date, C) give date=[A, C] and time=[B].
		return DB.query(route,sb.toString(), new Object[] { planId }, rs -> {
			Map<String, List<String>> resultMap = new HashMap<String, List<String>>(16);
			while (rs.next()) {
				// subCategory
				String subCategory = rs.getString("FSUBCATEGORY");
				
				// format
				String format = rs.getString("FFORMAT");

				List<String> formatList = resultMap.get(subCategory);
				if (formatList == null) {
					formatList = new ArrayList<String>();
				}
				formatList.add(format);
				// Putting the list back on every row is harmless, since it is the same list object
				// after its first insertion.
				resultMap.put(subCategory, formatList);
			}
			return resultMap;
		});
	}
	
	public static Map<String, List<String>> getFormatByPlanId(Long planId) {
		// A null id or any id outside the set is replaced by the global plan before the query.
		if(!isTop10Region(planId)) {
			planId = GLOBAL_PLAN_ID;
		}
		return getFormatPlanById(planId);
	}
	
	private static boolean isTop10Region(Long planId) {
		return top10RegionIdSet.contains(planId);
	}

	public static String formatAllRmbSign(String str) {
		return str;
	}
	
}
