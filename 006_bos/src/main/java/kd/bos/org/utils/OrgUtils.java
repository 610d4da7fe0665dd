/*
 * Static helpers over organization data. They read org rows, structure rows, business-property
 * members, pattern rows and system parameters through the ORM, query and cache service helpers.
 * They build backslash-separated admin org paths from structure rows and bulk-insert org units
 * inside a required transaction. They also assign org patterns by name keywords, check whether an
 * org may be disabled, and turn the configured sort scheme into field paths. No state is shared
 * between calls.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.org.model.OrgTreeModel;
import kd.bos.org.model.OrgUnit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 模块:    公共服务平台
 * 工具类: 组织数据通用方法类
 * 实现功能: 提供一些组织通用方法
 *
 *
 */

public class OrgUtils
{ 
	@Deprecated
	public static final String Org_structure = "bos_org_structure";
	

    /**
     * 获取相应业务单位的云之家组织ID
     * @param lstOrgIds 业务单位组织ID数组
     * @return 业务单位的云之家组织ID数组
     * 
     */
    public static List<Map<String,String>> getOrgYzjId(List<Long> lstOrgIds){
    	List<Map<String,String>> lstOrgYjzIds = new ArrayList<Map<String,String>>();
    	// Null or empty input returns an empty list without querying.
    	if(lstOrgIds == null || (lstOrgIds!=null && lstOrgIds.size()==0 )) return lstOrgYjzIds;
    	ORM orgORM = ORM.create();
    	QFilter f1 = new QFilter("id", QCP.in, lstOrgIds);
    	try(DataSet ds = orgORM.queryDataSet(OrgUtils.class.getName(), "bos_org", "id,fyzjorgid", new QFilter[] {f1}))
    	{  
	    	Iterator<Row> iter = ds.iterator(); 
	    	while(iter.hasNext()){
	    		Row row = iter.next();
	    		Map<String,String> mpOrg = new HashMap<String,String>();
	    		// Each row becomes its own one-entry map from org id to its fyzjorgid, in the
	    		// order the data set returns rows.
	    		mpOrg.put(row.get("id").toString(), row.get("fyzjorgid").toString());
	    		lstOrgYjzIds.add(mpOrg);
	    	}
    	}
    	return lstOrgYjzIds;
    }
    
    /**
     * 为相应业务单位设置管理组织全路径
     * @param lstOrgIds 业务单位组织ID数组
     */
    @Deprecated
    public static void getAdminOrgFullPath(List<Map<String,String>> lstOrgIds){
    	if(lstOrgIds == null || (lstOrgIds!=null && lstOrgIds.size()==0 )) return;
    	ORM ormView = ORM.create();
    	// Loads every structure row of view "01" into memory, then resolves each requested path
    	// from that list.
    	QFilter f1 = OrgViewUtils.getOrgViewFilter("01");
    	List<OrgTreeModel> lstAdminOrgTree = new ArrayList<>();
    	Map<String,String> mpCurOrgs = new HashMap<>();
    	try(DataSet ds = ormView.queryDataSet("kd.bos.org", "bos_org_structure", "org.id,org.name,parent.id,parent.name", new QFilter[] {f1}))
    	{
	    	Iterator<Row> iter = ds.iterator(); 
	    	while(iter.hasNext()){
	    		Row row = iter.next();
	    		String orgId = row.get("org.id")==null?"0":row.get("org.id").toString();
	    		String orgName = row.get("org.name")==null?"":row.get("org.name").toString();
	    		String parentId = row.get("parent.id")==null?"0":row.get("parent.id").toString();
	    		String parentName = row.get("parent.name")==null?"":row.get("parent.name").toString();
	    		OrgTreeModel orgt = new OrgTreeModel(orgId,orgName,parentId,parentName);
	    		lstAdminOrgTree.add(orgt);
	    		// Only orgs with a non-root parent get a fallback name, so a root org or an
	    		// unknown id ends up with an empty path.
	    		if(parentId!= null && !"0".equals(parentId) && orgId!= null && orgName != null){
	    			mpCurOrgs.put(orgId,orgName);
	    		}
	    	}
    	}
    	for (Map<String, String> org : lstOrgIds) {
			for(Map.Entry<String, String> entry : org.entrySet()) {
				String sOrgID = entry.getKey();
				// For A (root) > B > C, the call for C returns "\B\C". Dropping the leading
				// separator gives "B\C", so the root name never shows. The value replaces the map
				// entry in place.
				String sPath = getParentPath(lstAdminOrgTree, sOrgID, "\\");
				if(!StringUtils.isEmpty(sPath)){
					sPath = sPath.substring(1);
				}else{
					String name = mpCurOrgs.get(sOrgID);
					sPath = name==null?"":name;
				}
				entry.setValue(sPath);
			}
		}
    }

