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

public class AdministratorEditNewPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {
	private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);
	
	/**
	 * 	我的管理范围处理范围数据下放
	 */
	private boolean processRangeData(String adminId, StringBuilder errorMsg) {
		
		boolean processResult1 = false;
		boolean processResult2 = false;
		boolean processResult3 = false;
		//保存数据到范围表失败，不影响我的管理范围表数据保存
		errorMsg.append(ResManager.loadKDString("联动处理下级管理员出现异常：", "AdministratorEditNewPlugin_29", "bos-permission-formplugin", new Object[0]));
		
		// All three range steps share one transaction. If any of them throws, the error text is
		// logged and the results not yet set stay false, so the method returns false.
		try (TXHandle tx = TX.required()) {
			try { 
				processResult1 = processBizUnitRangeData(adminId, errorMsg);
				processResult2 = processAdminOrgRangeData(adminId, errorMsg);
				processResult3 = processAppRangeData(adminId, errorMsg);
			} catch (Exception e) {
				logger.error(errorMsg.toString());
			}
		}

		if (processResult1 && processResult2 && processResult3) {
			return true;
		} else {
			return false;
		}
				
	}
	/**
	 * 处理可管范围数据
	 */
	private boolean processBizUnitRangeData(String adminId, StringBuilder errorMsg){
		return true;
	}
	/**
	 * 处理管理组织范围
	 */
	private boolean processAdminOrgRangeData(String adminId, StringBuilder errorMsg){	
		return true;
	}
	/**
	 * 处理管理应用范围
	 */
	private boolean processAppRangeData(String adminId, StringBuilder errorMsg){
		return true;
	}
	/**
	 * 实际保存方法
	 */
	private String save(TreeNode treeNode, String parentid)
	{
		 DynamicObject dot = null;
		 Date now = TimeServiceHelper.now();
		 MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
		DynamicObject dynamicObject = (DynamicObject)BusinessDataServiceHelper.loadSingle(parentid, entityType);
	
		DynamicObject user = (DynamicObject)this.getModel().getValue("user");
		String type = (String)this.getModel().getValue("type");
		String adminId = null;
		String adminTypeValue = getAdminTypeStr();
		// The id "-2" marks a new admin; any other id loads the existing record.
		if (!"-2".equals(treeNode.getId())) {
			adminId = treeNode.getId();
			dot = BusinessDataServiceHelper.loadSingle(adminId, entityType);
		} else {
			dot = BusinessDataServiceHelper.newDynamicObject("perm_admin");
			// The parent is marked non-leaf and saved before the child is built.
			if (StringUtils.isNotEmpty(parentid)) {
					dynamicObject.set("isleaf", Boolean.valueOf(false));
					SaveServiceHelper.save(entityType, new DynamicObject[] { dynamicObject });

					dot.set("parent", parentid);
			}

			// One generated id serves as id, number and masterid.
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
			// The level is one below the parent loaded from parentid.
			dot.set("level", Integer.valueOf(dynamicObject.getInt("level") + 1));
			dot.set("isleaf", Boolean.valueOf(true));
			dot.set("enable", "1");
			dot.set("fullname", "null.null");
			dot.set("admintype",adminTypeValue);
		}
		dot.set("user", user);

		DynamicObjectCollection orgs = dot.getDynamicObjectCollection("bizlist");
		DynamicObjectType orgsType = orgs.getDynamicObjectType();
		orgs.clear();
		
		List<String> orgDatas = new ArrayList<String>();
		// Data cached under the node id plus a suffix takes precedence. Stored data is queried
		// only when the cache is empty and an adminId exists.
		String orgDataStr= (String)this.getPageCache().get(treeNode.getId()+"_orgDatas");
		if (StringUtils.isNotEmpty(orgDataStr)) {
			orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
		}else if(StringUtils.isNotEmpty(adminId)) {
			orgDatas = queryOrgLongNumberByAdmin(adminId, "15");
		}
		
		// Single-org mode ignores the gathered list and stores only the root org.
		if (!PermFormCommonUtil.isSingleOrg()) {
			for (String org : orgDatas) {
				DynamicObject newOrg = new DynamicObject(orgsType);
				// Only the part before the first "_split_" is stored, so "100_split_x" gives
				// "100".
				newOrg.set("biznumber", org.split("_split_")[0]);
				orgs.add(newOrg);
			}
		} else {
			Long rootOrgPK = OrgUnitServiceHelper.getRootOrgId();
			DynamicObject newOrg = new DynamicObject(orgsType);
			newOrg.set("biznumber", rootOrgPK);
			orgs.add(newOrg);
		}
		
		
		DynamicObjectCollection adminOrgEntry = dot.getDynamicObjectCollection("entry_adminorg");
		DynamicObjectType adminOrgType = adminOrgEntry.getDynamicObjectType();
		adminOrgEntry.clear();
		List<String> adminOrgDatas = new ArrayList<String>();
		String adminOrgDataStr= (String)this.getPageCache().get(treeNode.getId()+"_AdminOrgDatas");
		if (StringUtils.isNotEmpty(adminOrgDataStr)) {
			adminOrgDatas = SerializationUtils.fromJsonStringToList(adminOrgDataStr, String.class);
		}else if(StringUtils.isNotEmpty(adminId)) {
			adminOrgDatas = queryOrgLongNumberByAdmin(adminId, "01");
		}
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

        DynamicObjectCollection appEntry = dot.getDynamicObjectCollection("entry_app");
        DynamicObjectType appEntryRowType = appEntry.getDynamicObjectType();
        appEntry.clear();
        
        TreeNode appRootNode = null;
        String appDataStr= (String)this.getPageCache().get(treeNode.getId()+"_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
        	appRootNode = (TreeNode)SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
		}else if (StringUtils.isNotEmpty(adminId)) {
        	appRootNode = queryAppRootNodeByAdmin(adminId, "selectedapptree");
		}
        
        // Returning here skips the exception users and the save, so nothing is written and callers
        // get null instead of an id.
        if (appRootNode == null) {
			return null;
		}
        
        List<TreeNode> cloudNodes = appRootNode.getChildren();
		if (cloudNodes != null && !cloudNodes.isEmpty()) {
			for (TreeNode cloudNode : cloudNodes) {
				List<TreeNode> appNodes = cloudNode.getChildren();
				for (TreeNode appNode : appNodes) {
					DynamicObject newAppObj = new DynamicObject(appEntryRowType);
					String appNodeId = appNode.getId();
					// The app node id must contain "#app". Otherwise substring(0, -1) throws
					// StringIndexOutOfBoundsException.
					String appId = appNodeId.substring(0, appNodeId.indexOf("#app"));
					newAppObj.set("app", appId);
					appEntry.add(newAppObj);
				}
			}
		}

		DynamicObjectCollection eus = dot.getDynamicObjectCollection("entryentity");//下级管理员例外处理人子表处理
		eus.clear();
		DynamicObjectType eusType = eus.getDynamicObjectType();
		DynamicObjectCollection extraUsers = getModel().getEntryEntity("entryentity");
		for (DynamicObject extraUser : extraUsers) {
			DynamicObject newEu = new DynamicObject(eusType);
			// Null rows and rows without an exception user are skipped.
			if (extraUser != null) {
				if (extraUser.getDynamicObject("admin_exception_user") != null) {
					newEu.set("admin_exception_user", extraUser.getDynamicObject("admin_exception_user").getPkValue());
					eus.add(newEu);
				}
			}
		}
		dot.set("modifier", RequestContext.get().getUserId());
		dot.set("modifytime", now);
		SaveServiceHelper.save(entityType, new DynamicObject[] { dot });
		
		return adminId;
	}
	
	/**
	 * 	拼接云Id过滤
	 * @param sb
	 */
	private boolean appendCloudFilter(StringBuilder sb) {
		StringBuilder cloud = new StringBuilder();
		String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
		if (StringUtils.isNotEmpty(cloudIdBlackList)) {
			cloud.append(cloudIdBlackList);
		}
		List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
			for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
				// Each standard blacklist id is wrapped in quotes in place so it can sit in the IN
				// list. For example, [a, b] becomes 'a','b'. The run-mode blacklist string is
				// appended as it is.
				cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
			}
			String cloudIds = String.join(",", cloudIdsBlackListFromStd);
			if (StringUtils.isNotEmpty(cloudIds)) {
				if (StringUtils.isNotEmpty(cloud.toString())) {
					cloud.append(',').append(cloudIds);
				} else {
					cloud.append(cloudIds);
				}
			}
		}
		String cloudStr = cloud.toString();
		if (StringUtils.isNotEmpty(cloudStr)) {
			// The filter follows the outer alias t, so it applies to the union result as a whole.
			sb.append(" WHERE t.cloudl_id NOT IN (").append(cloudStr).append(')');
			return true;
		}
		return false;
	}
	
	/**
	 * 	拼接应用Id过滤
	 * @param sb
	 * @param hasCloudFilter
	 */
	private void appendAppFilter(StringBuilder sb, boolean hasCloudFilter) {
		StringBuilder app = new StringBuilder();
		String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
		if (StringUtils.isNotEmpty(appIdBlackList)) {
			app.append(appIdBlackList);
		}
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
	 * 查询管理范围内可授权的应用
	 */
	private List<TreeNode> queryAssignableAppRange(String adminId, int maxLevel) {
		// A maxLevel of 0 yields null, and callers treat null like an empty list.
		if (maxLevel == 0) {
			return null;
		}
		
		String langName = RequestContext.get().getLang().name();		
		String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
		DataSet cloudAppDS = null, adminAppDS = null, finalDS = null;
		
		try {
			// 取出所有的应用
			StringBuilder sbCloudAppSql = new StringBuilder()
					//云ID/Code 云名称 云排序  应用ID/Code 应用名称 应用排序
		             .append("select t.cloudl_id, t.cloudl_name, t.cloud_seq,  ")
		             .append("t.app_id, t.app_name, t.app_seq ,t.temp_id from ( ")
					.append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq,  ")
					.append("a.fmasterid app_id, b.fname app_name, a.fseq app_seq ,a.fid temp_id ")
					.append("FROM  t_meta_bizapp a ")
					.append("JOIN  t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid= ?) ")
					.append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid and cloudl.flocaleid = ?) ")
					.append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
					.append("WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime c ")
					.append("WHERE (a.fid = c.fid OR a.fmasterid = c.fid) AND c.falluserapp = '1') ")
					.append("AND a.fdeploystatus = '2' ")
					.append("AND a.falluserapp = '0' ")
					.append("AND a.fmasterid <> ' ' ")
					.append("AND a.fid not in (select a.fparentid from t_meta_bizapp a) ")
					.append("union ")
					.append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, ")   
					.append("a.fid app_id, b.fname app_name, a.fseq app_seq ,a.fmasterid temp_id ")
					.append("FROM  t_meta_bizapp a ")
					.append("JOIN  t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid= ?) ")
					.append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid and cloudl.flocaleid = ?) ")
					.append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
					.append("where a.fmasterid = ' ' ")
					.append("and a.fid not in (select a.fparentid from t_meta_bizapp a) ")
					.append("AND a.fdeploystatus = '2' ")
					.append("AND a.falluserapp = '0') t");		
			// The cloud filter must run first. Its result decides whether the app filter opens
			// with WHERE or AND.
			boolean hasCloudFilter = appendCloudFilter(sbCloudAppSql);
			appendAppFilter(sbCloudAppSql, hasCloudFilter);
			// The four parameters fill the four flocaleid placeholders, two in each branch of the
			// union.
			cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(), new Object[] {langName, langName, langName, langName});

			finalDS = null;
			if (StringUtils.isNotEmpty(adminId)) {
				String adminAppEntrySql = "select paae.fappid paae_appid from t_perm_adminappentry paae where paae.fid = ? ";
				adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql, new Object[] {adminId});
				
				// The inner join keeps only the apps listed for this admin and orders them by
				// cloud then app sequence. Without an adminId, the set is used unjoined and
				// unsorted.
				finalDS = cloudAppDS.join(adminAppDS)
						.on("app_id", "paae_appid")
						.select(new String[] {"cloudl_id", "cloudl_name", "cloud_seq", "app_id", "app_name", "app_seq"}, new String[] {})
						.finish()
						.orderBy(new String[] {"cloud_seq", "app_seq"});
			} else {
				finalDS = cloudAppDS;
			}
			
			// 构造云-应用两级树节点
			Map<String, TreeNode> cloudMap = new HashMap<>();
			List<TreeNode> cloudNodes = new ArrayList<TreeNode>();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String cloudId = row.getString("cloudl_id");
				String cloudName = row.getString("cloudl_name");
				String appId = row.getString("app_id");
				String appName = row.getString("app_name");
				// cloudMap gives one node per cloud, in first-seen order.
				TreeNode cloudNode = cloudMap.get(cloudId);
				if (cloudNode == null) {
					// Cloud ids end in "#cloud" and app ids in "#app". save() cuts "#app" off
					// again, so "X#app" gives "X".
					cloudNode = new TreeNode("-1", cloudId + "#cloud", cloudName, true);
					cloudNode.setChildren(new ArrayList<>());
					cloudNodes.add(cloudNode);
					cloudMap.put(cloudId, cloudNode);
				}
				cloudNode.getChildren().add(new TreeNode(cloudId + "#cloud", appId + "#app", appName, false));
			}
			
			return cloudNodes;
		} finally {
			PermCommonUtil.closeDataSet(cloudAppDS, adminAppDS, finalDS);
		}
	}
	
	private TreeNode queryAppRootNodeByAdmin(String adminId, String treeViewKey) {
		
		// The search starts with the admin's own app range.
		List<TreeNode> appList = queryAssignableAppRange(adminId, 1);
		if (treeViewKey.equals("apptree")) {
			int maxRecursiveLevel = 50;
			String parentAdminId = null;
			// Walks up the parent chain while the admin has no apps, at most 50 steps. It stops at
			// a null or "0" parent or at a virtual admin. The post-decrement passes 50, 49 and so
			// on, never 0, so queryAssignableAppRange does not return null early here.
			while ((appList == null || appList.isEmpty()) && maxRecursiveLevel > 0) {
				parentAdminId = getParentAdminId(adminId);
				if (parentAdminId == null || "0".equals(parentAdminId) || isVirtualAdmin(parentAdminId)) {
					break;
				}				
				appList = queryAssignableAppRange(parentAdminId, maxRecursiveLevel--);
				adminId = parentAdminId;
			}
		}
		
		String treeRootText = null;
		if (treeViewKey.equals("apptree")) {
			//待选应用
			if (appList == null || appList.isEmpty()) {
				// A null adminId skips the join with the admin's app entries, so the candidate
				// tree falls back to every assignable app.
				appList = queryAssignableAppRange(null, 1);
			}
			treeRootText = ResManager.loadKDString("待选应用", "AdministratorEditNewPlugin_30", "bos-permission-formplugin", new Object[0]);
		} else if (treeViewKey.equals("selectedapptree")) {
			//已选应用
			treeRootText = getSelAppRootNodeText();
		} 
		
		TreeNode rootNode = getRootTreeNode(treeRootText);
		
		if (appList != null && !appList.isEmpty()) {
			rootNode.setChildren(appList);
		} else {

			// With no apps, the root keeps no children and its text becomes the same-as-parent
			// text.
			rootNode.setText(getSameAsParentRootNodeText());

		} 
		return rootNode;
	}
	
	private TreeNode getRootTreeNode(String treeRootText) {
		TreeNode rootNode = new TreeNode();
		rootNode.setParentid("");
		rootNode.setId("-1");
		rootNode.setText(treeRootText);
		rootNode.setIsOpened(true);
		
		return rootNode;
	}
	
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
      if (("addUser".equals(closedCallBackEvent.getActionId())) && 
				(closedCallBackEvent.getReturnData() != null)) 
      {
			ListSelectedRowCollection source = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
			int entryCount = getModel().getEntryRowCount("entryentity");
			if (entryCount != 0) {
				// Rows are deleted from last to first so the indices still to be deleted do not
				// shift.
				for (int i = entryCount - 1; i >= 0; i--) {
					getModel().deleteEntryRow("entryentity", i);
				}
			}
			if (source == null) {
				return;
			}
			Object[] ids = new Object[source.size()];
			for (int i = 0; i < source.size(); i++) {
				ids[i] = source.get(i).getPrimaryKeyValue();
			}
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user", "id, name, phone, email",
					new QFilter[] {
							new QFilter("id", "in", ids)
					});
			if (dynamicObjects != null && dynamicObjects.length > 0) {
				// The entry was emptied above, so the new rows take indices 0 to n-1, matching the
				// loop below.
				getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.length);
			}
			if (dynamicObjects != null) {
				for (int i = 0; i < dynamicObjects.length; i++) {
					getModel().setValue("admin_exception_user", dynamicObjects[i], i);
				}
			}
      }
    }
}
