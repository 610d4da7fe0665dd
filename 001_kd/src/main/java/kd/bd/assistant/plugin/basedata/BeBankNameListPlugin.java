/*
 * Refreshes the bank branch table bd_bebank from a tab-separated file downloaded over HTTP, after
 * the user confirms following a successful update operation. afterDoOperation shows the
 * confirmation, and confirmCallBack takes a DLock on LOCK_KEY before running download
 * synchronously, so a second refresh is refused while one holds the lock. download loads existing
 * banks, their zh_CN names and the level-2 administrative divisions into maps. It then reads the
 * file row by row, resolves each row's province and city through getAdminKey, getAdmin and the
 * static provinceMapping and cityMapping tables, and collects new or changed bank objects. These
 * are saved in batches, each in its own transaction, and the outcome is shown in the view, while
 * rows whose region cannot be resolved are only logged.
 */
package kd.bd.assistant.plugin.basedata;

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
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 行名行号列表插件
 *
 */
public class BeBankNameListPlugin extends AbstractListPlugin {

    /**
     * Receives download and save exceptions, close failures, unmapped autonomous prefecture or
     * county names from getAdmin, and the final set of unresolved province/city pairs.
     */
    private static final Log logger = LogFactory.getLog(BeBankNameListPlugin.class);

    /**
     * 行名行号更新回调
     */
    private final static String DATA_IMPORT_CALLBACK = "dataImportCallBack";

    /**
     * 点分割
     */
    private final static String SEPARATOR_DOT = "\\.";

    /**
     * 下划线分割
     */
    private final static String SEPARATOR_LINE = "_";

    /**
     * 更新锁
     */
    private static final String LOCK_KEY = "BeBankNameListPlugin.update";

    /**
     * 插件所在项目名称
     */
    private final static String PROJECT_NAME = "bos-bd-formplugin";

    /**
     * 行号表名称
     */
    private static final String ENTITY_BEBANK = "bd_bebank";

    /**
     * HTTP connect timeout in milliseconds (5 seconds) for the download request.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * HTTP socket read timeout in milliseconds (180 seconds), so a slow or stalled transfer of a
     * large file fails after three minutes without data.
     */
    private static final int SOCKET_TIMEOUT = 180000;

