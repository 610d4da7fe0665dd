/*
 * Collects blacklisted cloud, app and form identifiers from two sources: the run-mode settings
 * from RunModeServiceHelper and the lists held by ProductSettingService. It merges them either
 * into comma-separated strings ready for SQL or into extra QFilter conditions. The three string
 * builders share one pattern: the run-mode string is appended as is, then a comma, then each
 * product-setting entry in single quotes with a trailing comma, after which stray commas are
 * trimmed. The two filter builders let RunModeServiceHelper adjust the incoming QFilter array
 * first, then append one "not in" filter built by wrapNotInFilterBy through addFilterToFilters.
 */
package kd.bos.coderule.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

public class StandradSettingUtil {
	
	/**
	 * Used only to log failures that the two private filter helpers catch and swallow.
	 */
	private static Log logger = LogFactory.getLog(StandradSettingUtil.class);
	
	/**
     * 获取云黑名单 id
     * @return 云的黑名单id字符串
     */
    public static String getBlackListIdsAtCloud() {
        String cloudListFormBlack = RunModeServiceHelper.getCloudIdsFromBlackList();
        StringBuilder strb = new StringBuilder();
        if (StringUtils.isNotEmpty(cloudListFormBlack)) {
            strb.append(cloudListFormBlack);
        }
        // The separator is added even when the run-mode part is empty; the two trims below remove
        // whichever comma ends up unused.
        strb.append(',');
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> cloudListFormHiddens = service.getCloudIdBlackList();
        for (String cloudListFormHidden : cloudListFormHiddens) {
            strb.append('\'').append(cloudListFormHidden).append('\'').append(',');
        }
        // Drops the last character, which is either the trailing comma of the last quoted id or,
        // with an empty product list, the separator itself.
        strb.deleteCharAt(strb.length() - 1);
        // Example: an empty run-mode string and ids a, b give ",'a','b',", then ",'a','b'", and
        // here "'a','b'"; with both sources empty the buffer is already empty and the length check
        // skips this step.
        if (!StringUtils.isNotEmpty(cloudListFormBlack) && strb.length() > 0) {
            strb.deleteCharAt(0);
        }
        return strb.toString();
    }

    /**
     * 获取业务应用黑名单 id
     * @return 业务应用黑名单字符串
     */
    public static String getBlackListIdsAtApp() {
        String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
        StringBuilder strb = new StringBuilder();
        if (StringUtils.isNotEmpty(appBlacklist)) {
            strb.append(appBlacklist);
        }
        // Same merge as getBlackListIdsAtCloud, applied to app ids;
        // TreeListQueryUtil.getFilterByCloud splices the result into a not in clause, so an empty
        // result has to stay empty rather than ",".
        strb.append(',');
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> appListFormHiddens = service.getAppIdBlackList();
        for (String appListFormHidden : appListFormHiddens) {
            strb.append('\'').append(appListFormHidden).append('\'').append(',');
        }
        strb.deleteCharAt(strb.length() - 1);
        if (!StringUtils.isNotEmpty(appBlacklist) && strb.length() > 0) {
            strb.deleteCharAt(0);
        }
        return strb.toString();
    }
    /**
     * 拼置黑名单
     * @param appId     业务应用 id
     * @return 单据的黑名单编码字符串
     */
    public static String getBlackListNumbersAtEntity(String appId) {
        // The run-mode lookup is keyed by the app number resolved from the cache, while the
        // product-setting lookup below takes the app id directly.
        String appNumber = AppMetadataCache.getAppNumberById(appId);
        String entityNumBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
        StringBuilder strb = new StringBuilder();
        if (StringUtils.isNotEmpty(entityNumBlacklist)) {
            strb.append(entityNumBlacklist);
        }
        strb.append(',');
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> fnumbers = service.getFormBlackListByAppId(appId);
        for (String number : fnumbers) {
            strb.append('\'').append(number).append('\'').append(',');
        }
        strb.deleteCharAt(strb.length() - 1);
        if (!StringUtils.isNotEmpty(entityNumBlacklist) && strb.length() > 0) {
            strb.deleteCharAt(0);
        }
        return strb.toString();
    }

    /**
     * 获取业务应用的黑名单过滤条件
     * @param qFilters
     * @return
     */
    public static QFilter[] getBlackListQFilterAtApp(QFilter[] qFilters) {
        String filterKey = "id";
        // The run-mode filters on the id field are applied first, and the returned array is the
        // one the product-setting filter is appended to.
        qFilters = RunModeServiceHelper.getAppIdBlacklistFilters(qFilters, filterKey);
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> appListFormHiddens = service.getAppIdBlackList();
        // Null when the product-setting list is empty, in which case addFilterToFilters returns
        // the array unchanged.
        QFilter qFilter = wrapNotInFilterBy(appListFormHiddens, filterKey);
        return addFilterToFilters(qFilters, qFilter);
    }
    
    /**
     *
     * @param filters 原过滤条件
     * @param qf      需要增加的过滤条件
     * @return 返回过滤条件
     */
    private static QFilter[] addFilterToFilters(QFilter[] filters, QFilter qf) {
        // The result has qf as its last element; a null array yields a one-element array, and on
        // any exception the error is logged and the array is returned as it stood.
        try {
            if (qf == null) {
                return filters;
            }
            if (filters == null) {
                filters = new QFilter[] { qf };
            } else {
                List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
                filterList.add(qf);
                filters = filterList.toArray(new QFilter[filterList.size()]);
            }
        } catch (Exception e) {
            logger.error("添加运行模式黑名单到QFilter[]有误！", e);
        }
        return filters;
    }
    /**
     *
     * @param ids       黑名单id 集合
     * @param filsterKey    过滤字段名
     * @return  返回QFilter，如果id为根据的id , 字段名为id
     */
    private static QFilter wrapNotInFilterBy(List<String> ids, String filsterKey) {
        try {
            // A filter is built only when both the key and the id list are non-empty; any other
            // case, or an exception from QFilter, yields null so that nothing is appended.
            return (!kd.bos.dataentity.utils.StringUtils.isEmpty(filsterKey) && null != ids && !ids.isEmpty())
                    ? new QFilter(filsterKey, "not in", ids) : null;
        } catch (Exception e) {
            logger.error("根据" + filsterKey + "封装运行模式黑名单到QFilter[]有误！", e);
        }
        return null;
    }
    /**
     * 业务单据 黑名单 过滤条件拼装
     * <br> 业务单据名字段名 form
     * @param qFilters  业务单据过滤条件
     * @param appId         应用id
     * @return  拼装的业务单据黑名单过滤条件。
     */
    public static QFilter[] getBlackListQFilterAtEntity(QFilter[] qFilters,String appId) {
        String filterKey = "form";
        // Same flow as getBlackListQFilterAtApp, but keyed on the form field and using the form
        // ids that the product settings blacklist for this app.
        qFilters = RunModeServiceHelper.getEntityIdBlacklistFilters(qFilters, filterKey);
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> ids = service.getFormIdBlackListByAppId(appId);
        QFilter qFilter = wrapNotInFilterBy(ids, filterKey);
        return addFilterToFilters(qFilters, qFilter);
    }
}