	/**
	 * Walks upward by a linear scan at each level, matching ids ignoring case and using the first
	 * match. A parentId of "0" ends the walk without adding that node's name.
	 */
	private static String getParentPath(List<OrgTreeModel> lstOrg, String iOrgId, String sSplitter) {
		String sPath = "";
		for (OrgTreeModel org : lstOrg) {
			if(iOrgId.equalsIgnoreCase(org.getOrgId())){
            	if(!"0".equalsIgnoreCase(org.getParentOrgId()))
            		sPath = getParentPath(lstOrg, org.getParentOrgId(),sSplitter) + sSplitter + org.getOrgName();
            	break;
            }
		}
         return sPath;
	}
	
	/**
	 * 获取所有带有业务属性的业务属性成员
	 * @return 业务属性列表
	 */
	public static List<DynamicObject> getOrgBizNameList(){
	   ORM ormBiz = ORM.create();
       // Excludes members whose property name is the empty string.
       QFilter f2 = new QFilter("propertyname", QCP.not_equals, "");
       QFilter[] filters = {f2};
       List<DynamicObject> list = ormBiz.query("bos_org_biz", "id,propertyname,fname,fnumber,ffieldname,fuserdefine,isbasetype,enable", filters);
       return list;
	}
	
	/**
	 * 获取所有业务属性成员
	 * @return 业务属性列表
	 */
	public static List<DynamicObject> getAllOrgBizNameList(){
		// A null filter loads every member from the cache; the values are copied into a new list.
		Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz",  null);
		if(CollectionUtils.isEmpty(bizMap)) {
			return new ArrayList<>(0);
		}
		return new ArrayList<>(bizMap.values());
	}
	
	/**
	 * 获取所有启用的基础单位预置业务属性成员
	 * @return 业务属性映射。Map<Object, DynamicObject> 其中key为业务成员ID
	 */
	public static Map<Object, DynamicObject> getAllBaseBUBizMap(){
		QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
		QFilter visiableFilter = new QFilter("visiable", QCP.equals, Boolean.TRUE);
		QFilter baseFilter = new QFilter("isbasetype", QCP.equals, Boolean.TRUE);
		QFilter categoryFilter = new QFilter("category", QCP.equals, "1");
		// All four conditions must hold for a member to be returned.
		QFilter[] filters = {enableFilter,visiableFilter,baseFilter,categoryFilter};
		Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz",  filters);
		if(CollectionUtils.isEmpty(bizMap)) {
			return new HashMap<>(0);
		}
		
		return bizMap;
	}
	
