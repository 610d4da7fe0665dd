/*
 * Maps license group IDs, held as numeric strings, to display names produced by
 * ResManager.loadKDString, and lists the registered-user groups that have been bought.
 * getLicenseGroup reads productversion from LicenseServiceHelper.getProductInfo() and passes
 * groupType to one of three fixed tables, V1, V2 or V4. Each table builds a fresh HashMap and then
 * removes one fixed set of IDs for type "1" and the complementary set for type "2".
 * getHasBoughtRegLicGroup queries the base database, swaps the database names for names from
 * getLicenseGroup(null), and falls back to getLicenseGroup("1") if an Exception is thrown.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Holds no mutable state, so every map it returns is built anew on each call and belongs to the
 * caller. The caller may change it without affecting later calls.
 */
public class LicenseGroupUtil {
    public static final String SPLIT = "_SPLIT_";

    /**
     * Chooses the table by product version and forwards groupType unchanged. A null or unmatched
     * groupType gets the full table, "1" and "2" get the two halves of it. For example,
     * productversion "3.0" selects getLicenseGroupV2, and "0.4" selects getLicenseGroupV4.
     */
    public static Map<String,String> getLicenseGroup(String groupType){
        // The product info is fetched again on every call, so the selected table follows the
        // current product version rather than a value cached here.
        Map<String, String> info = LicenseServiceHelper.getProductInfo();
        String productversion = info.get("productversion");
        if(productversion == null){
            //没有产品版本时使用V4分组
            return getLicenseGroupV4(groupType);
        }else {
            // The null check above must come first, because a switch on a null String throws
            // NullPointerException. Version strings are matched exactly, so "2" or "3.00" match no
            // case.
            switch (productversion){
                case "0.1":
                case "1.0":
                case "1.5":
                    return getLicenseGroupV1(groupType);
                case "2.0":
                case "0.2":
                case "3.0":
                case "0.3":
                    return getLicenseGroupV2(groupType);
                case "4.0":
                case "0.4":
                    return getLicenseGroupV4(groupType);
            }
        }
        // Reached for any version string that no case lists, such as "5.0". Such versions get the
        // V4 table, the same as a missing version.
        return getLicenseGroupV4(groupType);
    }

