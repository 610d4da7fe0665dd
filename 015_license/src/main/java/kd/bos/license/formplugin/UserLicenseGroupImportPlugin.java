/*
 * Checks and filters spreadsheet rows imported into user-license-group records. beforeImportData
 * rejects a row when the importer does not manage the named user or the group lacks license count,
 * unless the import type is "override". importData returns a one-element list holding "-1" in
 * place of ids to skip a row. afterImportData treats that value as "nothing imported" and
 * otherwise runs a license update for the imported record's user.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserLicenseGroupImportPlugin extends AbstractOperationServicePlugIn implements IImportPlugin{
    private static Log logger = LogFactory.getLog(UserLicenseGroupImportPlugin.class);
    public static final String LIC_USERLICENSEGROUP = "lic_userlicensegroup";
    public static final String LIC_GROUP = "lic_group";
    public static final String NUMBER = "number";
    
    /**
     * 
    * 描述：每条记录导入前的校验，如果校验未通过，则该条数据不会被导入
    * @param data 记录行（key是字段编码，value是字段的值，其中基础资料、基础资料F7、附件、分录字段的值是一个Map。）
    * @param option 插件可用参数
    * @param importlogs 插件写入该条数据的日志
    * @return 是否校验通过
    */
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        // The "override" import type skips all checks here and goes straight to the default
        // validation.
        String importType = (String)option.get("importtype");
        if (importType.equals("override")) {
            return IImportPlugin.super.beforeImportData(data, option, importlogs);
        }
        Map<String, Object> user = (Map<String, Object>)data.get("user");
        Map<String, Object> group = (Map<String, Object>)data.get("group");
        // Rows without both a user and a group number are left to the default validation and are
        // not checked here.
        if (!valuesNotNull(user) || !valuesNotNull(group)) {
            return IImportPlugin.super.beforeImportData(data, option, importlogs);
        }
        Map<String, String> map = new HashMap<>();
        map.put("number", group.get("number").toString());
        Object userNum = user.get("number");
        if (StringUtils.isNotBlank(userNum)) {
            // Every user matching the number must be among the users the importer is in charge of;
            // the first one that is not writes a log entry and rejects the row.
            List<Long> userIds = PermissionServiceHelper.getAdminChargeUsers(Long.parseLong(RequestContext.get().getUserId()));
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "", new QFilter[] {new QFilter("number", "=", userNum)});
            for (DynamicObject dynamicObject : users) {
                if (!userIds.contains(dynamicObject.getPkValue())) {
                    importlogs.add(new ImportLog("", "无" + userNum + "用户管理权，引入失败"));
                    return false;
                }
            }

        }
        // The license check receives a map holding only the group number.
        if (!UserLicenseGroupUtil.checkLicenseNumber(map)) {
            importlogs.add(new ImportLog("", group.get("number").toString() + "许可分组个数不足"));
            return false;
        }
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }
    
    private boolean valuesNotNull(Map<String, Object> map) {
        return null != map && !map.isEmpty() && (kd.bos.util.StringUtils.isNotEmpty(map.get("number") + ""));
    }
    
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        String importType = (String)option.get("importtype");
        Map<String, Object> user = (Map<String, Object>)data.get("user");
        Map<String, Object> group = (Map<String, Object>)data.get("group");
        Map<String, Object> org = (Map<String, Object>)data.get("org");
        if (valuesNotNull(user) && valuesNotNull(group)) {
            Map<String, String> map = new HashMap<>();
            map.put("number", group.get("number").toString());
            // A "-1" list skips the row in three cases: too few licenses in a non-override import,
            // legal-person assignment enabled but no org given, or, in a non-override import, an
            // existing record for the same user and group.
            if (!UserLicenseGroupUtil.checkLicenseNumber(map) && !importType.equals("override")) {
                List<Object> ids = new ArrayList<>();
                ids.add("-1");
                return ids;
            }
            if (UserLicenseGroupUtil.isEnableLegalPersonAssign() && !valuesNotNull(org)) {
                List<Object> ids = new ArrayList<>();
                ids.add("-1");
                return ids;
            }
            if (!importType.equals("override")) {
                DynamicObject[] userlicensegroup = BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP, "id", new QFilter[] {new QFilter("user.number", "=", user.get("number")), new QFilter("group.number", "=", group.get("number"))});
                if (userlicensegroup != null && userlicensegroup.length > 0) {
                    List<Object> ids = new ArrayList<>();
                    ids.add("-1");
                    return ids;
                }
            }
        }
        return IImportPlugin.super.importData(data, option, importlogs);
    }
    
    public void afterImportData(List<Object> pkIds, List<ImportLog> importlogs) {
        // Only the first id is read, and the "-1" marker from importData means no record was
        // created, so nothing follows.
        if (null != pkIds && pkIds.size() > 0 && !"-1".equals(pkIds.get(0))) {
            DynamicObject[] userlicensegroup = BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP, "id,group,user", new QFilter[] {new QFilter("id", "=", pkIds.get(0))});
            if (userlicensegroup != null && userlicensegroup.length > 0) {
                DynamicObject user = userlicensegroup[0].getDynamicObject("user");
                try {
                    // A user key that does not parse as a long is logged and not rethrown, so the
                    // import itself goes on.
                    LicenseServiceHelper.addUser2LicGroupDif(Long.parseLong(user.getPkValue().toString()));
                } catch (NumberFormatException e) {
                    logger.error("UserLicenseGroupImportPlugin.afterImportData : e = " + e);
                }
            }
        }
    }
    
}
