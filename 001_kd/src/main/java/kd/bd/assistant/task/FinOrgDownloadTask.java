/*
 * Runs as a scheduled task that downloads a tab-separated list of bank branches over HTTP and
 * syncs it into bd_bebank records. It first loads the existing banks keyed by union number, their
 * Chinese names (queried in batches), and enabled level-2 administrative divisions keyed by a
 * normalized "province_city" string. Each downloaded line has its province and city trimmed by
 * getAdmin and matched against that division map, with hard-coded fallbacks. A matched line
 * becomes either an update of an existing bank whose data changed or a brand-new bank object. The
 * collected objects are saved in chunks of 50000, each in its own new transaction, and the outcome
 * is logged as a summary message.
 */
package kd.bd.assistant.task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 在线下载 银行网点数据
 */

public class FinOrgDownloadTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(FinOrgDownloadTask.class);
    private final static String PROJECT_NAME = "bos-bd-formplugin";
    private final static String ENTITY_BEBANK = "bd_bebank";
    /**
     * Escaped because String.split takes a regular expression, and a bare "." would match every
     * character.
     */
    private final static String SEPARATOR_DOT = "\\.";
    /**
     * Joins province and city in the division-map keys, for example "云南_大理". getAdminKey, getCity
     * and the fallback table must all use the same separator.
     */
    private final static String SEPARATOR_LINE = "_";

    /**
     * Maps full autonomous-region names to the short forms that remain after getAdmin trims
     * downloaded province names. This lets division keys built by getAdminKey equal the keys built
     * from the download.
     */
    private final static Map<String, String> provinceMapping = new HashMap<>();
    /**
     * Like provinceMapping, but for autonomous prefectures. For example, a division "云南省_大理白族自治州"
     * is keyed as "云南_大理".
     */
    private final static Map<String, String> cityMapping = new HashMap<>();


    static {
        provinceMapping.put("内蒙古自治区", "内蒙古");
        provinceMapping.put("宁夏回族自治区", "宁夏");
        provinceMapping.put("广西壮族自治区", "广西");
        provinceMapping.put("新疆维吾尔自治区", "新疆");
        provinceMapping.put("西藏自治区", "西藏");
        cityMapping.put("大理白族自治州","大理");
        cityMapping.put("德宏傣族景颇族自治州","德宏");
        cityMapping.put("怒江傈僳族自治州","怒江");
        cityMapping.put("文山壮族苗族自治州","文山");
        cityMapping.put("楚雄彝族自治州","楚雄");
        cityMapping.put("红河哈尼族彝族自治州","红河");
        cityMapping.put("西双版纳傣族自治州","西双版纳");
        cityMapping.put("迪庆藏族自治州","迪庆");
        cityMapping.put("延边朝鲜族自治州","延边");
        cityMapping.put("凉山彝族自治州","凉山");
        cityMapping.put("甘孜藏族自治州","甘孜");
        cityMapping.put("阿坝藏族羌族自治州","阿坝");
        cityMapping.put("恩施土家族苗族自治州","恩施");
        cityMapping.put("临夏回族自治州","临夏");
        cityMapping.put("甘南藏族自治州","甘南");
        cityMapping.put("黔东南苗族侗族自治州","黔东南");
        cityMapping.put("黔南布依族苗族自治州","黔南");
        cityMapping.put("黔西南布依族苗族自治州","黔西南");
        cityMapping.put("伊犁哈萨克自治州","伊犁哈");
        cityMapping.put("博尔塔拉蒙古自治州","博尔塔拉");
        cityMapping.put("巴音郭楞蒙古自治州","巴音郭楞");
        cityMapping.put("昌吉回族自治州","昌吉");
        cityMapping.put("果洛藏族自治州","果洛");
        cityMapping.put("海北藏族自治州","海北");
        cityMapping.put("海西蒙古族藏族自治州","海西蒙古族");
        cityMapping.put("玉树藏族自治州","玉树");
        cityMapping.put("黄南藏族自治州","黄南");
        cityMapping.put("海南藏族自治州","海南");
        cityMapping.put("克孜勒苏柯尔克孜自治州","克孜勒苏柯尔克孜");
    }

    /**
     * Collects every insert and update in memory while reading the download, and saves them only
     * after the stream is fully read or has failed.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Declared outside the try so that the finally block can close whatever was opened before
        // a failure.
        InputStream is = null;
        BufferedReader br = null;
        // Holds both modified existing banks and new banks. These are saved together after the
        // download.
        List<DynamicObject> rowList = new ArrayList<DynamicObject>(10);
        Map<String, Object> adminMap = new HashMap<String, Object>(10);
        final Map<Object, Object> provinceMap = new HashMap<Object, Object>(10);
        Map<Object, Object> typeCodeMap = new HashMap<Object, Object>(10);

        // Loads all existing banks without a filter. The result is the basis for deciding between
        // update and insert.
        DynamicObjectCollection bankList = QueryServiceHelper.query(ENTITY_BEBANK, "id, union_number, city, bankcatename", new QFilter[0]);
        Map<String, DynamicObject> bankMap = new HashMap<String, DynamicObject>(10);
        // Maps bank id (as the Long read by getLong) to its zh_CN name. It is filled inside
        // anonymous handlers, which is why it is final.
        final Map<Object, String> nameMap = new HashMap<Object, String>(10);

        // The ids are kept as strings so they can be joined directly into the SQL IN list.
        List<String> idList = new ArrayList<String>(10);
        for (DynamicObject obj : bankList) {
            bankMap.put(obj.getString("union_number"), obj);
            idList.add(obj.getString("id"));
        }
        // 按每批800个id查询银行中文名称
        while (idList.iterator().hasNext()) {
            // With more than 800 ids left, the first 800 are queried, and clearing that subList
            // view removes them from idList itself. For example, 1900 ids run as 800, 800, then
            // 300 in the else branch. The loop ends when idList is empty, and it never runs if
            // there are no banks.
            if (idList.size() > 800) {

                List<String> integers = idList.subList(0, 800);
                String sql = "select FID as id, FNAME as name from t_bd_bebank_L b where b.FID in (" + String.join(",", integers) + ") and FLOCALEID = 'zh_CN' ";
                // The handler only fills nameMap and returns null, so the query result itself is
                // ignored.
                DB.query(DBRoute.basedata, sql, new ResultSetHandler<List<Map<String, String>>>() {
                    @Override
                    public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            nameMap.put(rs.getLong("id"), rs.getString("name"));
                        }
                        rs.close();
                        return null;
                    }
                });
                // Clearing the view shrinks idList, which is what moves the loop on to the next
                // batch.
                integers.clear();
            } else if (idList.size() <= 800) {
                String sql = "select FID as id, FNAME as name from t_bd_bebank_L b where  b.FID in (" + String.join(",", idList) + ") and FLOCALEID = 'zh_CN' ";
                DB.query(DBRoute.basedata, sql, new ResultSetHandler<List<Map<String, String>>>() {
                    @Override
                    public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            nameMap.put(rs.getLong("id"), rs.getString("name"));
                        }
                        rs.close();
                        return null;
                    }
                });
                // Emptying the list ends the while loop after this final batch.
                idList.clear();
            }
        }

        // Collects each distinct unmatched "province_city" pair, kept in sorted order.
        Set<String> failedBeBankSet = new TreeSet<String>();
        // A live key view of bankMap, used to tell whether a downloaded union number already
        // exists.
        Set<String> numberSet = bankMap.keySet();
        String typeName;
        DynamicObjectCollection bankCateList = QueryServiceHelper.query("bd_bankcgsetting", "id,type_code, name", new QFilter[0]);
        // Only the first row seen for each non-empty type code is recorded. Codes 313, 402 and 320
        // get fixed names, and any other code takes the row's own name.
        for (DynamicObject obj : bankCateList) {
            String type_code = obj.getString("type_code");
            if (!StringUtils.isEmpty(type_code) && typeCodeMap.get(type_code) == null) {
                if (StringUtils.equals(type_code, "313")) {
                    typeName = "商业银行";
                } else if (StringUtils.equals(type_code, "402")) {
                    typeName = "农村信用社";
                } else if (StringUtils.equals(type_code, "320")) {
                    typeName = "村镇银行";
                } else {
                    typeName = obj.getString("name");
                }
                typeCodeMap.put(type_code, typeName);
            }
        }

        // The China country record is attached to every bank that is saved.
        final DynamicObject countryObj = BusinessDataServiceHelper.loadSingle("bd_country", "id", new QFilter[]{CountryHelper.getChinaFilter()});
        // Only enabled level-2 divisions are loaded. Each one is keyed by getAdminKey on its
        // trimmed fullname. provinceMap records its parent so a matched city also yields its
        // province.
        final DynamicObject[] adminList = BusinessDataServiceHelper.load("bd_admindivision",
                "id,fullname,parent", new QFilter[]{new QFilter("level", "=", Integer.valueOf(2)), new QFilter("enable", "=", "1")});

        for (DynamicObject admin : adminList) {
            String adminFullName = admin.getString("fullname").trim();
            adminMap.put(this.getAdminKey(adminFullName), admin);
            provinceMap.put(admin.get("id"), admin.get("parent"));
        }

        Set<String> nameSet = new HashSet<String>();
        // One timestamp and one user id are shared by every row created or modified in this run.
        final Date currTime = new Date();
        final String userId = RequestContext.get().getUserId();
        StringBuilder exceptionMsg = new StringBuilder();
        long successNum = 0;

        try {
            CloseableHttpClient httpClient = HttpClients.createDefault();
            String url = "http://download.example/eb_cloud_cnaps/download?for=eb";

            // A non-blank public parameter bebankloadurl replaces the default URL. The empty
            // branch keeps the default.
            Object bebankLoadParameter = SystemParamServiceHelper.getPublicParameter("bebankloadurl");
            if (null == bebankLoadParameter || ((String) bebankLoadParameter).trim().equals("")) {
            } else {
                url = (String) bebankLoadParameter;
            }
            HttpGet httpUrl = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpUrl);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            // The response body is decoded as GBK.
            br = new BufferedReader(new InputStreamReader(is, "GBK"));
            String line;
            // This becomes true as soon as any line is read, even an unusable one. So only a
            // completely empty response produces the invalid-URL message.
            boolean existData = false;
            Object provinceObj;
            while ((line = br.readLine()) != null) {
                existData = true;
                // Lines with fewer than 7 tab-separated fields are skipped. Field 0 is the union
                // number, 1 the category name, 2 the province, 3 the city and 5 the bank name.
                String[] split = line.split("\t");
                if (split.length < 7) {
                    continue;
                }

                String unionNumber = split[0];
                String name = split[5];
                String bankCateName = split[1];
                // The header row is recognized by its quoted first field. nameSet.add lets only
                // the first line with a given name through, so later lines with the same name are
                // ignored even if their union numbers differ.
                if (!unionNumber.equals("\"联行号\"") && nameSet.add(name)) {

                    // getAdmin drops one suffix, so "云南省" becomes "云南" and "大理州" becomes "大理".
                    // Together these give the key "云南_大理".
                    String provinceStr = this.getAdmin(split[2]);
                    String municipality = this.getAdmin(split[3]);
                    Object cityObj = this.getCity(adminMap, provinceStr, municipality);
                    // When the direct key misses, a fixed table maps known unmatched names to a
                    // complete division key. Note that the Chongqing case is chosen by province
                    // alone, whatever the city is.
                    if (cityObj == null) {
                        String replacedCityName = null;
                        if ("重庆".equals(provinceStr)) {
                            replacedCityName = "重庆_重庆";
                        } else if ("延边".equals(municipality)) {
                            replacedCityName = "吉林_延边朝鲜族";
                        } else if ("思茅".equals(municipality)) {
                            replacedCityName = "云南_普洱";
                        } else if ("巢湖".equals(municipality)) {
                            replacedCityName = "安徽_合肥";
                        } else if ("鹰谭".equals(municipality)) {
                            replacedCityName = "江西_鹰潭";
                        } else if ("襄樊".equals(municipality)) {
                            replacedCityName = "湖北_襄阳";
                        } else if ("吉首".equals(municipality)) {
                            replacedCityName = "湖南_湘西";
                        } else if ("株州".equals(municipality)) {
                            replacedCityName = "湖南_株洲";
                        } else if ("临夏县".equals(municipality)) {
                            replacedCityName = "甘肃_临夏";
                        }else if ("樟木口岸镇".equals(municipality)) {
                            replacedCityName = "西藏_日喀则";
                        }else if ("克孜勒苏柯尔克孜自治".equals(municipality)) {
                            replacedCityName = "新疆_克孜勒苏柯克孜";
                        }else if ("海南藏族自治".equals(municipality)) {
                            replacedCityName = "青海_海南藏族";
                        }else if ("海西蒙古族藏族自治".equals(municipality)) {
                            replacedCityName = "青海_海西";
                        }else if ("伊犁哈萨克自治".equals(municipality)) {
                            replacedCityName = "新疆_伊犁";
                        }

                        if (replacedCityName != null) {
                            cityObj = this.getCity(adminMap, replacedCityName);
                        }
                    }
                    // As a last try, the trailing "自治" plus two more characters is cut. For
                    // example, "海北藏族自治州" is trimmed by getAdmin to "海北藏族自治" and then to "海北",
                    // which matches "青海_海北". The one named entry loses only its last two
                    // characters instead.
                    if (cityObj == null && municipality.endsWith("自治")) {
                        if (municipality.equals("克孜勒苏柯尔克孜自治")){
                            municipality = municipality.substring(0,municipality.length()-2);
                        }else {
                            municipality = municipality.substring(0, municipality.length() - 4);
                        }
                        cityObj = this.getCity(adminMap, provinceStr, municipality);
                    }
                    // Unmatched lines are recorded and produce no bank object.
                    if (cityObj == null) {
                        failedBeBankSet.add(provinceStr + SEPARATOR_LINE + municipality);
                    } else {
                        // The province comes from the parent of the matched city division, not
                        // from the downloaded text.
                        provinceObj = provinceMap.get(((DynamicObject) cityObj).getPkValue());
                        if (numberSet.contains(unionNumber)) {
                            // An existing bank is rewritten only when its city, its zh_CN name
                            // from nameMap, or its category name differs. Unchanged banks add
                            // nothing to rowList.
                            if (((cityObj != null) && !((DynamicObject) cityObj).getPkValue().equals(bankMap.get(unionNumber).get("city")))
                                    || !name.equals(nameMap.get(bankMap.get(unionNumber).getLong("id")))
                                    || !bankCateName.equals(bankMap.get(unionNumber).getString("bankcatename"))) {
                                // The full record is loaded by its existing id, so saving it
                                // updates that bank rather than creating a new one.
                                DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankMap.get(unionNumber).get("id"), ENTITY_BEBANK);
                                bank.set("country", countryObj);
                                bank.set("name", name);
                                bank.set("city", cityObj);
                                bank.set("province", provinceObj);
                                bank.set("bankcatename", bankCateName);
                                bank.set("modifytime", currTime);
                                bank.set("modifier", userId);
                                rowList.add(bank);
                            }
                        } else {
                            // A new union number is skipped when its name equals the Chinese name
                            // of any existing bank. This scans all nameMap values for each such
                            // line.
                            if (nameMap.values().contains(name)) {
                                continue;
                            } else {
                                // New banks start enabled with status "C". The id from
                                // DB.genLongId is also used as masterid.
                                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bd_bebank");
                                obj.set("number", unionNumber);
                                obj.set("union_number", unionNumber);
                                obj.set("name", name);
                                obj.set("country", countryObj);
                                obj.set("enable", Integer.valueOf(1));
                                obj.set("status", "C");
                                obj.set("city", cityObj);
                                obj.set("province", provinceObj);
                                obj.set("creator", userId);
                                obj.set("createtime", currTime);
                                obj.set("modifier", userId);
                                obj.set("modifytime", currTime);
                                long id = DB.genLongId(ENTITY_BEBANK);
                                obj.set("id", Long.valueOf(id));
                                obj.set("masterid", Long.valueOf(id));
                                obj.set("bankcatename", bankCateName);
                                rowList.add(obj);
                            }
                        }
                    }
                }
            }
            if (!existData) {
                exceptionMsg.append(ResManager.loadKDString("网址无效未能下载有效数据，请检查公共参数设置是否有误", "FinOrgDownloadTask_100", PROJECT_NAME));
            }

        } catch (Exception e) {
            logger.error(e);
            exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // The reader is closed before the raw stream. A close failure is only logged.
            try {
                if (null != br) {
                    br.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
        // Rows are saved from the end of the list in chunks of 50000. For example, 120000 rows
        // give [70000,120000), then [20000,70000), then [0,20000), and the loop stops once
        // startIndex reaches 0.
        if (!rowList.isEmpty()) {
            int endIndex = rowList.size();
            int startIndex;
            do {
                startIndex = Math.max(0, endIndex - 50000);
                // Each chunk runs in its own new transaction. A failure rolls back only that
                // chunk, records the error and stops the remaining chunks, while earlier chunks
                // stay saved.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        DynamicObject[] dataArr = rowList.subList(startIndex, endIndex).toArray(new DynamicObject[0]);
                        // endIndex is moved before saving, so the next pass continues below this
                        // chunk.
                        endIndex = startIndex;
                        Object[] savedObj = SaveServiceHelper.save(dataArr);
                        successNum += savedObj.length;
                    } catch (Exception e) {
                        tx.markRollback();
                        logger.error(e);
                        exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
                        break;
                    }
                }
            } while (startIndex != 0);
        }

        String message;
        // With no errors, the message reports either the number of saved rows or that data is
        // already current. With errors, it reports either the partial count or a failure. In every
        // case the message is only logged.
        if (exceptionMsg.length() == 0) {
            if (CollectionUtils.isNotEmpty(rowList)) {
                message = ResManager.loadKDString("成功导入", "FinOrgDownloadTask_101", PROJECT_NAME) + successNum + ResManager.loadKDString("条数据！", "FinOrgDownloadTask_102", PROJECT_NAME);
                logger.info(message);
            } else {
                message = ResManager.loadKDString("当前已是最新数据！", "FinOrgDownloadTask_103", PROJECT_NAME);
                logger.info(message);
            }
        } else {
            if (successNum > 0) {
                message = successNum + ResManager.loadKDString("条记录完成在线更新，其它未更新数据存在异常", "FinOrgDownloadTask_104", PROJECT_NAME);
            } else {
                message = ResManager.loadKDString("在线更新失败", "FinOrgDownloadTask_105", PROJECT_NAME);
            }
            logger.info(message);
        }
    }

    /**
     * Turns a division fullname split by "_" or "." into "province_city". Autonomous names are
     * shortened through the mappings, and suffixes are dropped from the city (市, 盟 or 地区) and from
     * the province (省 or 市). For example, "北京市_北京市" becomes "北京_北京". A name with no separator, or
     * with only one part, is returned unchanged.
     */
    private String getAdminKey(String adminFullName) {
        String[] adminArr;
        if (adminFullName.contains(SEPARATOR_LINE)) {
            adminArr = adminFullName.split(SEPARATOR_LINE);
        } else if (adminFullName.contains(".")) {
            adminArr = adminFullName.split(SEPARATOR_DOT);
        } else {
            return adminFullName;
        }
        if (adminArr.length < 2) {
            return adminFullName;
        } else {
            String province = adminArr[0];
            String city = adminArr[1];
            String replacedProvince = provinceMapping.get(province);
            String replacedCity = cityMapping.get(city);
            if (replacedProvince != null) {
                province = replacedProvince;
            }
            if (replacedCity != null) {
                city = replacedCity;
            }

            if (city.endsWith("市") || city.endsWith("盟")) {
                city = city.substring(0, city.length() - 1);
            }
            if (city.endsWith("地区")) {
                city = city.substring(0, city.length() - 2);
            }

            if (province.endsWith("省") || province.endsWith("市")) {
                province = province.substring(0, province.length() - 1);
            }

            return province + SEPARATOR_LINE + city;
        }
    }

    /**
     * Builds the same underscore-joined key that getAdminKey produced for the divisions.
     */
    private Object getCity(Map<String, Object> adminMap, String provinceStr, String municipality) {
        return adminMap.get(provinceStr + SEPARATOR_LINE + municipality);
    }

    /**
     * Used for fallback names that are already complete "province_city" keys.
     */
    private Object getCity(Map<String, Object> adminMap, String fullNameStr) {
        return adminMap.get(fullNameStr);
    }

    /**
     * Removes at most one suffix: a trailing 省, 市, 州 or 盟, or otherwise a trailing 地区. So "阿里地区"
     * becomes "阿里", and an empty string is returned as is.
     */
    private String getAdmin(String arg) {
        if (arg.isEmpty()) {
            return arg;
        }
        String lastStr = arg.substring(arg.length() - 1);
        if (lastStr.equals("省") || lastStr.equals("市") || lastStr.equals("州") || lastStr.equals("盟")) {
            arg = arg.substring(0, arg.length() - 1);
        } else {
            if (arg.endsWith("地区")) {
                arg = arg.substring(0, arg.length() - 2);
            }
        }
        return arg;
    }
}
