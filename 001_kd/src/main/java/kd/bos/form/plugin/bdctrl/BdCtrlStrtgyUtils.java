/*
 * Reads base data control strategies and applies them to form and list views.
 * getShareInfoFromBdCtrlStrtgy finds the view record for a base data entity, then the strategy
 * that has an org entry for the given org. If there is none, it climbs to the first superior org
 * in the control view, and it fills two field-keyed maps of share and update flags.
 * setVisibleByBdCtrlStrtgy uses those maps to disable every field, hide non-shared ones and, in
 * edit status, re-enable updatable ones. setListVisibleByBdCtrlStrtgy queries strategies directly
 * to hide non-shared list columns.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 基础资料工具类
 */
public class BdCtrlStrtgyUtils {
    /**
     * Entity and entry keys used in the ORM queries below; the PROP_ constants further down are
     * field keys inside those entities and entries.
     */
    public static final String ENTITY_BASEDATAVIEW = "bd_basedataview";
    public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
    public static final String ENTRY_ORGSTRTGY = "entryentity";
    public static final String SUBENTRY_FIELDSTRTGY = "subentry_fieldstrtgy";
    public static final String ENTITY_ORG_VIEW = "bos_org_viewschema";
    
    public static final String PROP_BASEDATA = "basedata";
    public static final String PROP_BASEDATAVIEW = "basedataview";
    public static final String PROP_CREATEORG = "createorg";
    public static final String PROP_FIELDNUMBER = "fieldnumber";
    public static final String PROP_FIELDNAME = "fieldname";
    public static final String PROP_ISALLOWSHARE = "isallowshare";
    public static final String PROP_ISALLOWUPDATE = "isallowupdate";
    public static final String PROP_ID = "id";
    
    /**
     * 根据基础数据数据和某一组织，获取对该组织的(或对应上级组织的)数据控制策略的属性是否可修改
     * @param baseData 基础数据数据
     * @param orgId 基础数据数据拥有的组织
     * @param mapShare 字段-是否可共享
     * @param mapUpdate 字段-是否可修改
     */
    public static void getShareInfoFromBdCtrlStrtgy(String baseData, Long orgId, Map<String, Boolean> mapShare, Map<String, Boolean> mapUpdate){
    	ORM orm = ORM.create();
    	String selector = PROP_ID + "," + "ctrlview";
    	// Only id and ctrlview of the matching view record are selected; a null result means the
    	// base data has no view, and the caller's maps are left untouched.
    	DynamicObject entityBdView = orm.queryOne(ENTITY_BASEDATAVIEW, selector, new QFilter[]{new QFilter(PROP_BASEDATA, "=", baseData)});
    	
    	if(entityBdView == null)
    		return;
    	
    	String bdViewId = (String)entityBdView.get(PROP_ID);
    	Long ctrlviewID = (Long)entityBdView.get("ctrlview");
    	
    	// The filter on the entry's createorg means a strategy is returned only if one of its org
    	// entry rows belongs to orgId; its entries are read further down.
    	DynamicObject entityBdCtrlStrtgy = orm.queryOne(ENTITY_BDCTRLSTRTGY, new QFilter[]{new QFilter(PROP_BASEDATAVIEW, "=", bdViewId), new QFilter(ENTRY_ORGSTRTGY + "." + PROP_CREATEORG, "=", orgId)});
 
    	if(entityBdCtrlStrtgy == null){
    		// No strategy for this org, so the control view scheme is loaded and its number is
    		// used to look up the org's superiors within that view.
    		DynamicObject ctrlview = BusinessDataServiceHelper.loadSingleFromCache(ctrlviewID, ENTITY_ORG_VIEW);
    		List<Long> parentOrgIdList = OrgUnitServiceHelper.getSuperiorOrgs(ctrlview.getString("number"), orgId);
    		
    		if(parentOrgIdList != null && parentOrgIdList.size() > 0){
    			// Only the first superior is tried, by recursion; for org 300 with superiors [200,
    			// 100], the call repeats with 200, which in turn climbs to its own first superior.
    			// The recursion ends when a strategy is found or no superior is returned.
    			getShareInfoFromBdCtrlStrtgy(baseData, parentOrgIdList.get(0), mapShare, mapUpdate);
    		}
    		
    		return;
    	}
    	
    	DynamicObjectCollection entry = entityBdCtrlStrtgy.getDynamicObjectCollection(ENTRY_ORGSTRTGY);
    	Long createOrgId;
    	int entrySize = entry.size();
    	
		// A strategy can hold entries for several orgs; only the first row whose createorg equals
		// orgId is read, and the break below stops after it.
		for(int i = 0; i < entrySize; i ++){
			DynamicObject entryRow = entry.get(i);
			createOrgId = (Long)entryRow.get("createorg.id");
			
    		if(!createOrgId.equals(orgId))
    			continue;
    		
    		String ctrlStrategy = entryRow.getString("ctrlstrategy");

    		if(ctrlStrategy.equals("5")){
    			
    		}
    		
    		DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
			
    		for(DynamicObject subEntryRow : subEntry){
    			String fieldNumber = subEntryRow.getString(PROP_FIELDNUMBER);
    			String isAllowShare = subEntryRow.getString(PROP_ISALLOWSHARE);
    			String isAllowUpdate = subEntryRow.getString(PROP_ISALLOWUPDATE);
    			// A field is shareable unless its flag is "0", and updatable only if its flag is
    			// "1" and it is shareable; for share "0" and update "1" both results are false.
    			boolean bIsAllowShare = true;
    			boolean bIsAllowUpdate = false;
    			
    			if("0".equals(isAllowShare))
    				bIsAllowShare = false;
    			
    			//allowshare为true才需要统计是否可编辑属性，否则直接为不可编辑
    			if("1".equals(isAllowUpdate) && bIsAllowShare)
    				bIsAllowUpdate = true;
    			
    			// A repeated field number in the sub-entry overwrites the earlier value, so the
    			// last row wins.
    			mapShare.put(fieldNumber, bIsAllowShare);
    			mapUpdate.put(fieldNumber, bIsAllowUpdate);
    		}
    		
    		break;
		}
    }
    
