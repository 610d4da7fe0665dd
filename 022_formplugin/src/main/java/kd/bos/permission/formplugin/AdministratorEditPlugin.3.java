package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener,
        TabSelectListener {

    private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);

    private boolean processRangeData(String adminId, StringBuilder errorMsg) {
        boolean processResult1 = false;
        boolean processResult2 = false;
        boolean processResult3 = false;

        errorMsg.append(ResManager.loadKDString("联动处理下级管理员出现异常：", "AdministratorEditPlugin_64", "bos-permission-formplugin"));

        // All three steps run in one required transaction. If any step throws, the flags not yet
        // set stay false and the method returns false. The exception is only logged.
        try (TXHandle tx = TX.required()) {
            try {
                processResult1 = processBizUnitRangeData(adminId, errorMsg);
                processResult2 = processAdminOrgRangeData(adminId, errorMsg);
                processResult3 = processAppRangeData(adminId, errorMsg);
            } catch (Exception e) {
                logger.error(errorMsg.toString());
            }
        }

        return processResult1 && processResult2 && processResult3;
    }

    private boolean processBizUnitRangeData(String adminId, StringBuilder errorMsg) {
        return true;
    }

    private boolean processAdminOrgRangeData(String adminId, StringBuilder errorMsg) {
        return true;
    }

    private boolean processAppRangeData(String adminId, StringBuilder errorMsg) {
        return true;
    }

    private String save(TreeNode treeNode, String parentid) {
        DynamicObject dot = null;
        Date now = TimeServiceHelper.now();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentid, entityType);
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        String type = (String) this.getModel().getValue("type");
        String adminId = null;
        String adminTypeValue = this.getAdminTypeStr();
        // id为-2表示新增节点
        if (!"-2".equals(treeNode.getId())) {
            adminId = treeNode.getId();
            dot = BusinessDataServiceHelper.loadSingle(adminId, entityType);
        } else {
            dot = BusinessDataServiceHelper.newDynamicObject("perm_admin");
            // 新增子节点
            if (StringUtils.isNotEmpty(parentid)) {
                // The parent is marked non-leaf and saved before the child, because a new admin
                // node is always added as a leaf below it.
                dynamicObject.set("isleaf", Boolean.FALSE);
                SaveServiceHelper.save(entityType, new DynamicObject[] { dynamicObject });
                dot.set("parent", parentid);
            }

            adminId = DB.genStringId("perm_admin");
            dot.set("creator", RequestContext.get().getUserId());
            dot.set("createtime", now);
            dot.set("id", adminId);
            dot.set("number", adminId);
            dot.set("longnumber", dynamicObject.getString("longnumber") + "." + adminId);
            dot.set("masterid", adminId);
            dot.set("disabler", "0");
            dot.set("disabledate", null);
            dot.set("type", type);
            dot.set("longnumber", ".");
            // A new node sits one level below its parent. A parent at level 2 gives level 3.
            dot.set("level", dynamicObject.getInt("level") + 1);
            dot.set("isleaf", Boolean.TRUE);
            dot.set("enable", "1");
            dot.set("fullname", "null.null");
            dot.set("admintype", adminTypeValue);
        }

        dot.set("user", user);

        // 业务单元
        DynamicObjectCollection orgs = dot.getDynamicObjectCollection("bizlist");
        DynamicObjectType orgsType = orgs.getDynamicObjectType();
        orgs.clear();
        List<String> orgDatas = new ArrayList<String>();
        //使用原生方式获取缓存
        String orgDataStr = this.getPageCache().get(treeNode.getId() + "_orgDatas");
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = this.queryOrgLongNumberByAdmin(adminId, "15");
        }
        // 单组织就固定加根组织为数据范围
        if (!PermFormCommonUtil.isSingleOrg()) {
            for (String org : orgDatas) {
                DynamicObject newOrg = new DynamicObject(orgsType);
                // Each entry keeps only the text before "_split_", so "1001_split_Head office"
                // stores "1001".
                newOrg.set("biznumber", org.split("_split_")[0]);
                orgs.add(newOrg);
            }
        } else {
            // In single-org mode the root organization is always the only range, whatever was
            // selected or cached.
            Long rootOrgPK = OrgUnitServiceHelper.getRootOrgId();
            DynamicObject newOrg = new DynamicObject(orgsType);
            newOrg.set("biznumber", rootOrgPK);
            orgs.add(newOrg);
        }

        // 管理组织
        DynamicObjectCollection adminOrgEntry = dot.getDynamicObjectCollection("entry_adminorg");
        DynamicObjectType adminOrgType = adminOrgEntry.getDynamicObjectType();
        adminOrgEntry.clear();
        List<String> adminOrgDatas = new ArrayList<String>();
        //使用原生方式获取缓存
        String adminOrgDataStr = this.getPageCache().get(treeNode.getId() + "_AdminOrgDatas");
        if (StringUtils.isNotEmpty(adminOrgDataStr)) {
            adminOrgDatas = SerializationUtils.fromJsonStringToList(adminOrgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            adminOrgDatas = this.queryOrgLongNumberByAdmin(adminId, "01");
        }
        // 单组织就固定加根组织为管理组织
        if (!PermFormCommonUtil.isSingleOrg()) {
            for (String adminOrg : adminOrgDatas) {
                DynamicObject newAdminOrg = new DynamicObject(adminOrgType);
                newAdminOrg.set("adminorg", adminOrg.split("_split_")[0]);
                adminOrgEntry.add(newAdminOrg);
            }
        } else {
            Long rootOrgPK = OrgUnitServiceHelper.getRootOrgId();
            DynamicObject newAdminOrg = new DynamicObject(adminOrgType);
            newAdminOrg.set("adminorg", rootOrgPK);
            adminOrgEntry.add(newAdminOrg);
        }

        // 管理应用
        DynamicObjectCollection appEntry = dot.getDynamicObjectCollection("entry_app");
        DynamicObjectType appEntryRowType = appEntry.getDynamicObjectType();
        appEntry.clear();
        TreeNode appRootNode = null;
        //使用原生方式获取缓存
        String appDataStr = this.getPageCache().get(treeNode.getId() + "_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
            appRootNode = (TreeNode) SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            appRootNode = this.queryAppRootNodeByAdmin(adminId, "selectedapptree");
        }
        if (appRootNode == null) {
            // With no application data, the method returns null before the final save, so the
            // admin record is not written. A new node's parent may already have been saved as
            // non-leaf by this point.
            return null;
        }
        /*
         * 云节点粒度不保存，直接保存所有应用信息
         */
        List<TreeNode> cloudNodes = appRootNode.getChildren();
        if (cloudNodes != null && !cloudNodes.isEmpty()) {
            for (TreeNode cloudNode : cloudNodes) {
                List<TreeNode> appNodes = cloudNode.getChildren();
                for (TreeNode appNode : appNodes) {
                    DynamicObject newAppObj = new DynamicObject(appEntryRowType);
                    String appNodeId = appNode.getId();
                    // App node ids have the form "<appId>#app", so "1001#app" yields "1001". An id
                    // without "#app" makes indexOf return -1, and substring then throws
                    // StringIndexOutOfBoundsException.
                    String appId = appNodeId.substring(0, appNodeId.indexOf("#app"));
                    newAppObj.set("app", appId);
                    appEntry.add(newAppObj);
                }
            }
        }

        // 例外人员实体
        DynamicObjectCollection eus = dot.getDynamicObjectCollection("entryentity");
        eus.clear();
        DynamicObjectType eusType = eus.getDynamicObjectType();
        DynamicObjectCollection extraUsers = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject extraUser : extraUsers) {
            DynamicObject newEu = new DynamicObject(eusType);
            // Rows with no exception user are skipped, so the saved list can be shorter than the
            // form entry.
            if (extraUser != null && extraUser.getDynamicObject("admin_exception_user") != null) {
                newEu.set("admin_exception_user", extraUser.getDynamicObject("admin_exception_user").getPkValue());
                eus.add(newEu);
            }
        }
        dot.set("modifier", RequestContext.get().getUserId());
        dot.set("modifytime", now);

        SaveServiceHelper.save(entityType, new DynamicObject[]{dot});
        return adminId;
    }

    private boolean appendCloudFilter(StringBuilder sb) {
        StringBuilder cloud = new StringBuilder();
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        if (StringUtils.isNotEmpty(cloudIdBlackList)) {
            cloud.append(cloudIdBlackList);
        }
        // 追加标准云黑名单
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
                // This quotes the list in place, so ["a","b"] becomes "'a','b'". The runtime
                // blacklist string is appended as given, with no quoting.
                cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
            }
            String cloudIds = String.join(",", cloudIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(cloudIds)) {
                if (StringUtils.isNotEmpty(cloud.toString())) {
                    cloud.append(',').append(cloudIds);
                }else {
                    cloud.append(cloudIds);
                }
            }
        }
        String cloudStr = cloud.toString();
        if (StringUtils.isNotEmpty(cloudStr)) {
            // The filter goes after the subquery alias "t", so it applies to the combined union
            // result.
            sb.append(" WHERE t.cloudl_id NOT IN (").append(cloudStr).append(')');
            // True tells appendAppFilter that a WHERE already exists and that it must join with
            // AND. This means the cloud filter has to be appended first.
            return true;
        }
        return false;
    }

    // 拼应用黑名单命令
    private void appendAppFilter(StringBuilder sb, boolean hasCloudFilter) {
        StringBuilder app = new StringBuilder();
        // 添加应用黑名单
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        if (StringUtils.isNotEmpty(appIdBlackList)) {
            app.append(appIdBlackList);
        }
        // 追加标准应用黑名单
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
                appIdsBlackListFromStd.set(i, "'" + appIdsBlackListFromStd.get(i) + "'");
            }
            String appIds = String.join(",", appIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(appIds)) {
                if (StringUtils.isNotEmpty(app.toString())) {
                    app.append(',').append(appIds);
                } else {
                    app.append(appIds);
                }
            }
        }
        String appStr = app.toString();
        if (StringUtils.isNotEmpty(appStr)) {
            if (hasCloudFilter) {
                sb.append(" AND");
            } else {
                sb.append(" WHERE");
            }
            sb.append(" t.app_id NOT IN (").append(appStr).append(')');
        }
    }

    /*
     * 查询管理员所有可支配的应用范围
     * maxLevel 最大递归层次，为0时直接返回null
     */
    private List<TreeNode> queryAssignableAppRange(String adminId, int maxLevel) {
        // Only the value 0 is checked. Any other maxLevel runs the same single query with no
        // recursion.
        if (maxLevel == 0) {
            return null;
        }
        String langName = RequestContext.get().getLang().name();
        String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
        DataSet cloudAppDS = null;
        DataSet adminAppDS = null;
        DataSet finalDS = null;
        try {

            // 查询有效的云-应用信息
            StringBuilder sbCloudAppSql = new StringBuilder();
            // The first union branch reports apps that have a master under their master id. The
            // second reports apps without a master under their own id. Both drop apps that are the
            // parent of another app.
            sbCloudAppSql.append("select t.cloudl_id, t.cloudl_name, t.cloud_seq, ").append(" t.app_id, t.app_name, t.app_seq ,t.temp_id from ( ")
                    .append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, ").append(" a.fmasterid app_id, b.fname app_name, a.fseq app_seq ,a.fid temp_id ").append("FROM ")
                    .append(" t_meta_bizapp a ").append("JOIN ").append(" t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid= ?) ")
                    .append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid and cloudl.flocaleid = ?) ")
                    .append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ").append("WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime c ")
                    .append("WHERE (a.fid = c.fid OR a.fmasterid = c.fid) AND c.falluserapp = '1') ").append("AND a.fdeploystatus = '2' ")
                    .append("AND a.falluserapp = '0' ")
                    .append("AND a.fmasterid <> ' ' ")
                    .append("AND a.fid not in (select a.fparentid from t_meta_bizapp a) ")
                    .append("union ")
                    .append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, ").append("a.fid app_id, b.fname app_name, a.fseq app_seq ,a.fmasterid temp_id ")
                    .append("FROM ").append(" t_meta_bizapp a ").append("JOIN ").append(" t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid= ?) ")
                    .append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid and cloudl.flocaleid = ?) ").append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
                    .append("where a.fmasterid = ' ' ")
                    .append("and a.fid not in (select a.fparentid from t_meta_bizapp a) ")
                    .append("AND a.fdeploystatus = '2' ").append("AND a.falluserapp = '0') t");
            boolean hasCloudFilter = this.appendCloudFilter(sbCloudAppSql);
            this.appendAppFilter(sbCloudAppSql, hasCloudFilter);

            // The four language arguments fill the four flocaleid placeholders, two in each union
            // branch.
            cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta,
                    sbCloudAppSql.toString(), new Object[]{langName, langName,langName, langName});

            finalDS = null;
            if (StringUtils.isNotEmpty(adminId)) {
                String adminAppEntrySql = "select paae.fappid paae_appid from t_perm_adminappentry paae where paae.fid = ? ";
                adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql, new Object[]{adminId});
                // 过滤
                finalDS = cloudAppDS.join(adminAppDS).on("app_id", "paae_appid")
                        .select(new String[]{"cloudl_id", "cloudl_name", "cloud_seq", "app_id", "app_name", "app_seq"}, new String[]{}).finish()
                        .orderBy(new String[]{"cloud_seq", "app_seq"});// 排一次序
            } else {
                finalDS = cloudAppDS;
            }
            Map<String, TreeNode> cloudMap = new HashMap();
            List<TreeNode> cloudNodes = new ArrayList();
            while (finalDS.hasNext()) {
                Row row = (Row) finalDS.next();
                String cloudId = row.getString("cloudl_id");
                String cloudName = row.getString("cloudl_name");
                String appId = row.getString("app_id");
                String appName = row.getString("app_name");
                // Clouds are grouped in the order they first appear. Cloud node ids are
                // "<cloudId>#cloud" under parent "-1", and app ids are "<appId>#app", which is the
                // format save() parses.
                TreeNode cloudNode = (TreeNode) cloudMap.get(cloudId);
                if (cloudNode == null) {
                    cloudNode = new TreeNode("-1", cloudId + "#cloud", cloudName, true);
                    cloudNode.setChildren(new ArrayList());
                    cloudNodes.add(cloudNode);
                    cloudMap.put(cloudId, cloudNode);
                }
                cloudNode.getChildren().add(new TreeNode(cloudId + "#cloud", appId + "#app", appName, false));
            }

            return cloudNodes;
        } finally {
            // The data sets are closed on every path, including early exits and exceptions.
            PermCommonUtil.closeDataSet(cloudAppDS, adminAppDS, finalDS);
        }
    }

    /*
     * 管理员的应用是其父管理员的应用的子集，故待选应用树找不到可处理的应用范围时直接考察其上级管理员
     */
    private TreeNode queryAppRootNodeByAdmin(String adminId, String treeViewKey) {
        List<TreeNode> appList = this.queryAssignableAppRange(adminId, 1);
        if (treeViewKey.equals("apptree")) {
            String parentAdminId = null;
            // This climbs at most 50 ancestors while the range is empty. It stops at a missing
            // parent, at "0", or at a virtual admin. The loop counter is always positive, so
            // queryAssignableAppRange does not return null here.
            for (int maxRecursiveLevel = 50;
                 (appList == null || appList.isEmpty()) && maxRecursiveLevel > 0; maxRecursiveLevel--) {
                parentAdminId = this.getParentAdminId(adminId);
                if (parentAdminId == null || "0".equals(parentAdminId)
                        || this.isVirtualAdmin(parentAdminId)) {
                    break;
                }
                appList = this.queryAssignableAppRange(parentAdminId, maxRecursiveLevel);
                adminId = parentAdminId;
            }
        }
        String treeRootText = null;
        if (treeViewKey.equals("apptree")) {
            // If no ancestor yields apps, the candidate tree falls back to every assignable app,
            // with no admin filter.
            if (appList == null || appList.isEmpty()) {
                appList = this.queryAssignableAppRange(null, 1);
            }
            treeRootText = ResManager.loadKDString("待选应用", "AdministratorEditPlugin_28", "bos-permission-formplugin");
        } else if (treeViewKey.equals("selectedapptree")) {
            treeRootText = this.getSelAppRootNodeText();
        }
        TreeNode rootNode = this.getRootTreeNode(treeRootText);

        if (appList != null && !appList.isEmpty()) {
            rootNode.setChildren(appList);
        } else {
            // An empty range gives a root with no children, whose text marks it as the same as the
            // parent.
            rootNode.setText(this.getSameAsParentRootNodeText());
        }

        return rootNode;
    }

    /*
     * 构造云应用树根节点
     */
    private TreeNode getRootTreeNode(String treeRootText) {
        TreeNode rootNode = new TreeNode();
        rootNode.setParentid("");
        // Id "-1" matches the parent id given to every cloud node.
        rootNode.setId("-1");
        rootNode.setText(treeRootText);
        rootNode.setIsOpened(true);
        return rootNode;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("addUser".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection source = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            int entryCount = this.getModel().getEntryRowCount("entryentity");
            // 清空entryentity
            if (entryCount != 0) {
                entryCount = entryCount - 1;
                // Rows are deleted from last to first, so the remaining indexes stay valid during
                // removal.
                for (; entryCount >= 0; entryCount--) {
                    this.getModel().deleteEntryRow("entryentity", entryCount);
                }
            }
            if (source == null) {
                return;
            }
            Object[] ids = new Object[source.size()];
            for (int i = 0; i < source.size(); i++) {
                ListSelectedRow listSelectedRow = source.get(i);
                ids[i] = listSelectedRow.getPrimaryKeyValue();
            }

            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user", "id, name, phone, email",
                    new QFilter[]{new QFilter("id", "in", ids)});
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                // New rows take indexes 0 to n-1 only because the entry was emptied above.
                // Selected ids that no longer load get no row.
                this.getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.length);
            }
            if (dynamicObjects != null) {
                for (int i = 0; i < dynamicObjects.length; i++) {
                    this.getModel().setValue("admin_exception_user", dynamicObjects[i], i);
                }
            }
        }
    }
}