	/**
	 * 批量新增管理组织
	 * @param lstOrgUnits 需要新增管理组织的列表
	 * @return 新增是否成功
	 */
	@Deprecated
	public static boolean addOrgUnit(List<OrgUnit> lstOrgUnits){
		// Only null returns false at once; an empty list still goes on to the save step.
		if(lstOrgUnits==null ) return false;
		int count = lstOrgUnits.size();
		List<String> lstYzjOrgId = new ArrayList<>(count);
		List<DynamicObject> lstDoc = new ArrayList<>(count);
		// Ids are made up front, so each new row gets the same value for id and masterid.
		long[] orgIdArr = ORM.create().genLongIds("bos_org", count);
		int index = 0;
		DynamicObject doTmp;
		for (OrgUnit dt : lstOrgUnits) {
			doTmp = BusinessDataServiceHelper.newDynamicObject("bos_org");
			long id = orgIdArr[index++];
			doTmp.set("id", id);
			doTmp.set("masterid", id);
			doTmp.set("name", dt.getName());
			doTmp.set("number", dt.getNumber());
			doTmp.set("orgpattern", dt.getOrgpattern().toString());
			doTmp.set("fcomment", dt.getFcomment());
			doTmp.set("enable", dt.getEnable().toString());
			doTmp.set("status", dt.getStatus().toString());
			doTmp.set("fyzjorgid", dt.getFyzjorgid());
			doTmp.set("fyzjimorted",true);
			doTmp.set("fisadministrative",true);
			doTmp.set("fispurchase",false);
			doTmp.set("fissale",false);
			doTmp.set("fisproduce",false);
			doTmp.set("fisinventory",false);
			// Both the unit's own id and its parent's id are collected, so the later query can
			// resolve both sides.
			lstYzjOrgId.add(dt.getFyzjorgid());
			lstYzjOrgId.add(dt.getParentYzjOrgid());
			lstDoc.add(doTmp);
		}
		DynamicObject[] orgUnits = lstDoc.toArray(new DynamicObject[lstDoc.size()]);
		Object[] insertedOrgUnits = null;
		// 插入记录
		try (TXHandle txHandle = TX.beginRequired()) {
			try {
				insertedOrgUnits = SaveServiceHelper.save(orgUnits);
			} catch (Exception ex) {
				txHandle.markRollback();
			}
		}
		
		if (insertedOrgUnits == null || insertedOrgUnits.length == 0) {
			return false;
		}
		// Re-reads rows by their fyzjorgid values. If several rows share one value, the one read
		// last wins in the map.
		QFilter f1 = new QFilter("fyzjorgid", QCP.in, lstYzjOrgId);
		QFilter[] filters = {f1};
		List<DynamicObject> orgunits =  QueryServiceHelper.query("bos_org", "id,fyzjorgid", filters);
		Map<String,Long> oUnits = new HashMap<>();
		for (DynamicObject dyo : orgunits) {
			oUnits.put(dyo.getString("fyzjorgid"), dyo.getLong("id"));
		}
		// Writes generated ids back into the caller's OrgUnit objects. A parent id is set only
		// when a row with that parent's fyzjorgid exists.
		for (OrgUnit dt : lstOrgUnits) {
			if(oUnits.get(dt.getFyzjorgid())!=null) dt.setId(oUnits.get(dt.getFyzjorgid()));
			if(oUnits.get(dt.getParentYzjOrgid())!=null) dt.setParentId(oUnits.get(dt.getParentYzjOrgid()));
		}
		return true;
	}

	/**
	 * 获取组织形态数据映射
	 * @return 组织形态映射。key索引从1开始，按组织形态ID顺序排列，value为组织形态ID
	 */
	public static Map<Integer, Long> getOrgPatternMap() {
		Map<Integer, Long> patternMap = new HashMap<>(8);
		// Sorted by id, so with pattern ids 10, 20, 30 the map is {1:10, 2:20, 3:30}.
		DynamicObjectCollection col = QueryServiceHelper.query("bos_org_pattern", "id", null, "id");
		if(col == null || col.size() == 0) return patternMap;
		int index = 1;
		for (DynamicObject p : col) {
			patternMap.put(index++, p.getLong("id"));
		}
		return patternMap;
	}
	
	/**
	 * 按名称中的关键字（分公司、省公司、公司、事业部）匹配组织形态，未匹配时取第4个组织形态
	 */
	public static void matchOrgPattern(Map<Integer, Long> patternMap, String name, DynamicObject org) {
		if(StringUtils.isBlank(name)){
			return;
		}
		// With a null map, the patterns are queried on each call.
		if(patternMap == null ){
			patternMap = getOrgPatternMap();
		}
		// "分公司" and "省公司" must be checked before "公司", because both contain it. A keyword
		// anywhere in the name counts, at its very start too.
		if(name.lastIndexOf(ResManager.loadKDString("分公司", "OrgUtils_0", "bos-org-common", new Object[0]))>=0){
			org.set("orgpattern", patternMap.get(2));
		}
		else if(name.lastIndexOf(ResManager.loadKDString("省公司", "OrgUtils_1", "bos-org-common", new Object[0]))>=0){
			org.set("orgpattern", patternMap.get(2));
		}
		else if(name.lastIndexOf(ResManager.loadKDString("公司", "OrgUtils_2", "bos-org-common", new Object[0]))>=0){
			org.set("orgpattern", patternMap.get(1));
		}
		else if(name.lastIndexOf(ResManager.loadKDString("事业部", "OrgUtils_3", "bos-org-common", new Object[0]))>=0){
			org.set("orgpattern", patternMap.get(3));
		}
		else{
			// If fewer than four patterns exist, get(4) is null and the field is set to null.
			org.set("orgpattern", patternMap.get(4));
		}
	}
	