    /**
     * 切除字段名中的实体名
     */
    public static String trimFieldNumber(String pFieldNumber){
    	// Keeps only the part after the last dot: "entity.name" gives "name", "a.b.c" gives "c",
    	// and a name without a dot is returned unchanged.
    	int lastDotIndex = pFieldNumber.lastIndexOf('.');
    
    	if(lastDotIndex != -1)
    		pFieldNumber = pFieldNumber.substring(lastDotIndex + 1, pFieldNumber.length());
    	
    	return pFieldNumber;
    }

    /**
     * 设置控件可见状态
     * @param baseData 基础资料
     * @param orgId 组织
     * @param fv 表单的formView
     * @param status 界面状态 
     * @return 该基础数据是否有数据控制策略（None可以看作一种数据控制策略）
     */
    public static boolean setVisibleByBdCtrlStrtgy(String baseData, Long orgId, IFormView fv, OperationStatus status){
    	Map<String, Boolean> mapShare = new HashMap<String, Boolean>();
    	Map<String, Boolean> mapUpdate = new HashMap<String, Boolean>();
    	getShareInfoFromBdCtrlStrtgy(baseData, orgId, mapShare, mapUpdate);

    	// An empty share map means no strategy was found for the org or any ancestor, or the
    	// matched entry had no field rows; the view is then left as it was.
    	if(mapShare.size() == 0)
    		return false;
    	
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(baseData);
		
		// Every property of the entity is disabled first, so any field without a true update flag
		// stays read-only.
		for(IDataEntityProperty prop : dt.getProperties())
			fv.setEnable(false, new String[]{trimFieldNumber(prop.getName())});
		
    	// Only fields with a false share flag are hidden; shareable fields keep whatever
    	// visibility they already had.
    	for(Map.Entry<String, Boolean> entry : mapShare.entrySet()){
			if(!entry.getValue())
				fv.setVisible(entry.getValue(), new String[]{trimFieldNumber(entry.getKey())});
		}

    	// Updatable fields are re-enabled only in edit status; in any other status every field
    	// stays disabled.
    	if(OperationStatus.EDIT == status){
	    	for(Map.Entry<String, Boolean> entry : mapUpdate.entrySet()){
	    		//ctrlstrategy字段不在此处设为可编辑
	    		if("ctrlstrategy".equals(entry.getKey()))
	    			continue;
	    		
				if(entry.getValue())
					fv.setEnable(entry.getValue(), new String[]{trimFieldNumber(entry.getKey())});
			}	
    	}
    	
    	return true;
    }
    
    /**
     * 设置列表页面列表中的字段是否可见
     * @param baseData 基础数据/基础数据视图
     * @param orgId 组织id
     * @param fv 列表页面的formView
     */
    public static void setListVisibleByBdCtrlStrtgy(String baseData, Long orgId, IFormView fv){
    	// Both filters must hold: the strategy's view belongs to this base data, and at least one
    	// field row under any org entry has isallowshare "0".
    	QFilter[] qfArr = new QFilter[2];
    	qfArr[0] = new QFilter(PROP_BASEDATAVIEW + "." + PROP_BASEDATA, "=", baseData);
    	qfArr[1] = new QFilter(ENTRY_ORGSTRTGY + "." + SUBENTRY_FIELDSTRTGY + "." + PROP_ISALLOWSHARE, "=", "0");
    	ORM orm = ORM.create();
    	DynamicObjectCollection col = orm.query(ENTITY_BDCTRLSTRTGY, qfArr);

    	// If no strategy matches, the list is left unchanged.
    	if(col == null || col.size() <= 0)
    		return;
    	
    	// Only the non-shared field rows under the org entry of orgId are hidden, in whichever
    	// strategy returned holds that entry.
    	for(DynamicObject strtgy : col)
    	for(DynamicObject ctrl : strtgy.getDynamicObjectCollection(ENTRY_ORGSTRTGY)){
			Long createOrgId = (Long)ctrl.get("createorg.id");
			
			if(!createOrgId.equals(orgId))
				continue;
			
			DynamicObjectCollection proEntry = ctrl.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
			
			for(DynamicObject obj : proEntry)
				if("0".equals(obj.getString(PROP_ISALLOWSHARE)))
					fv.setVisible(false, new String[]{obj.getString(PROP_FIELDNUMBER)});
		}
    }

    private boolean isCanModify()
    {
    	return false;
    }
}