    /**
     * Returns group ID to display name for each group that the base database marks with FTYPE '1'
     * and that has a license detail row with ftotalCount above zero. If the query or the renaming
     * throws an Exception, it returns every type-"1" group from the version table instead, whether
     * bought or not.
     */
    public static Map<String,String> getHasBoughtRegLicGroup(){
        Map<String, String> licenseGroup = new HashMap<>(16);
        // The enum name of the current request language is spliced into the SQL as the FLOCALEID
        // value. The inner join to T_LIC_GROUP_L therefore drops any group that has no name row
        // for exactly that locale.
        String langName = RequestContext.get().getLang().name();
        // 查询基础库中已购买的注册用户分组
        String sql = "SELECT g.FID ID, gl.fNAME NAME FROM T_LIC_GROUP g INNER JOIN T_LIC_GROUP_L gl ON ( gl.FID = g.FID AND gl.FLOCALEID = '"
                + langName + "' ) INNER JOIN T_LIC_LICENSEDETAIL ld ON ld.FGROUPID = g.fid WHERE g.FTYPE = '1' AND ld.ftotalCount > 0";
        // Starts as null so that the finally block can tell whether the query ever returned a
        // DataSet before closing it.
        DataSet dataSet = null;
        try {
            // Runs on DBRoute.base with the string as the query's tag. A failure here goes to the
            // catch block, and the query's own result is then replaced by the fallback table.
            dataSet = DB.queryDataSet("LicenseGroupUtil.getHasBoughtRegLicGroup", DBRoute.base, sql);
            // One group can join to several license detail rows. Each extra row calls put again
            // with the same ID, so the map keeps one entry per group.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String licGroupId = row.getString("ID");
                String licGroupName = row.getString("NAME");
                // The ID column becomes the key, so it must use the same string form as the keys
                // of the version tables, such as "4" or "186", for the renaming loop below to find
                // it.
                licenseGroup.put(licGroupId, licGroupName);
            }
            // 用本地化的分组名称替换数据库中的分组名称
            Map<String, String> licenseGroupInfo = getLicenseGroup(null);
            // Put is only called for keys the map already contains, which changes values but not
            // structure. That is why iterating over keySet here does not throw
            // ConcurrentModificationException. Adding or removing keys inside this loop would
            // throw it. The table passed in comes from getLicenseGroup(null), so no IDs are
            // filtered out of it.
            for (String key : licenseGroup.keySet()) {
                // A bought group whose ID is not in the table for the current version keeps the
                // name read from T_LIC_GROUP_L. For example, ID "208" keeps its database name
                // under V4, because V4 has no "208" entry.
                if (!licenseGroupInfo.containsKey(key)) {
                    continue;
                }
                licenseGroup.put(key, licenseGroupInfo.get(key));
            }
        } catch (Exception e) {
            // Uses the static table filtered to group type "1", matching the FTYPE '1' filter of
            // the query. Any partial results already collected are thrown away. The finally block
            // still runs and closes the DataSet before this return takes effect.
            licenseGroup = getLicenseGroup("1");
            return licenseGroup;
        } finally {
            // Closes the DataSet on the normal path, the exception path and the early return
            // alike. A null check is needed because queryDataSet may have thrown before assigning
            // it.
            if(dataSet != null) {
                dataSet.close();
            }
        }
        // Can be empty when no group has been bought. Callers get an empty map, not the fallback,
        // because the fallback applies only when an exception is thrown.
        return licenseGroup;
    }

    /**
     * Table for product versions "0.1", "1.0" and "1.5": the eighteen IDs "2" through "19". Type
     * "1" keeps nine of them ("2", "4", "5", "9", "10", "12", "13", "17", "18"), and type "2"
     * keeps the other nine. Any other groupType, null included, returns all eighteen.
     */
    public static Map<String,String> getLicenseGroupV1(String groupType){
        // The eighteen puts fit below the resize threshold of the 32-slot table that HashMap makes
        // for a requested capacity of 18 at the default load factor 0.75.
        Map<String, String> licenseGroup = new HashMap<>(18);
        // Some IDs get different resource keys in different tables. Here "2" uses
        // LicenseGroupUtil_0 while V2 uses LicenseGroupUtil_54, so the name shown for one ID
        // depends on the product version.
        licenseGroup.put("2", ResManager.loadKDString("员工服务云分组","LicenseGroupUtil_0",
                "bos-license-common"));
        licenseGroup.put("3", ResManager.loadKDString("商旅集成分组","LicenseGroupUtil_1",
                "bos-license-common"));
        licenseGroup.put("4", ResManager.loadKDString("财务会计专业分组","LicenseGroupUtil_2",
                "bos-license-common"));
        licenseGroup.put("5", ResManager.loadKDString("财务共享专业分组","LicenseGroupUtil_3",
                "bos-license-common"));
        licenseGroup.put("6", ResManager.loadKDString("多核算体系专业分组","LicenseGroupUtil_4",
                "bos-license-common"));
        licenseGroup.put("7", ResManager.loadKDString("多组织批量处理专业分组","LicenseGroupUtil_5",
                "bos-license-common"));
        licenseGroup.put("8", ResManager.loadKDString("智能RPA专业分组","LicenseGroupUtil_6",
                "bos-license-common"));
        licenseGroup.put("9", ResManager.loadKDString("供应商协同云专业分组","LicenseGroupUtil_7",
                "bos-license-common"));
        licenseGroup.put("10", ResManager.loadKDString("渠道云专业分组","LicenseGroupUtil_8",
                "bos-license-common"));
        licenseGroup.put("11", ResManager.loadKDString("流程服务云分组","LicenseGroupUtil_9",
                "bos-license-common"));
        licenseGroup.put("12", ResManager.loadKDString("数据服务云分组","LicenseGroupUtil_10",
                "bos-license-common"));
        licenseGroup.put("13", ResManager.loadKDString("开发服务云分组","LicenseGroupUtil_11",
                "bos-license-common"));
        licenseGroup.put("14", ResManager.loadKDString("银企服务分组","LicenseGroupUtil_12",
                "bos-license-common"));
        licenseGroup.put("15", ResManager.loadKDString("身份认证分组","LicenseGroupUtil_13",
                "bos-license-common"));
        licenseGroup.put("16", ResManager.loadKDString("短信服务分组","LicenseGroupUtil_14",
                "bos-license-common"));
        licenseGroup.put("17", ResManager.loadKDString("地产采购云专业分组","LicenseGroupUtil_15",
                "bos-license-common"));
        licenseGroup.put("18", ResManager.loadKDString("CR项目管理云专业分组","LicenseGroupUtil_16",
                "bos-license-common"));
        licenseGroup.put("19", ResManager.loadKDString("地产供应商门户专业分组","LicenseGroupUtil_17",
                "bos-license-common"));
        // The nine IDs removed for "1" and the nine removed for "2" are disjoint and together
        // cover all eighteen entries. Every ID therefore appears in exactly one of the two
        // filtered results. A new ID should be added to one removal list to keep that split.
        if("1".equals(groupType)){
            licenseGroup.remove("3");
            licenseGroup.remove("6");
            licenseGroup.remove("7");
            licenseGroup.remove("8");
            licenseGroup.remove("11");
            licenseGroup.remove("14");
            licenseGroup.remove("15");
            licenseGroup.remove("16");
            licenseGroup.remove("19");
        }else if("2".equals(groupType)){
            // Removing an ID that was never put is a no-op for HashMap.remove. A mistyped ID in
            // these lists would therefore fail silently and leave the entry in both filtered
            // results.
            licenseGroup.remove("2");
            licenseGroup.remove("4");
            licenseGroup.remove("5");
            licenseGroup.remove("9");
            licenseGroup.remove("10");
            licenseGroup.remove("12");
            licenseGroup.remove("13");
            licenseGroup.remove("17");
            licenseGroup.remove("18");
        }
        // Returns the map with the removals above applied. For a groupType other than "1" or "2",
        // all entries are still present.
        return licenseGroup;
    }

    /**
     * Table for product versions "2.0", "0.2", "3.0" and "0.3". It holds seventy-one IDs, adding
     * IDs such as "21" through "30", "186", "187" and "208" to the range "2" through "19". Type
     * "1" removes forty-four IDs and keeps twenty-seven, type "2" removes the other twenty-seven
     * and keeps forty-four. Other groupType values return all seventy-one.
     */
    public static Map<String,String> getLicenseGroupV2(String groupType){
        // The requested capacity 62 is below the seventy-one entries put here, so the HashMap
        // grows once while being filled. Lookups are not affected.
        Map<String, String> licenseGroup = new HashMap<>(62);
        // Same ID as in V1, but resolved through a different resource key, LicenseGroupUtil_54
        // instead of LicenseGroupUtil_0.
        licenseGroup.put("2", ResManager.loadKDString("员工服务全员应用分组","LicenseGroupUtil_54",
                "bos-license-common"));
        licenseGroup.put("3", ResManager.loadKDString("商旅集成分组","LicenseGroupUtil_1",
                "bos-license-common"));
        licenseGroup.put("4", ResManager.loadKDString("财务会计专业分组","LicenseGroupUtil_2",
                "bos-license-common"));
        licenseGroup.put("5", ResManager.loadKDString("财务共享专业分组","LicenseGroupUtil_3",
                "bos-license-common"));
        licenseGroup.put("6", ResManager.loadKDString("多核算体系专业分组","LicenseGroupUtil_4",
                "bos-license-common"));
        licenseGroup.put("7", ResManager.loadKDString("财务多组织批量处理专业分组","LicenseGroupUtil_19",
                "bos-license-common"));
        licenseGroup.put("8", ResManager.loadKDString("智能RPA专业分组","LicenseGroupUtil_6",
                "bos-license-common"));
        licenseGroup.put("9", ResManager.loadKDString("供应商协同云专业分组","LicenseGroupUtil_7",
                "bos-license-common"));
        licenseGroup.put("10", ResManager.loadKDString("渠道云专业分组","LicenseGroupUtil_8",
                "bos-license-common"));
        licenseGroup.put("11", ResManager.loadKDString("流程服务云分组","LicenseGroupUtil_9",
                "bos-license-common"));
        licenseGroup.put("12", ResManager.loadKDString("数据服务云分组","LicenseGroupUtil_10",
                "bos-license-common"));
        licenseGroup.put("13", ResManager.loadKDString("开发服务运行时独立版分组","LicenseGroupUtil_20",
                "bos-license-common"));
        licenseGroup.put("14", ResManager.loadKDString("银企服务分组","LicenseGroupUtil_12",
                "bos-license-common"));
        licenseGroup.put("15", ResManager.loadKDString("身份认证分组","LicenseGroupUtil_13",
                "bos-license-common"));
        licenseGroup.put("16", ResManager.loadKDString("短信服务分组","LicenseGroupUtil_14",
                "bos-license-common"));
        // IDs "17" and "208" both use resource key LicenseGroupUtil_55, so two distinct IDs show
        // the same name. Both are removed for type "2" and kept for type "1".
        licenseGroup.put("17", ResManager.loadKDString("地产项目云通用用户专业分组","LicenseGroupUtil_55",
                "bos-license-common"));
        licenseGroup.put("18", ResManager.loadKDString("建筑项目云通用用户专业分组","LicenseGroupUtil_21",
                "bos-license-common"));
        licenseGroup.put("19", ResManager.loadKDString("地产供应商门户专业分组","LicenseGroupUtil_17",
                "bos-license-common"));
        licenseGroup.put("21", ResManager.loadKDString("AI财务服务专业分组","LicenseGroupUtil_22",
                "bos-license-common"));
        licenseGroup.put("23", ResManager.loadKDString("企业绩效云专业分组","LicenseGroupUtil_23",
                "bos-license-common"));
        licenseGroup.put("24", ResManager.loadKDString("预算控制专业分组","LicenseGroupUtil_24",
                "bos-license-common"));
        licenseGroup.put("25", ResManager.loadKDString("供应链云专业分组","LicenseGroupUtil_25",
                "bos-license-common"));
        licenseGroup.put("26", ResManager.loadKDString("连接京东专业分组","LicenseGroupUtil_26",
                "bos-license-common"));
        licenseGroup.put("27", ResManager.loadKDString("采购商城专业分组","LicenseGroupUtil_27",
                "bos-license-common"));
        licenseGroup.put("28", ResManager.loadKDString("供应商门户专业分组","LicenseGroupUtil_28",
                "bos-license-common"));
        licenseGroup.put("29", ResManager.loadKDString("促销管理专业分组","LicenseGroupUtil_29",
                "bos-license-common"));
        licenseGroup.put("30", ResManager.loadKDString("返利管理专业分组","LicenseGroupUtil_30",
                "bos-license-common"));
        licenseGroup.put("34", ResManager.loadKDString("基础税务专业分组","LicenseGroupUtil_31",
                "bos-license-common"));
        licenseGroup.put("38", ResManager.loadKDString("项目云专业分组","LicenseGroupUtil_32",
                "bos-license-common"));
        licenseGroup.put("39", ResManager.loadKDString("开发服务运行时融合版全员应用分组","LicenseGroupUtil_33",
                "bos-license-common"));
        licenseGroup.put("40", ResManager.loadKDString("开发服务运行时融合版专业应用分组","LicenseGroupUtil_34",
                "bos-license-common"));
        licenseGroup.put("41", ResManager.loadKDString("集成服务云分组","LicenseGroupUtil_35",
                "bos-license-common"));
        licenseGroup.put("44", ResManager.loadKDString("供应链多组织批量处理专业分组","LicenseGroupUtil_36",
                "bos-license-common"));
        // The IDs are not in numeric order in this table. Order does not matter because a HashMap
        // keeps no insertion order, so callers iterating the result see an arbitrary order.
        licenseGroup.put("186", ResManager.loadKDString("注册用户信息由产品端定期上传分组","LicenseGroupUtil_37",
                "bos-license-common"));
        licenseGroup.put("187", ResManager.loadKDString("注册用户信息不上传分组","LicenseGroupUtil_38",
                "bos-license-common"));
        licenseGroup.put("96", ResManager.loadKDString("会计电子档案归档专业分组","LicenseGroupUtil_39",
                "bos-license-common"));
        licenseGroup.put("87", ResManager.loadKDString("其他税种专业分组","LicenseGroupUtil_40",
                "bos-license-common"));
        licenseGroup.put("88", ResManager.loadKDString("税务管控专业分组","LicenseGroupUtil_41",
                "bos-license-common"));
        licenseGroup.put("89", ResManager.loadKDString("资金云专业分组","LicenseGroupUtil_42",
                "bos-license-common"));
        licenseGroup.put("93", ResManager.loadKDString("跨境银企支付专业分组","LicenseGroupUtil_43",
                "bos-license-common"));
        licenseGroup.put("94", ResManager.loadKDString("资金云多组织批量处理专业分组","LicenseGroupUtil_44",
                "bos-license-common"));
        licenseGroup.put("99", ResManager.loadKDString("营销费用专业分组","LicenseGroupUtil_45",
                "bos-license-common"));
        licenseGroup.put("66", ResManager.loadKDString("建筑招标管理专业分组","LicenseGroupUtil_46",
                "bos-license-common"));
        licenseGroup.put("67", ResManager.loadKDString("建筑供应商门户专业分组","LicenseGroupUtil_47",
                "bos-license-common"));
        licenseGroup.put("68", ResManager.loadKDString("智能数据洞察专业分组","LicenseGroupUtil_48",
                "bos-license-common"));
        licenseGroup.put("48", ResManager.loadKDString("开发服务运行时融合版外部应用分组","LicenseGroupUtil_49",
                "bos-license-common"));
        licenseGroup.put("58", ResManager.loadKDString("对话机器人平台分组","LicenseGroupUtil_50",
                "bos-license-common"));
        licenseGroup.put("59", ResManager.loadKDString("对话机器人平台运行时专业分组","LicenseGroupUtil_51",
                "bos-license-common"));
        licenseGroup.put("60", ResManager.loadKDString("英文语言包","LicenseGroupUtil_52",
                "bos-license-common"));
        licenseGroup.put("61", ResManager.loadKDString("繁体语言包","LicenseGroupUtil_53",
                "bos-license-common"));
        licenseGroup.put("101", ResManager.loadKDString("审计文件导出专业分组","LicenseGroupUtil_56",
                "bos-license-common"));
        licenseGroup.put("102", ResManager.loadKDString("新租赁准则专业分组","LicenseGroupUtil_57",
                "bos-license-common"));
        licenseGroup.put("104", ResManager.loadKDString("管理会计云专业分组","LicenseGroupUtil_58",
                "bos-license-common"));
        licenseGroup.put("106", ResManager.loadKDString("电子回单服务专业分组","LicenseGroupUtil_59",
                "bos-license-common"));
        licenseGroup.put("111", ResManager.loadKDString("生产制造专业分组","LicenseGroupUtil_60",
                "bos-license-common"));
        licenseGroup.put("116", ResManager.loadKDString("车间执行专业分组","LicenseGroupUtil_61",
                "bos-license-common"));
        licenseGroup.put("121", ResManager.loadKDString("地产招标智能清单专业分组","LicenseGroupUtil_62",
                "bos-license-common"));
        licenseGroup.put("122", ResManager.loadKDString("地产合同智能清单专业分组","LicenseGroupUtil_63",
                "bos-license-common"));
        licenseGroup.put("123", ResManager.loadKDString("地产材料公司采购专业分组","LicenseGroupUtil_64",
                "bos-license-common"));
        licenseGroup.put("124", ResManager.loadKDString("地产供应商微门户专业分组","LicenseGroupUtil_65",
                "bos-license-common"));
        licenseGroup.put("126", ResManager.loadKDString("视觉识别服务分组","LicenseGroupUtil_66",
                "bos-license-common"));
        licenseGroup.put("127", ResManager.loadKDString("视觉识别服务运行时专业分组","LicenseGroupUtil_67",
                "bos-license-common"));
        licenseGroup.put("117", ResManager.loadKDString("地产采购专业分组","LicenseGroupUtil_68",
                "bos-license-common"));
        licenseGroup.put("118", ResManager.loadKDString("地产成本专业分组","LicenseGroupUtil_69",
                "bos-license-common"));
        licenseGroup.put("120", ResManager.loadKDString("地产计划专业分组","LicenseGroupUtil_70",
                "bos-license-common"));
        // Present only in this table. V4 has no "208" entry, so under version 4 a bought "208"
        // group keeps its database name in getHasBoughtRegLicGroup.
        licenseGroup.put("208", ResManager.loadKDString("地产项目云通用用户专业分组","LicenseGroupUtil_55",
                "bos-license-common"));
        licenseGroup.put("203", ResManager.loadKDString("物业收费专业分组","LicenseGroupUtil_71",
                "bos-license-common"));
        licenseGroup.put("204", ResManager.loadKDString("资产运营专业分组","LicenseGroupUtil_72",
                "bos-license-common"));
        licenseGroup.put("222", ResManager.loadKDString("建筑供应商微门户专业分组","LicenseGroupUtil_73",
                "bos-license-common"));
        licenseGroup.put("223", ResManager.loadKDString("建筑合同单用专业分组","LicenseGroupUtil_74",
                "bos-license-common"));
        licenseGroup.put("224", ResManager.loadKDString("建筑计划单用专业分组","LicenseGroupUtil_75",
                "bos-license-common"));

        // These forty-four removals and the twenty-seven removals for type "2" are disjoint and
        // together cover all seventy-one IDs. Type "1" is therefore left with twenty-seven IDs,
        // from "2" and "4" through "224".
        if("1".equals(groupType)){
            licenseGroup.remove("3");
            licenseGroup.remove("6");
            licenseGroup.remove("7");
            licenseGroup.remove("8");
            licenseGroup.remove("11");
            licenseGroup.remove("14");
            licenseGroup.remove("15");
            licenseGroup.remove("16");
            licenseGroup.remove("19");
            licenseGroup.remove("21");
            licenseGroup.remove("24");
            licenseGroup.remove("26");
            licenseGroup.remove("27");
            licenseGroup.remove("28");
            licenseGroup.remove("29");
            licenseGroup.remove("30");
            licenseGroup.remove("34");
            licenseGroup.remove("41");
            licenseGroup.remove("44");
            licenseGroup.remove("186");
            licenseGroup.remove("187");
            licenseGroup.remove("96");
            licenseGroup.remove("87");
            licenseGroup.remove("88");
            licenseGroup.remove("93");
            licenseGroup.remove("94");
            licenseGroup.remove("99");
            licenseGroup.remove("66");
            licenseGroup.remove("67");
            licenseGroup.remove("68");
            licenseGroup.remove("58");
            licenseGroup.remove("59");
            licenseGroup.remove("60");
            licenseGroup.remove("61");
            licenseGroup.remove("101");
            licenseGroup.remove("102");
            licenseGroup.remove("106");
            licenseGroup.remove("121");
            licenseGroup.remove("122");
            licenseGroup.remove("123");
            licenseGroup.remove("124");
            licenseGroup.remove("126");
            licenseGroup.remove("127");
            licenseGroup.remove("222");
        }else if("2".equals(groupType)){
            // The complement of the type "1" list. Its twenty-seven IDs, "208" included, are
            // exactly those kept for type "1".
            licenseGroup.remove("2");
            licenseGroup.remove("4");
            licenseGroup.remove("5");
            licenseGroup.remove("9");
            licenseGroup.remove("10");
            licenseGroup.remove("12");
            licenseGroup.remove("13");
            licenseGroup.remove("17");
            licenseGroup.remove("18");
            licenseGroup.remove("23");
            licenseGroup.remove("25");
            licenseGroup.remove("38");
            licenseGroup.remove("39");
            licenseGroup.remove("40");
            licenseGroup.remove("48");
            licenseGroup.remove("89");
            licenseGroup.remove("104");
            licenseGroup.remove("111");
            licenseGroup.remove("116");
            licenseGroup.remove("117");
            licenseGroup.remove("118");
            licenseGroup.remove("120");
            licenseGroup.remove("203");
            licenseGroup.remove("204");
            licenseGroup.remove("208");
            licenseGroup.remove("223");
            licenseGroup.remove("224");
        }
        // Returns the table with this version's removals applied, or unchanged when groupType is
        // neither "1" nor "2".
        return licenseGroup;
    }

    /**
     * Table for versions "4.0" and "0.4", for a null version and for unknown versions. It holds
     * ninety-nine IDs: those of V2 except "208", plus "252", "301" to "304", "401" to "404", and
     * "406" to "425". Type "1" removes sixty-six IDs and keeps thirty-three, type "2" removes the
     * other thirty-three and keeps sixty-six.
     */
    public static Map<String,String> getLicenseGroupV4(String groupType){
        Map<String, String> licenseGroup = new HashMap<>(62);
        licenseGroup.put("2", ResManager.loadKDString("员工服务云分组","LicenseGroupUtil_0",
                "bos-license-common"));
        licenseGroup.put("3", ResManager.loadKDString("商旅集成分组","LicenseGroupUtil_1",
                "bos-license-common"));
        licenseGroup.put("4", ResManager.loadKDString("财务会计专业分组","LicenseGroupUtil_2",
                "bos-license-common"));
        licenseGroup.put("5", ResManager.loadKDString("财务共享专业分组","LicenseGroupUtil_3",
                "bos-license-common"));
        licenseGroup.put("6", ResManager.loadKDString("多核算体系专业分组","LicenseGroupUtil_4",
                "bos-license-common"));
        licenseGroup.put("7", ResManager.loadKDString("财务多组织批量处理专业分组","LicenseGroupUtil_19",
                "bos-license-common"));
        // ID "8" resolves through LicenseGroupUtil_76 here but LicenseGroupUtil_6 in V1 and V2.
        // IDs "13", "14" and "96" likewise switch resource keys in this table.
        licenseGroup.put("8", ResManager.loadKDString("智能核算专业分组","LicenseGroupUtil_76",
                "bos-license-common"));
        licenseGroup.put("9", ResManager.loadKDString("供应商协同云专业分组","LicenseGroupUtil_7",
                "bos-license-common"));
        licenseGroup.put("10", ResManager.loadKDString("渠道云专业分组","LicenseGroupUtil_8",
                "bos-license-common"));
        licenseGroup.put("11", ResManager.loadKDString("流程服务云分组","LicenseGroupUtil_9",
                "bos-license-common"));
        licenseGroup.put("12", ResManager.loadKDString("数据服务云分组","LicenseGroupUtil_10",
                "bos-license-common"));
        licenseGroup.put("13", ResManager.loadKDString("开发服务运行时-独立版","LicenseGroupUtil_77",
                "bos-license-common"));
        licenseGroup.put("14", ResManager.loadKDString("银企服务","LicenseGroupUtil_78",
                "bos-license-common"));
        licenseGroup.put("15", ResManager.loadKDString("身份认证分组","LicenseGroupUtil_13",
                "bos-license-common"));
        licenseGroup.put("16", ResManager.loadKDString("短信服务分组","LicenseGroupUtil_14",
                "bos-license-common"));
        licenseGroup.put("17", ResManager.loadKDString("地产项目云通用用户专业分组","LicenseGroupUtil_55",
                "bos-license-common"));
        licenseGroup.put("18", ResManager.loadKDString("建筑项目云通用用户专业分组","LicenseGroupUtil_21",
                "bos-license-common"));
        licenseGroup.put("19", ResManager.loadKDString("地产供应商门户专业分组","LicenseGroupUtil_17",
                "bos-license-common"));
        licenseGroup.put("21", ResManager.loadKDString("AI财务服务专业分组","LicenseGroupUtil_22",
                "bos-license-common"));
        licenseGroup.put("23", ResManager.loadKDString("企业绩效云专业分组","LicenseGroupUtil_23",
                "bos-license-common"));
        licenseGroup.put("24", ResManager.loadKDString("预算控制专业分组","LicenseGroupUtil_24",
                "bos-license-common"));
        licenseGroup.put("25", ResManager.loadKDString("供应链云专业分组","LicenseGroupUtil_25",
                "bos-license-common"));
        licenseGroup.put("26", ResManager.loadKDString("连接京东专业分组","LicenseGroupUtil_26",
                "bos-license-common"));
        licenseGroup.put("27", ResManager.loadKDString("采购商城专业分组","LicenseGroupUtil_27",
                "bos-license-common"));
        licenseGroup.put("28", ResManager.loadKDString("供应商门户专业分组","LicenseGroupUtil_28",
                "bos-license-common"));
        licenseGroup.put("29", ResManager.loadKDString("促销管理专业分组","LicenseGroupUtil_29",
                "bos-license-common"));
        licenseGroup.put("30", ResManager.loadKDString("返利管理专业分组","LicenseGroupUtil_30",
                "bos-license-common"));
        licenseGroup.put("34", ResManager.loadKDString("基础税务专业分组","LicenseGroupUtil_31",
                "bos-license-common"));
        licenseGroup.put("38", ResManager.loadKDString("项目云专业分组","LicenseGroupUtil_32",
                "bos-license-common"));
        licenseGroup.put("39", ResManager.loadKDString("开发服务运行时融合版全员应用分组","LicenseGroupUtil_33",
                "bos-license-common"));
        licenseGroup.put("40", ResManager.loadKDString("开发服务运行时融合版专业应用分组","LicenseGroupUtil_34",
                "bos-license-common"));
        licenseGroup.put("41", ResManager.loadKDString("集成服务云分组","LicenseGroupUtil_35",
                "bos-license-common"));
        // IDs "44" and "94" share resource key LicenseGroupUtil_79 here, while V2 gives them
        // separate keys, so both show the same name. Both are removed for type "1".
        licenseGroup.put("44", ResManager.loadKDString("多组织批量处理","LicenseGroupUtil_79",
                "bos-license-common"));
        licenseGroup.put("186", ResManager.loadKDString("注册用户信息由产品端定期上传分组","LicenseGroupUtil_37",
                "bos-license-common"));
        licenseGroup.put("187", ResManager.loadKDString("注册用户信息不上传分组","LicenseGroupUtil_38",
                "bos-license-common"));
        licenseGroup.put("96", ResManager.loadKDString("会计电子档案专业分组","LicenseGroupUtil_80",
                "bos-license-common"));
        licenseGroup.put("87", ResManager.loadKDString("其他税种专业分组","LicenseGroupUtil_40",
                "bos-license-common"));
        licenseGroup.put("88", ResManager.loadKDString("税务管控专业分组","LicenseGroupUtil_41",
                "bos-license-common"));
        licenseGroup.put("89", ResManager.loadKDString("资金云专业分组","LicenseGroupUtil_42",
                "bos-license-common"));
        licenseGroup.put("93", ResManager.loadKDString("跨境银企支付专业分组","LicenseGroupUtil_43",
                "bos-license-common"));
        licenseGroup.put("94", ResManager.loadKDString("多组织批量处理","LicenseGroupUtil_79",
                "bos-license-common"));
        licenseGroup.put("99", ResManager.loadKDString("营销费用专业分组","LicenseGroupUtil_45",
                "bos-license-common"));
        licenseGroup.put("66", ResManager.loadKDString("建筑招标管理专业分组","LicenseGroupUtil_46",
                "bos-license-common"));
        licenseGroup.put("67", ResManager.loadKDString("建筑供应商门户专业分组","LicenseGroupUtil_47",
                "bos-license-common"));
        licenseGroup.put("68", ResManager.loadKDString("智能数据洞察专业分组","LicenseGroupUtil_48",
                "bos-license-common"));
        licenseGroup.put("48", ResManager.loadKDString("开发服务运行时融合版外部应用分组","LicenseGroupUtil_49",
                "bos-license-common"));
        licenseGroup.put("58", ResManager.loadKDString("对话机器人平台分组","LicenseGroupUtil_50",
                "bos-license-common"));
        licenseGroup.put("59", ResManager.loadKDString("对话机器人平台运行时专业分组","LicenseGroupUtil_51",
                "bos-license-common"));
        licenseGroup.put("60", ResManager.loadKDString("英文语言包","LicenseGroupUtil_52",
                "bos-license-common"));
        licenseGroup.put("61", ResManager.loadKDString("繁体语言包","LicenseGroupUtil_53",
                "bos-license-common"));
        licenseGroup.put("101", ResManager.loadKDString("审计文件导出专业分组","LicenseGroupUtil_56",
                "bos-license-common"));
        licenseGroup.put("102", ResManager.loadKDString("新租赁准则专业分组","LicenseGroupUtil_57",
                "bos-license-common"));
        licenseGroup.put("104", ResManager.loadKDString("管理会计云专业分组","LicenseGroupUtil_58",
                "bos-license-common"));
        licenseGroup.put("106", ResManager.loadKDString("电子回单服务专业分组","LicenseGroupUtil_59",
                "bos-license-common"));
        licenseGroup.put("111", ResManager.loadKDString("生产制造专业分组","LicenseGroupUtil_60",
                "bos-license-common"));
        licenseGroup.put("116", ResManager.loadKDString("车间执行专业分组","LicenseGroupUtil_61",
                "bos-license-common"));
        licenseGroup.put("121", ResManager.loadKDString("地产招标智能清单专业分组","LicenseGroupUtil_62",
                "bos-license-common"));
        licenseGroup.put("122", ResManager.loadKDString("地产合同智能清单专业分组","LicenseGroupUtil_63",
                "bos-license-common"));
        licenseGroup.put("123", ResManager.loadKDString("地产材料公司采购专业分组","LicenseGroupUtil_64",
                "bos-license-common"));
        licenseGroup.put("124", ResManager.loadKDString("地产供应商微门户专业分组","LicenseGroupUtil_65",
                "bos-license-common"));
        licenseGroup.put("126", ResManager.loadKDString("视觉识别服务分组","LicenseGroupUtil_66",
                "bos-license-common"));
        licenseGroup.put("127", ResManager.loadKDString("视觉识别服务运行时专业分组","LicenseGroupUtil_67",
                "bos-license-common"));
        licenseGroup.put("117", ResManager.loadKDString("地产采购专业分组","LicenseGroupUtil_68",
                "bos-license-common"));
        licenseGroup.put("118", ResManager.loadKDString("地产成本专业分组","LicenseGroupUtil_69",
                "bos-license-common"));
        licenseGroup.put("120", ResManager.loadKDString("地产计划专业分组","LicenseGroupUtil_70",
                "bos-license-common"));
        licenseGroup.put("203", ResManager.loadKDString("物业收费专业分组","LicenseGroupUtil_71",
                "bos-license-common"));
        licenseGroup.put("204", ResManager.loadKDString("资产运营专业分组","LicenseGroupUtil_72",
                "bos-license-common"));
        licenseGroup.put("222", ResManager.loadKDString("建筑供应商微门户专业分组","LicenseGroupUtil_73",
                "bos-license-common"));
        licenseGroup.put("223", ResManager.loadKDString("建筑合同单用专业分组","LicenseGroupUtil_74",
                "bos-license-common"));
        licenseGroup.put("224", ResManager.loadKDString("建筑计划单用专业分组","LicenseGroupUtil_75",
                "bos-license-common"));
        // The IDs from here on exist only in this table. Under versions 1 to 3 they fall outside
        // every table, so getHasBoughtRegLicGroup keeps their database names.
        licenseGroup.put("301", ResManager.loadKDString("制造协同云专业分组","LicenseGroupUtil_104",
                "bos-license-common"));
        licenseGroup.put("302", ResManager.loadKDString("生产监控","LicenseGroupUtil_105",
                "bos-license-common"));
        licenseGroup.put("303", ResManager.loadKDString("产品服务","LicenseGroupUtil_106",
                "bos-license-common"));
        licenseGroup.put("304", ResManager.loadKDString("物联网平台云专业分组","LicenseGroupUtil_107",
                "bos-license-common"));
        licenseGroup.put("401", ResManager.loadKDString("财务+供应链+制造分组","LicenseGroupUtil_81",
                "bos-license-common"));
        licenseGroup.put("402", ResManager.loadKDString("结账监控专业分组","LicenseGroupUtil_82",
                "bos-license-common"));
        licenseGroup.put("403", ResManager.loadKDString("银企CA","LicenseGroupUtil_83",
                "bos-license-common"));
        licenseGroup.put("404", ResManager.loadKDString("影像集成","LicenseGroupUtil_84",
                "bos-license-common"));
        licenseGroup.put("406", ResManager.loadKDString("税务云专业分组","LicenseGroupUtil_85",
                "bos-license-common"));
        licenseGroup.put("407", ResManager.loadKDString("计税底稿服务","LicenseGroupUtil_86",
                "bos-license-common"));
        licenseGroup.put("408", ResManager.loadKDString("准入协同","LicenseGroupUtil_87",
                "bos-license-common"));
        licenseGroup.put("409", ResManager.loadKDString("报价与竞价","LicenseGroupUtil_88",
                "bos-license-common"));
        licenseGroup.put("410", ResManager.loadKDString("投标管理","LicenseGroupUtil_89",
                "bos-license-common"));
        licenseGroup.put("411", ResManager.loadKDString("寻源协同","LicenseGroupUtil_90",
                "bos-license-common"));
        licenseGroup.put("412", ResManager.loadKDString("供应协同专业分组","LicenseGroupUtil_91",
                "bos-license-common"));
        licenseGroup.put("413", ResManager.loadKDString("连接苏宁","LicenseGroupUtil_92",
                "bos-license-common"));
        licenseGroup.put("414", ResManager.loadKDString("连接西域","LicenseGroupUtil_93",
                "bos-license-common"));
        licenseGroup.put("415", ResManager.loadKDString("连接晨光","LicenseGroupUtil_94",
                "bos-license-common"));
        licenseGroup.put("416", ResManager.loadKDString("银企互联专业分组","LicenseGroupUtil_95",
                "bos-license-common"));
        licenseGroup.put("417", ResManager.loadKDString("离线开发分组","LicenseGroupUtil_96",
                "bos-license-common"));
        licenseGroup.put("418", ResManager.loadKDString("实时开发分组","LicenseGroupUtil_97",
                "bos-license-common"));
        licenseGroup.put("419", ResManager.loadKDString("算法开发分组","LicenseGroupUtil_98",
                "bos-license-common"));
        licenseGroup.put("420", ResManager.loadKDString("数据服务分组","LicenseGroupUtil_99",
                "bos-license-common"));
        licenseGroup.put("421", ResManager.loadKDString("数据质量分组","LicenseGroupUtil_100",
                "bos-license-common"));
        licenseGroup.put("422", ResManager.loadKDString("数据地图分组","LicenseGroupUtil_101",
                "bos-license-common"));
        licenseGroup.put("423", ResManager.loadKDString("标签中心分组","LicenseGroupUtil_102",
                "bos-license-common"));
        // Added out of numeric order among the 400-range IDs. That is harmless in a HashMap, but
        // removal lists are easier to check against it when kept in the same order.
        licenseGroup.put("252", ResManager.loadKDString("开发服务运行时-融合版","LicenseGroupUtil_103",
                "bos-license-common"));
        licenseGroup.put("424", ResManager.loadKDString("钢铁云专业分组","LicenseGroupUtil_108",
                "bos-license-common"));
        licenseGroup.put("425", ResManager.loadKDString("钢铁云特性","LicenseGroupUtil_109",
                "bos-license-common"));

        // The first forty-four removals repeat V2's type "1" list without "208". The rest remove
        // the new IDs that belong to this side, so this list and the type "2" list together cover
        // all ninety-nine IDs with no overlap.
        if("1".equals(groupType)){
            licenseGroup.remove("3");//	商旅集成分组
            licenseGroup.remove("6");//	多核算体系专业分组
            licenseGroup.remove("7");//	财务多组织批量处理专业分组
            licenseGroup.remove("8");	//智能核算专业分组
            licenseGroup.remove("11");//	流程服务云分组
            licenseGroup.remove("14");//	银企服务
            licenseGroup.remove("15");//	身份认证分组
            licenseGroup.remove("16");//	短信服务分组
            licenseGroup.remove("19");//	地产供应商门户专业分组
            licenseGroup.remove("21");//	AI财务服务专业分组
            licenseGroup.remove("24");//	预算控制专业分组
            licenseGroup.remove("26");//	连接京东专业分组
            licenseGroup.remove("27");//	采购商城专业分组
            licenseGroup.remove("28");//	供应商门户专业分组
            licenseGroup.remove("29");//	促销管理专业分组
            licenseGroup.remove("30");//	返利管理专业分组
            licenseGroup.remove("34");//	基础税务专业分组
            licenseGroup.remove("41");//	集成服务云分组
            licenseGroup.remove("44");//	多组织批量处理
            licenseGroup.remove("186");//	注册用户信息由产品端定期上传分组
            licenseGroup.remove("187");//	注册用户信息不上传分组
            licenseGroup.remove("96");//	会计电子档案专业分组
            licenseGroup.remove("87");//	其他税种专业分组
            licenseGroup.remove("88");//	税务管控专业分组
            licenseGroup.remove("93");//	跨境银企支付专业分组
            licenseGroup.remove("94");//	多组织批量处理
            licenseGroup.remove("99");//	营销费用专业分组
            licenseGroup.remove("66");//	建筑招标管理专业分组
            licenseGroup.remove("67");//	建筑供应商门户专业分组
            licenseGroup.remove("68");//	智能数据洞察专业分组
            licenseGroup.remove("58");//	对话机器人平台分组
            licenseGroup.remove("59");//	对话机器人平台运行时专业分组
            licenseGroup.remove("60");//	英文语言包
            licenseGroup.remove("61");//	繁体语言包
            licenseGroup.remove("101");//	审计文件导出专业分组
            licenseGroup.remove("102");//	新租赁准则专业分组
            licenseGroup.remove("106");//	电子回单服务专业分组
            licenseGroup.remove("121");//	地产招标智能清单专业分组
            licenseGroup.remove("122");//	地产合同智能清单专业分组
            licenseGroup.remove("123");//	地产材料公司采购专业分组
            licenseGroup.remove("124");//	地产供应商微门户专业分组
            licenseGroup.remove("126");//	视觉识别服务分组
            licenseGroup.remove("127");//	视觉识别服务运行时专业分组
            licenseGroup.remove("222");//	建筑供应商微门户专业分组
            // From here, IDs that exist only in this table are removed. The new IDs kept for type
            // "1" are "301" to "304", "401", "412" and "424".
            licenseGroup.remove("402");//	结账监控专业分组
            licenseGroup.remove("403");//	银企CA
            licenseGroup.remove("404");//	影像集成
            licenseGroup.remove("406");//	税务云专业分组
            licenseGroup.remove("407");//	计税底稿服务
            licenseGroup.remove("408");//	准入协同
            licenseGroup.remove("409");//	报价与竞价
            licenseGroup.remove("410");//	投标管理
            licenseGroup.remove("411");//	寻源协同
            licenseGroup.remove("413");//	连接苏宁
            licenseGroup.remove("414");//	连接西域
            licenseGroup.remove("415");//	连接晨光
            licenseGroup.remove("416");//	银企互联专业分组
            licenseGroup.remove("417");//	离线开发分组
            licenseGroup.remove("418");//	实时开发分组
            licenseGroup.remove("419");//	算法开发分组
            licenseGroup.remove("420");//	数据服务分组
            licenseGroup.remove("421");//	数据质量分组
            licenseGroup.remove("422");//	数据地图分组
            licenseGroup.remove("423");//	标签中心分组
            licenseGroup.remove("252");//	开发服务运行时-融合版
            licenseGroup.remove("425");//	钢铁云特性
        }else if("2".equals(groupType)){
            // V2's type "2" list without "208", which this table never puts, followed by the seven
            // new IDs that type "1" keeps.
            licenseGroup.remove("2");//	员工服务云分组
            licenseGroup.remove("4");//	财务会计专业分组
            licenseGroup.remove("5");//	财务共享专业分组
            licenseGroup.remove("9");//	供应商协同云专业分组
            licenseGroup.remove("10");//	渠道云专业分组
            licenseGroup.remove("12");//	数据服务云分组
            licenseGroup.remove("13");//	开发服务运行时-独立版
            licenseGroup.remove("17");//	地产项目云通用用户专业分组
            licenseGroup.remove("18");//	建筑项目云通用用户专业分组
            licenseGroup.remove("23");//	企业绩效云专业分组
            licenseGroup.remove("25");//	供应链云专业分组
            licenseGroup.remove("38");//	项目云专业分组
            licenseGroup.remove("39");//	开发服务运行时融合版全员应用分组
            licenseGroup.remove("40");//	开发服务运行时融合版专业应用分组
            licenseGroup.remove("48");//	开发服务运行时融合版外部应用分组
            licenseGroup.remove("89");//	资金云专业分组
            licenseGroup.remove("104");//	管理会计云专业分组
            licenseGroup.remove("111");//	生产制造专业分组
            licenseGroup.remove("116");//	车间执行专业分组
            licenseGroup.remove("117");//	地产采购专业分组
            licenseGroup.remove("118");//	地产成本专业分组
            licenseGroup.remove("120");//	地产计划专业分组
            licenseGroup.remove("203");//	物业收费专业分组
            licenseGroup.remove("204");//	资产运营专业分组
            licenseGroup.remove("223");//	建筑合同单用专业分组
            licenseGroup.remove("224");//	建筑计划单用专业分组
            // These seven removals are exactly the new IDs left out of the type "1" removal list.
            // Each new ID therefore lands in exactly one of the two filtered results.
            licenseGroup.remove("301");//	制造协同云专业分组
            licenseGroup.remove("302");//	生产监控
            licenseGroup.remove("303");//	产品服务
            licenseGroup.remove("304");//	物联网平台云专业分组
            licenseGroup.remove("401");//	财务+供应链+制造分组
            licenseGroup.remove("412");//	供应协同专业分组
            licenseGroup.remove("424");//	钢铁云专业分组
        }
        // Returns thirty-three entries for type "1", sixty-six for type "2", and all ninety-nine
        // for any other groupType, null included.
        return licenseGroup;
    }
}