	/**
	 * 校验组织是否可以禁用
	 * @param orgId 组织ID
	 * @return 校验错误信息。如果返回为空字符，则校验通过
	 */
	public static String isDisableValid(Object orgId){
		String errorMsg = "";
		QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, Boolean.FALSE);
		QFilter viewFilter = new QFilter("view", QCP.equals, 1L);
		QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
		QFilter[] filters = {freezeFilter, viewFilter, orgFilter};
		// Any non-frozen structure row in view 1 for this org blocks disabling and returns message
		// M00129; otherwise the result is empty.
		if(QueryServiceHelper.exists("bos_org_structure", filters)) {
			errorMsg = OrgMessage.getMessage("M00129");
		}
		return errorMsg;
	}
	
	/**
	 * 获取组织排序编码，默认为长编码
	 * @return 排序编码
	 */
	public static String getOrgSortSchema(){
		return getOrgSortSchema(true);
	}
	
	/**
	 * 获取组织排序编码
	 * @param settingDefault 系统参数中未设置排序编码时，是否返回默认的长编码
	 * @return 排序编码,此参数直接返回系统参数中设置的值
	 */
	public static String getOrgSortSchema(boolean settingDefault){
		Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
		// A blank or missing "orgsortscheme" falls back to "longnumber", or to an empty string
		// when settingDefault is false.
		if(paramMap != null && !StringUtils.isBlank(paramMap.get("orgsortscheme"))){
			return paramMap.get("orgsortscheme").toString();
		}
		return settingDefault ? "longnumber" : "";
	}
	
	/**
     * 获取组织排序字段，默认为长编码
     * @return 排序编码
     */
    public static String getOrgSortFields() {
        return getOrgSortFields(true);
    }
	
	 /**
     * 获取组织排序字段
     * @param settingDefault 系统参数中未设置排序编码时，是否返回默认的长编码排序字段
     * @return 排序编码
     */
    public static String getOrgSortFields(boolean settingDefault) {
        // With settingDefault true, getOrgSortSchema never returns blank, so the early return
        // applies only when it is false.
        String orgSortScheme = getOrgSortSchema(settingDefault);
        if(!settingDefault && StringUtils.isBlank(orgSortScheme)){
            return "";
        }
        String sortFields = "";
        // Fields are paths from the org entity: its own number and name, with structure fields
        // behind the "structure." prefix.
        switch (orgSortScheme) {
            case "number":
                sortFields = "number";
                break;
            case "name":
                sortFields = "name";
                break;
            case "longnumber":
                sortFields = "structure.longnumber";
                break;
            case "fullname":
                sortFields = "structure.fullname";
                break;
            case "sortcode":
                sortFields = "structure.sortcode";
                break;
            // An unrecognized scheme falls back to long-number order.
            default:
            	sortFields = "structure.longnumber";
        }
        return sortFields;
    }
    
    /**
     * 获取组织结构表排序字段，默认为长编码
     * @return 组织结构排序编码
     */
    public static String getOrgStructureSortFields() {
        return getOrgStructureSortFields(true);
    }
	
	/**
     * 获取组织结构表排序字段
     * @param settingDefault 系统参数中未设置排序编码时，是否返回默认的长编码排序字段
     * @return 组织结构排序编码
     */
    public static String getOrgStructureSortFields(boolean settingDefault) {
        String orgSortScheme = getOrgSortSchema(settingDefault);
        if(!settingDefault && StringUtils.isBlank(orgSortScheme)){
            return "";
        }
        String sortFields = "";
        // Mirrors getOrgSortFields but from the structure entity: org fields take the "org."
        // prefix and structure fields are bare.
        switch (orgSortScheme) {
            case "number":
                sortFields = "org.number";
                break;
            case "name":
                sortFields = "org.name";
                break;
            case "longnumber":
                sortFields = "longnumber";
                break;
            case "fullname":
                sortFields = "fullname";
                break;
            case "sortcode":
                sortFields = "sortcode";
                break;
            default:
            	sortFields = "longnumber";
        }
        return sortFields;
    }
}