    /**
     * 调用父类的afterDoOperation方法，并确认行号下载操作
     *
     * @param afterDoOperationEventArgs 操作参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The confirmation is shown only after an "update" operation reports success; other
        // operations and failed updates pass through unchanged.
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        if (StringUtils.equals(opKey, "update") && result.isSuccess()) {
            this.getView().showConfirm(ResManager.loadKDString("在线更新数据量过大, 会耗费过长时间, 是否继续?", "BeBankNameListPlugin_47", PROJECT_NAME, new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DATA_IMPORT_CALLBACK, this));
        }
    }

    /**
     * 回调
     * @param messageBoxClosedEvent 消息参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the answer to the dialog opened with DATA_IMPORT_CALLBACK, and only a Yes result,
        // starts the download.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (callBackId.equals(DATA_IMPORT_CALLBACK) && result.equals(MessageBoxResult.Yes)) {
            // try-with-resources releases the lock when download returns or throws, so a failed
            // refresh does not block later ones.
            try (final DLock lock = DLock.create(LOCK_KEY)) {
                // tryLock does not wait: if another refresh holds the lock, the user gets an error
                // notification instead of a queued second download.
                boolean isLock = lock.tryLock();
                if (!isLock) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前正在进行行名行号更新, 请稍后再试", "BeBankNameListPlugin_45", PROJECT_NAME, new Object[0]));
                } else {
                    download();
                }
            }
        }
    }

    /**
     * 获取所有行名行号数据,并对新增数据保存到行号表
     */
    private void download() {
        InputStream is = null;
        BufferedReader br = null;
        // 存放所有新增和需要更新的行名行号数据
        List<DynamicObject> rowList = new ArrayList<>(10);
        // adminMap maps normalized "province_city" keys to level-2 divisions, provinceMap maps
        // each division id to its parent, and typeCodeMap maps bank category type codes to display
        // names.
        Map<String, Object> adminMap = new HashMap<>(10);
        Map<Object, Object> provinceMap = new HashMap<>(10);
        Map<Object, Object> typeCodeMap = new HashMap<>(10);
        // bankMap keys existing banks by union_number, so if two rows share a number the later one
        // wins; idList feeds the name lookup below.
        DynamicObjectCollection bankList =
                QueryServiceHelper.query("bd_bebank", "id, union_number, city, bankcatename", new QFilter[0]);
        Map<String, DynamicObject> bankMap = new HashMap<>(10);
        // nameMap holds each existing bank's zh_CN name keyed by the Long id, matching the
        // getLong("id") lookups made during the comparison step.
        Map<Object, String> nameMap = new HashMap<>(10);
        List<String> idList = new ArrayList<>(10);
        for (DynamicObject obj : bankList) {
            bankMap.put(obj.getString("union_number"), obj);
            idList.add(obj.getString("id"));
        }
        // Names are read in chunks so the IN list stays at 800 ids or fewer; for example 2000 ids
        // are queried as 800, 800 and then 400. With no existing banks the loop never runs.
        while (idList.iterator().hasNext()) {
            // 分批查询名称，每批最多800个id
            if (idList.size() > 800) {
                // subList is a view of idList, so clearing it after the query removes those 800
                // ids from idList and moves the loop on to the next chunk.
                List<String> integers = idList.subList(0, 800);
                String sql = "select FID as id, FNAME as name from t_bd_bebank_L b where b.FID in (" +
                        String.join(",", integers) + ") and FLOCALEID = 'zh_CN' ";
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
                integers.clear();
                continue;
            }
            // The last chunk of 800 or fewer ids empties idList, which ends the loop.
            if (idList.size() <= 800) {
                String sql = "select FID as id, FNAME as name from t_bd_bebank_L b where  b.FID in (" +
                        String.join(",", idList) + ") and FLOCALEID = 'zh_CN' ";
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
                idList.clear();
            }

        }
        // 使用TreeSet保证不存在重复 又能保证顺序
        Set<String> failedBeBankSet = new TreeSet<>();
        // 行号表包含的所有编号
        Set<String> numberSet = bankMap.keySet();
        // 银行种类缓存
        DynamicObjectCollection bankCateList =
                QueryServiceHelper.query("bd_bankcgsetting", "id,type_code, name", new QFilter[0]);
        // The first row for each non-empty type_code wins; three codes get fixed Chinese names and
        // the rest take the category's own name.
        for (DynamicObject obj : bankCateList) {
            String typeCode = obj.getString("type_code");
            if (StringUtils.isEmpty(typeCode) || typeCodeMap.get(typeCode) != null) {
                continue;
            }
            String typeName;
            if (StringUtils.equals(typeCode, "313")) {
                typeName = "商业银行";
            } else if (StringUtils.equals(typeCode, "402")) {
                typeName = "农村信用社";
            } else if (StringUtils.equals(typeCode, "320")) {
                typeName = "村镇银行";
            } else {
                typeName = obj.getString("name");
            }
            typeCodeMap.put(typeCode, typeName);
        }
        // The single country object matched by CountryHelper.getChinaFilter is set on every new or
        // updated bank.
        DynamicObject countryObj = BusinessDataServiceHelper.loadSingle("bd_country", "id", new QFilter[] {CountryHelper.getChinaFilter()});
        DynamicObject[] adminList = BusinessDataServiceHelper.load("bd_admindivision", "id,fullname,parent", new QFilter[] {
                new QFilter("level", "=", 2),
                new QFilter("enable", "=", "1")
        });
        // Division full names are normalized by getAdminKey so they can match keys built the same
        // way from file columns; if two divisions produce the same key, the later one overwrites
        // the earlier.
        for (DynamicObject admin : adminList) {
            String adminFullName = admin.getString("fullname").trim();
            adminMap.put(getAdminKey(adminFullName), admin);
            provinceMap.put(admin.get("id"), admin.get("parent"));
        }
        // 根据行名过滤重复的数据
        Set<String> nameSet = new HashSet<>();
        // One timestamp and user id are shared by every row created or modified in this run.
        Date currTime = new Date();
        String userId = RequestContext.get().getUserId();
        final String delimiter = "\t";
        StringBuilder exceptionMsg = new StringBuilder();
        long successNum = 0L;
        try {
            CloseableHttpClient httpClient = HttpClients.createDefault();
            String url = "";
            // A non-blank bebankloadurl parameter takes priority; otherwise bebankloadurl_public
            // is used if it is set.
            Object bebankLoadParameter = SystemParamServiceHelper.getPublicParameter("bebankloadurl");
            Object bebankLoadParameterPublic = SystemParamServiceHelper.getPublicParameter("bebankloadurl_public");
            if (null != bebankLoadParameter && !((String) bebankLoadParameter).trim().equals("")) {
                url = (String) bebankLoadParameter;
            }else if(null != bebankLoadParameterPublic){
                url = (String) bebankLoadParameterPublic;
            }

            HttpGet httpUrl = new HttpGet(url);
            httpUrl.setConfig(RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build());
            HttpResponse response = httpClient.execute(httpUrl);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            // The response body is decoded as GBK and read line by line, so the whole file is
            // never held in memory at once.
            br = new BufferedReader(new InputStreamReader(is, "GBK"));
            // 逐行处理下载的数据
            String line;
            // Set as soon as any line arrives, even one that is skipped later; it stays false only
            // for an empty response.
            boolean existData = false;
            while ((line = br.readLine()) != null) {
                existData = true;
                String[] split = line.split(delimiter);
                // Columns used are 0 union number, 1 bank category name, 2 province, 3 city and 5
                // bank name; rows with fewer than 7 columns are ignored.
                if(split.length < 7){
                    continue;
                }
                String unionNumber = split[0];
                String name = split[5];
                String bankCateName = split[1];
                // Skips the header row, identified by its quoted label in the first column, and
                // any repeated bank name.
                if (unionNumber.equals("\"联行号\"") || !nameSet.add(name)) {
                    continue;
                }
                String provinceStr = split[2].trim();
                String municipality = split[3].trim();
                // First try: the file's province and city are joined and normalized exactly as
                // division full names were.
                Object cityObj = getCity(adminMap, getAdminKey(provinceStr + SEPARATOR_LINE + municipality));
                if (cityObj == null) {
                    // Second try: suffixes are stripped and a fixed table rewrites municipalities
                    // and renamed or merged cities into a key that exists in adminMap.
                    provinceStr = getAdmin(provinceStr);
                    municipality = getAdmin(municipality);
                    String replacedCityName = null;
                    if ("重庆".equals(provinceStr)) {
                        replacedCityName = "重庆" + SEPARATOR_LINE + "重庆";
                    } else if ("北京".equals(provinceStr)) {
                        replacedCityName = "北京" + SEPARATOR_LINE + "北京";
                    } else if ("天津".equals(provinceStr)) {
                        replacedCityName = "天津" + SEPARATOR_LINE + "天津";
                    } else if ("上海".equals(provinceStr)) {
                        replacedCityName = "上海" + SEPARATOR_LINE + "上海";
                    } else if ("延边".equals(municipality)) {
                        replacedCityName = "吉林" + SEPARATOR_LINE + "延边朝鲜族";
                    } else if ("思茅".equals(municipality)) {
                        replacedCityName = "云南" + SEPARATOR_LINE + "普洱";
                    } else if ("巢湖".equals(municipality)) {
                        replacedCityName = "安徽" + SEPARATOR_LINE + "合肥";
                    } else if ("鹰谭".equals(municipality)) {
                        replacedCityName = "江西" + SEPARATOR_LINE + "鹰潭";
                    } else if ("襄樊".equals(municipality)) {
                        replacedCityName = "湖北" + SEPARATOR_LINE + "襄阳";
                    } else if ("吉首".equals(municipality)) {
                        replacedCityName = "湖南" + SEPARATOR_LINE + "湘西";
                    } else if ("株州".equals(municipality)){
                        replacedCityName = "湖南" + SEPARATOR_LINE + "株洲";
                    } else if ("图木舒克".equals(municipality)){
                        replacedCityName = "新疆" + SEPARATOR_LINE + "图木舒";
                    } else if ("莱芜".equals(municipality)){
                        replacedCityName = "山东" + SEPARATOR_LINE + "济南";
                    }
                    if (replacedCityName != null) {
                        cityObj = getCity(adminMap, replacedCityName);
                    }
                }
                // Third try for autonomous prefectures, which getAdmin leaves untouched: the last
                // five characters are cut, e.g. "甘南藏族自治州" becomes "甘南" and the key "甘肃_甘南" is
                // looked up.
                if (cityObj == null && municipality.endsWith("自治州")) {
                    municipality = municipality.substring(0, municipality.length() - 5);
                    cityObj = getCity(adminMap, provinceStr, municipality);
                }
                // Rows whose region still cannot be resolved are dropped; their province_city pair
                // is kept for one log entry at the end.
                if (cityObj == null) {
                    failedBeBankSet.add(provinceStr + SEPARATOR_LINE + municipality);
                    continue;
                }
                // The province is the parent of the resolved city division, taken from
                // provinceMap.
                Object provinceObj = provinceMap.get(((DynamicObject) cityObj).getPkValue());
                // For a known union number, the row is skipped when city, zh_CN name and bank
                // category all match the stored bank; otherwise the full bank is loaded and those
                // fields are overwritten.
                if (numberSet.contains(unionNumber)) {
                    if ((cityObj == null || ((DynamicObject) cityObj).getPkValue().equals(bankMap.get(unionNumber).get("city")))
                            && name.equals(nameMap.get(bankMap.get(unionNumber).getLong("id")))
                            && bankCateName.equals(bankMap.get(unionNumber).getString("bankcatename"))) {
                        // 代表数据存在 不需要进行更新
                        continue;
                    }
                    DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankMap.get(unionNumber).get("id"), ENTITY_BEBANK);
                    bank.set("country", countryObj);
                    bank.set("name", name);
                    bank.set("city", cityObj);
                    bank.set("province", provinceObj);
                    bank.set("bankcatename", bankCateName);
                    // 更新时间、修改人
                    bank.set("modifytime", currTime);
                    bank.set("modifier", userId);
                    rowList.add(bank);
                    continue;
                }
                // A new union number whose name already belongs to an existing bank is not
                // inserted.
                if (nameMap.values().contains(name)) {
                    continue;
                }
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_BEBANK);
                obj.set("number", unionNumber);
                obj.set("union_number", unionNumber);
                obj.set("name", name);
                obj.set("country", countryObj);
                obj.set("enable", 1);
                obj.set("status", "C");
                obj.set("city", cityObj);
                obj.set("province", provinceObj);
                // 创建人、创建时间只赋一次
                obj.set("creator", userId);
                obj.set("createtime", currTime);
                // 修改人、修改时间
                obj.set("modifier", userId);
                obj.set("modifytime", currTime);
                // A fresh id from DB.genLongId serves as both id and masterid of the new bank,
                // which is created enabled with status "C".
                long id = DB.genLongId(ENTITY_BEBANK);
                obj.set("id", id);
                obj.set("masterid", id);
                obj.set("bankcatename", bankCateName);
                rowList.add(obj);
            }
            // An empty response counts as an error, so the user is told to check the URL
            // parameters instead of seeing "already up to date".
            if (!existData) {
                exceptionMsg.append(ResManager.loadKDString("网址无效未能下载有效数据，请检查公共参数设置是否有误", "BeBankNameListPlugin_46", PROJECT_NAME, new Object[0]));
            }
        } catch (Exception e) {
            logger.error(e);
            exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // Closes the reader and then the underlying stream; a close failure is only logged.
            try {
                if (null != br) br.close();
                if (null != is) is.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }

        // 数据分批保存，每次保存50000条
        if (!rowList.isEmpty()) {
            // Batches are taken from the end of rowList backwards, each of up to 50000 rows in a
            // new transaction; for example 120000 rows are saved as [70000,120000), [20000,70000)
            // and then [0,20000).
            int endIndex = rowList.size();
            while (true) {
                int startIndex = Math.max(0, endIndex - 50000);
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        DynamicObject[] dataArr = rowList.subList(startIndex, endIndex).toArray(new DynamicObject[] {});
                        endIndex = startIndex;
                        Object[] successObj = SaveServiceHelper.save(dataArr);
                        successNum += successObj.length;
                    } catch (Exception e) {
                        // A failed batch is rolled back and saving stops, while batches committed
                        // earlier stay saved and are counted in successNum.
                        tx.markRollback();
                        logger.error(e);
                        exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
                        break;
                    }
                }
                // The batch that starts at index 0 is the last one.
                if (startIndex == 0) {
                    break;
                }
            }
        }

        // Without errors, the message is the number of saved rows, or "already up to date" when
        // nothing was new or changed; with errors, it reports the partial count or a plain
        // failure, plus the collected error text.
        if (exceptionMsg.length() == 0) {
            String message;
            if (CollectionUtils.isNotEmpty(rowList)) {
                message = ResManager.loadKDString("成功导入", "BeBankNameListPlugin_34", PROJECT_NAME, new Object[0]) + successNum + ResManager.loadKDString("条数据！", "BeBankNameListPlugin_35", PROJECT_NAME, new Object[0]);
                this.getView().showSuccessNotification(message, 3000);
                this.getView().updateView();
            } else {
                message = ResManager.loadKDString("当前已是最新数据。", "BeBankNameListPlugin_36", PROJECT_NAME, new Object[0]);
                this.getView().showSuccessNotification(message, 3000);
            }
        } else {
            String message;
            if (successNum > 0L) {
                message = successNum + ResManager.loadKDString("条记录完成在线更新，其它未更新数据存在异常", "BeBankNameListPlugin_42", PROJECT_NAME, new Object[0]);
            } else {
                message = ResManager.loadKDString("在线更新失败", "BeBankNameListPlugin_44", PROJECT_NAME, new Object[0]);
            }
            this.getView().showMessage(message, exceptionMsg.toString(), MessageTypes.Default);
        }
        // Unresolved regions are logged once as a sorted, duplicate-free list rather than once per
        // row.
        if (failedBeBankSet != null && failedBeBankSet.size() > 0) {
            logger.info(failedBeBankSet.toString());
        }
    }

    /**
     * 行政区划名称与联行号导入文件数据的对应关系，对文件数据不对应的需要维护
     */
    private final static Map<String, String> provinceMapping = new HashMap<>();
    /**
     * Full names of provinces and cities are mapped to the short forms used in the keys; several
     * different districts map to the same name, so they resolve to one city key.
     */
    private final static Map<String, String> cityMapping = new HashMap<>();

    // 初始化
    static {
        provinceMapping.put("内蒙古自治区", "内蒙古");
        provinceMapping.put("宁夏回族自治区", "宁夏");
        provinceMapping.put("广西壮族自治区", "广西");
        provinceMapping.put("新疆维吾尔自治区", "新疆");
        provinceMapping.put("西藏自治区", "西藏");

        cityMapping.put("大理白族自治州", "大理");
        cityMapping.put("德宏傣族景颇族自治州", "德宏");
        cityMapping.put("怒江傈僳族自治州", "怒江");
        cityMapping.put("文山壮族苗族自治州", "文山");
        cityMapping.put("楚雄彝族自治州", "楚雄");
        cityMapping.put("红河哈尼族彝族自治州", "红河");
        cityMapping.put("西双版纳傣族自治州", "西双版纳");
        cityMapping.put("迪庆藏族自治州", "迪庆");
        cityMapping.put("延边朝鲜族自治州", "延边朝鲜族");
        cityMapping.put("凉山彝族自治州", "凉山");
        cityMapping.put("甘孜藏族自治州", "甘孜");
        cityMapping.put("阿坝藏族羌族自治州", "阿坝");
        cityMapping.put("恩施土家族苗族自治州", "恩施");
        cityMapping.put("临夏回族自治州", "临夏");
        cityMapping.put("甘南藏族自治州", "甘南");
        cityMapping.put("黔东南苗族侗族自治州", "黔东南");
        cityMapping.put("黔南布依族苗族自治州", "黔南");
        cityMapping.put("黔西南布依族苗族自治州", "黔西南");
        cityMapping.put("伊犁哈萨克自治州", "伊犁");
        cityMapping.put("博尔塔拉蒙古自治州", "博尔塔拉");
        cityMapping.put("巴音郭楞蒙古自治州", "巴音郭楞");
        cityMapping.put("昌吉回族自治州", "昌吉");
        cityMapping.put("果洛藏族自治州", "果洛");
        cityMapping.put("海北藏族自治州", "海北");
        cityMapping.put("海西蒙古族藏族自治州", "海西");
        cityMapping.put("玉树藏族自治州", "玉树");
        cityMapping.put("黄南藏族自治州", "黄南");
        cityMapping.put("海南藏族自治州", "海南藏族");
        cityMapping.put("克孜勒苏柯尔克孜自治州", "克孜勒苏柯尔克孜");
        cityMapping.put("湘西土家族苗族自治州", "湘西");
        cityMapping.put("樟木口岸镇", "日喀则");
        cityMapping.put("临夏县", "临夏");
        cityMapping.put("蓟州区", "蓟县");
        cityMapping.put("图木舒克市", "图木舒");

        // 特殊处理塘沽 塘沽区（滨海新区）->滨海新区
        cityMapping.put("塘沽区（滨海新区）", "滨海新区");
        cityMapping.put("汉沽区（滨海新区）", "滨海新区");
        cityMapping.put("大港区（滨海新区）", "滨海新区");

        cityMapping.put("白沙黎族自治县", "白沙");
        cityMapping.put("保亭黎族苗族自治县", "保亭");
        cityMapping.put("昌江黎族自治县", "昌江");
        cityMapping.put("乐东黎族自治县", "乐东");
        cityMapping.put("陵水黎族自治县", "陵水");
        cityMapping.put("彭水苗族土家族自治县", "彭水");
        cityMapping.put("琼中黎族苗族自治县", "琼中");
        cityMapping.put("石柱土家族自治县", "石柱");
        cityMapping.put("秀山土家族苗族自治县", "秀山");
        cityMapping.put("酉阳土家族苗族自治县", "酉阳");
    }

    /**
     * 修改地址，去除地区、省、市、盟标识
     *
     * @param adminName 行号文件导入的管理机构，可能出现省，市，地区，名称不一致的情况
     * @return 将管理机构修改为标准的修改后格式
     */
    private String getAdmin(String adminName) {
        // For example "湖南省" becomes "湖南" and "抚州市" becomes "抚州". Names of two characters or fewer
        // ending in 州 or 县 are kept whole, and autonomous prefectures and counties are only
        // logged, so they keep their full name.
        if (adminName.endsWith("地区")) {
            adminName = adminName.substring(0, adminName.length() - 2);
        } else if (adminName.endsWith("省") || adminName.endsWith("市") || adminName.endsWith("盟")) {
            adminName = adminName.substring(0, adminName.length() - 1);
        } else if (adminName.length() > 2) {
            if (adminName.endsWith("州")) {
                if (adminName.endsWith("自治州")) {
                    logger.info("存在未映射简称的自治州，名称为：" + adminName + "，如要关联请全文匹配");
                } else {
                    adminName = adminName.substring(0, adminName.length() - 1);
                }
            } else if (adminName.endsWith("县")) {
                if (adminName.endsWith("自治县")) {
                    logger.info("存在未映射简称的自治县，名称为：" + adminName + "，如要关联请全文匹配");
                } else {
                    adminName = adminName.substring(0, adminName.length() - 1);
                }
            }
        }
        return adminName;
    }

    /**
     * 将行政区划全称转换为 省_市 形式的匹配键
     *
     * @param adminFullName 行政区划全称
     * @return 用于匹配城市的键
     */
    private String getAdminKey(String adminFullName) {
        String[] adminArr;
        // An underscore separator is checked before a dot; a name with neither is returned as is,
        // without suffix stripping.
        if (adminFullName.contains(SEPARATOR_LINE)) {
            adminArr = adminFullName.split(SEPARATOR_LINE);
        } else if (adminFullName.contains(".")) {
            adminArr = adminFullName.split(SEPARATOR_DOT);
        } else {
            return adminFullName;
        }
        // Only the first two parts are used, so a third level after a second separator is ignored.
        if (adminArr.length < 2) {
            return adminFullName;
        }
        String province = adminArr[0];
        String city = adminArr[1];
        // Table mapping runs before suffix stripping; for example "内蒙古自治区.呼和浩特市" gives province
        // "内蒙古" and city "呼和浩特市", and after getAdmin the key is "内蒙古_呼和浩特".
        String replacedProvince = provinceMapping.get(province);
        String replacedCity = cityMapping.get(city);
        if (replacedProvince != null) {
            province = replacedProvince;
        }
        if (replacedCity != null) {
            city = replacedCity;
        }
        // 进一步处理 确保省 市 后缀正确
        city = getAdmin(city);
        province = getAdmin(province);

        return province + SEPARATOR_LINE + city;
    }


    /**
     * Builds the key from province and city without getAdminKey normalization, so both parts must
     * already be in their short form.
     */
    private Object getCity(Map<String, Object> adminMap, String provinceStr, String municipality) {
        return getCity(adminMap, provinceStr + SEPARATOR_LINE + municipality);
    }

    /**
     * Returns the division matched by the key, or null when there is none, which the caller uses
     * to try the next matching step.
     */
    private Object getCity(Map<String, Object> adminMap, String fullNameStr) {
        return adminMap.get(fullNameStr);
    }

}
