/*
 * Builds and edits the per-field control rules (whether each field of a base data entity may be
 * shared and whether it may be modified) in the "entryentity" grid of a dialog, then hands the
 * result back to the opening form. afterCreateNewData fills the grid from one of three sources, in
 * this order of preference: a rule string passed in as FOLDDATA, saved detail rows in
 * T_BD_CtrlStgyFieldDtl for the given entry id, or the default field configuration in
 * bd_ctrlstgyfieldcfg. While the user edits, turning sharing off forces modification off and locks
 * it on that row. Pressing btnok serializes every row into the same string format FOLDDATA uses
 * and returns it keyed by the org id. loadBaseDataProp, loadProp and loadFormMetaData build a
 * page-cache list of visible entity properties, which initialSubEntry turns into default rows.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表单插件
 * 主数据管控策略详情窗口
 */
public class BDCtrlStrategeDetailDialog extends AbstractFormPlugin {
	
	/**
	 * Keys of the custom params on the form show parameter; FOLDDATA carries a string in the
	 * format closeAndreturnData writes, and FCURRENTORGID is the key under which
	 * closeAndreturnData returns the org id.
	 */
	public final static String FENTRYID = "fentryid";
	public final static String FBASEID = "FBASEID";
	public final static String FORGID = "FOrgId";
	
	public final static String FCURRENTORGID = "currentOrg";
	public final static String FOLDDATA = "FOLDDATA";
	
	/**
	 * Field keys of the grid's entry rows; the database handler in afterCreateNewData also uses
	 * them as map keys, so a row map can be copied straight into the grid.
	 */
	private static final String PROP_FIELDSTRTGY_ID = "detailid";
	private static final String PROP_FIELDNUMBER = "fieldname";
	private static final String PROP_ISALLOWSHARE = "isallowshare";
	private static final String PROP_ISALLOWUPDATE = "isallowmodify";
	private static final String PROP_CNAME = "cname";

	private static final String ENTITY_ENTITYFORM = "bos_entitymeta";

	private static final String PROP_ID = "id";
	private static final String PROP_NUMBER = "number";
	private static final String PROP_NAME = "name";

	/**
	 * Suffix appended to the base data name to form the page cache key, so each entity gets its
	 * own cached property list.
	 */
	private static final String PAGECACHE_BDPROPLIST = "baseDataPropListCache";

	/**
	 * Default field configuration entity, always filtered by basedata equal to the base data name.
	 */
	private static final String ENTITY_CTRLSTGYFIELDCFG = "bd_ctrlstgyfieldcfg";
	
	/** 单据体实体标识 */
	private static final String MAIN_LIST = "entryentity";
	
	public static final String LOADED = "DATA_LOADED";
	
	@Override
	public void initialize() {
		// Registers btnok so that click receives its event and returns the rule string to the
		// parent.
		this.addClickListeners(new String[]{"btnok"});
	}
	
	/**
	 * 新建数据后，按上次策略、已保存的字段策略或默认字段配置填充分录
	 */
	@SuppressWarnings("unchecked")
	public void afterCreateNewData(EventObject e){
		Object entryId = this.getView().getFormShowParameter().getCustomParams().get(FENTRYID);
		Object baseId = this.getView().getFormShowParameter().getCustomParams().get(FBASEID);
		Object orgId = this.getView().getFormShowParameter().getCustomParams().get(FORGID);
		
		// Without an org id the dialog returns before clearing or filling the grid.
		if(orgId == null)
			return;
		
		// The base data name must arrive as a String; any other type makes this cast throw.
		String basedataName = (String) baseId; 
		/* 打开规则窗口时，取出属性集合，填充规则窗口中cname维度 */
		Map<String, String> proMap = getProMap(basedataName);
		
		// 清空分录
		this.cleanAllEntry();
		
		Object oldData = this.getView().getFormShowParameter().getCustomParams().get(FOLDDATA);
		//如果包含有上次策略body中的数据，那么策略填充从上次的字符串中取
		if(oldData != null){
			String lastRule = (String) oldData;
			// This parses the format written by closeAndreturnData, e.g.
			// "number:name-allowshare:true-allowupdate:false;number:code-allowshare:false-allowupdate:false".
			// Each non-empty segment must have three "-" parts, each with a ":"; otherwise indexing throws.
			// A field number that itself contains "-", ":" or ";" breaks the split.
			String[] fieldArray = lastRule.split(";");
			for(int i = 0; i < fieldArray.length; i++){
				if(fieldArray[i].isEmpty()){
					continue;
				}
				String[] field = fieldArray[i].split("-");
				String numberValue = field[0].split(":")[1];
				String allowShare = field[1].split(":")[1];
				String allowUpdate = field[2].split(":")[1];
				// createNewEntryRow's index is replaced by count minus one, the last row; for
				// example, after the third row is added the count is 3 and the row index is 2.
				int currentRow = this.getModel().createNewEntryRow(MAIN_LIST);
				currentRow = this.getModel().getEntryRowCount(MAIN_LIST);
				currentRow--;
				
				// If the field number is not in the configuration map, the name cell is set to
				// null.
				this.getModel().setValue(PROP_CNAME, proMap.get(numberValue), currentRow);
				this.getModel().setValue(PROP_FIELDNUMBER, numberValue, currentRow);
				// The flags are set as the strings "true" or "false" parsed from the rule text.
				this.getModel().setValue(PROP_ISALLOWSHARE, allowShare, currentRow);
				this.getModel().setValue(PROP_ISALLOWUPDATE, allowUpdate, currentRow);
			}
			
			// Returning here keeps saved rows or defaults from being appended after the restored
			// rows.
			return;
		}
		
		// 如果fentryid不为空，查询分录和单据体相关联的字段策略信息
		if(entryId != null && !StringUtils.isEmpty(entryId.toString().trim())){
			// Ordering by fseq restores the rows in the order they were saved.
			String sql = "select fdetailId,ffieldnumber,fisallowshare,fisallowupdate from T_BD_CtrlStgyFieldDtl where FENTRYID = ? order by fseq asc";
			List<Map<String, Object>> docFieldStrtgy = DB.query(DBRoute.basedata, sql, new Object[]{entryId}, new ResultSetHandler<List<Map<String, Object>>>() {
	            @Override
	            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
	                List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(16);
	                while (rs.next()) {
	                    Map<String, Object> map = new HashMap<String, Object>();
	                    map.put(PROP_FIELDSTRTGY_ID, rs.getObject("fdetailId"));
	                    map.put(PROP_FIELDNUMBER, rs.getObject("ffieldnumber"));
	                    map.put(PROP_ISALLOWSHARE, rs.getObject("fisallowshare"));
	                    map.put(PROP_ISALLOWUPDATE, rs.getObject("fisallowupdate"));
	                    result.add(map);
	                }
	                return result;
	            }
			});
			
			// A null or empty result falls through to the configured defaults, just as a blank
			// entry id does.
			if(docFieldStrtgy != null && docFieldStrtgy.size() > 0){
				for(int i = 0; i < docFieldStrtgy.size(); i++){
					int currentRow = this.getModel().createNewEntryRow(MAIN_LIST);
					currentRow = this.getModel().getEntryRowCount(MAIN_LIST);
					currentRow--;
					
					// Keeping the saved detail id lets a restored row be matched to its stored
					// record; default rows set it to null instead.
					this.getModel().setValue(PROP_FIELDSTRTGY_ID, docFieldStrtgy.get(i).get(PROP_FIELDSTRTGY_ID), currentRow);
					this.getModel().setValue(PROP_CNAME, proMap.get(docFieldStrtgy.get(i).get(PROP_FIELDNUMBER)), currentRow);
					this.getModel().setValue(PROP_FIELDNUMBER, docFieldStrtgy.get(i).get(PROP_FIELDNUMBER), currentRow);
					this.getModel().setValue(PROP_ISALLOWSHARE, docFieldStrtgy.get(i).get(PROP_ISALLOWSHARE), currentRow);
					this.getModel().setValue(PROP_ISALLOWUPDATE, docFieldStrtgy.get(i).get(PROP_ISALLOWUPDATE), currentRow);
				}
			}else{
				handleBaseData(basedataName);
			}
		}else{
			handleBaseData(basedataName);
		}
	}
	
	/**
	 * 生成属性列表
	 * 
	 * @param basedataName   主数据名称
	 * @return 字段标识到字段名称的映射
	 */
	private Map<String, String> getProMap(String basedataName) {
		
		// An empty map is returned when no configuration exists, so every name cell filled from it
		// becomes null.
		Map<String, String> proMap = new HashMap<String, String>(16);
		
		// select properties
		String selectProperties = PROP_NAME + " ," + PROP_NUMBER + " ," + PROP_ISALLOWSHARE + " ," + PROP_ISALLOWUPDATE;

		QFilter[] filters = new QFilter[] { new QFilter("basedata", "=", basedataName) };
		// Results come from the cache keyed by primary key; if two configs share a number, the one
		// iterated later wins.
		Map<Object, DynamicObject> dots = BusinessDataServiceHelper.loadFromCache(ENTITY_CTRLSTGYFIELDCFG,
				selectProperties, filters);
		
		if (null == dots || dots.size() == 0)
			return proMap;

		String proNumber = null;
		String proName = null;
			
		for (DynamicObject dot : dots.values()) {
			proNumber = dot.getString(PROP_NUMBER);
			proName = dot.getString(PROP_NAME);
			proMap.put(proNumber, proName);
		}
		
		return proMap;
	}
		
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// Only the first change set entry is read, so its row index decides which row's rule is
		// adjusted.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();

		int rowIndex = e.getChangeSet()[0].getRowIndex();
		
		if (PROP_ISALLOWSHARE.equals(propName) || PROP_ISALLOWUPDATE.equals(propName)) {
			setRowRule(propName, newValue, oldValue, rowIndex);
		}
	}
	
	private void setRowRule(String propName, Object newValue, Object oldValue, int rowIndex) {
		
		// Only Boolean values are handled; turning sharing off writes that same false into the
		// modify flag and disables the cell, while turning it on re-enables the cell but leaves
		// the flag unchanged.
		if(PROP_ISALLOWSHARE.equals(propName) && newValue instanceof Boolean){
			if(!(Boolean) newValue){ // 不允许共享时，不允许修改
				this.getModel().setValue(PROP_ISALLOWUPDATE, newValue, rowIndex);
				
				this.getView().setEnable(false, rowIndex, new String[] {PROP_ISALLOWUPDATE });
			}else{						// 允许共享时，允许修改
				this.getView().setEnable(true, rowIndex, new String[] {PROP_ISALLOWUPDATE });
			}
		}
	}
	
	/**
	 * 生成默认的分录数据
	 * 从主数据控制策略字段配置中获取值
	 * 
	 * @param basedataName   主数据名称
	 */
	private void handleBaseData(String basedataName){
		
		// select properties
		String selectProperties = PROP_NAME + " ," + PROP_NUMBER + " ," + PROP_ISALLOWSHARE + " ," + PROP_ISALLOWUPDATE;

		QFilter[] filters = new QFilter[] { new QFilter("basedata", "=", basedataName) };
		// Uses the same filter as getProMap but loads directly rather than from the cache, one
		// grid row per config record.
		DynamicObject[] dots = BusinessDataServiceHelper.load(ENTITY_CTRLSTGYFIELDCFG,
				selectProperties, filters);
		
		if (null == dots || dots.length == 0)
			return;
		
		for(DynamicObject dot : dots){
			int currentRow = this.getModel().createNewEntryRow(MAIN_LIST);
			currentRow = this.getModel().getEntryRowCount(MAIN_LIST);
			currentRow--;
			
			// A null detail id marks the row as not yet saved.
			this.getModel().setValue(PROP_FIELDSTRTGY_ID, null, currentRow);
			this.getModel().setValue(PROP_CNAME, dot.get(PROP_NAME), currentRow);
			this.getModel().setValue(PROP_FIELDNUMBER, dot.get(PROP_NUMBER), currentRow);
			this.getModel().setValue(PROP_ISALLOWSHARE, dot.get(PROP_ISALLOWSHARE), currentRow);
			this.getModel().setValue(PROP_ISALLOWUPDATE, dot.get(PROP_ISALLOWUPDATE), currentRow);
		}
	}
	
	private void handleMetaData(Object baseId){
		String basedataName = (String) baseId;
		initialSubEntry(basedataName);
	}
	
	/**
	 * 根据主数据完成分录属性的初始化
	 */
	private void initialSubEntry(String basedataName) {
		// Reads the "id:name,id:name" string that loadBaseDataProp caches; if nothing is cached,
		// no rows are added.
		String strBdProp = this.getPageCache().get(basedataName + PAGECACHE_BDPROPLIST);
		if (StringUtils.isEmpty(strBdProp)) {
			return;
		}

		String[] arrFields = strBdProp.split(",");
		
		EntryGrid eg = getView().getControl(MAIN_LIST);
        eg.getEntryState().getSelectedRows();
		
		for(int i = 0; i < arrFields.length; i++){
			// Only pairs that split into exactly two parts become rows, so a display name
			// containing ":" is skipped.
			String[] filedArray = arrFields[i].split(":");
			if(filedArray.length == 2){
				
				int currentRow = this.getModel().createNewEntryRow(MAIN_LIST);
				currentRow = this.getModel().getEntryRowCount(MAIN_LIST);
				currentRow--;
				
				this.getModel().setValue(PROP_FIELDSTRTGY_ID, null, currentRow);
				this.getModel().setValue(PROP_CNAME, filedArray[1], currentRow);
				this.getModel().setValue(PROP_FIELDNUMBER, filedArray[0], currentRow);
				// Rows built from the property list default to shared and not modifiable.
				this.getModel().setValue(PROP_ISALLOWSHARE, true, currentRow);
				this.getModel().setValue(PROP_ISALLOWUPDATE, false, currentRow);
			}
		}
	}
	
	/**
	 * 清空所有分录信息
	 */
	private void cleanAllEntry(){
		this.getModel().deleteEntryData(MAIN_LIST);
	}
	
	@SuppressWarnings("unchecked")
	private void loadBaseDataProp(String baseDataName) {

		// 已缓存时不再重复查询
		String cache = this.getPageCache().get(baseDataName + PAGECACHE_BDPROPLIST);
		if(cache != null && cache.trim().length() != 0){
			return;
		}
		
		MainEntityType mainEntityType = EntityMetadataCache
				.getDataEntityType(baseDataName);
		String baseDataId = queryBaseDataIdByName(baseDataName);
		
		DataEntityPropertyCollection depc = mainEntityType.getProperties();
		StringBuilder sbBdProp = new StringBuilder();

        // The language tag's hyphen becomes an underscore, for example zh-CN becomes zh_CN, and
        // this form is used to look up display names in loadProp.
        String langTag = RequestContext.get().getLang().getLangTag();
        langTag = langTag.replaceAll("-", "_");
		int depcCount = depc.size();
		String prefixId = "";
		String prefixName = "";
		
		HashMap<String, String> mapCtrlVisible = new HashMap<String, String>();
		// The visible-control map must be filled before the loop, because loadProp drops any
		// property whose name is not a key in it.
		loadFormMetaData(mapCtrlVisible, baseDataId);
		
		for (int i = 0; i < depcCount; i++) {
			IDataEntityProperty idep = depc.get(i);
			loadProp(idep, langTag, sbBdProp, i, depcCount, prefixId, prefixName,mapCtrlVisible);
		}
		
		String strBdProp = sbBdProp.toString();
		// Each pair loadProp appends ends with a comma, so the last comma is trimmed before
		// caching.
		if(strBdProp.endsWith(",")){
			strBdProp = strBdProp.substring(0, strBdProp.length() - 1);
		}
		// 以基础资料名称为键缓存属性列表
		this.getPageCache().put(baseDataName + PAGECACHE_BDPROPLIST, strBdProp);
	}
	
	/**
	 * 根据名称查找基础资料Id
	 * @param baseDataName   基础资料名称
	 * @return 基础资料Id
	 */
	private String queryBaseDataIdByName(String baseDataName){
		 ORM orm = ORM.create();
		 
		 // Looks up the entity metadata record whose number equals the entity name; if none
		 // matches, dyObj is null and the following get throws.
		 DynamicObject dyObj = orm.queryOne(ENTITY_ENTITYFORM, "id", new QFilter[]{new QFilter("number", "=", baseDataName)});
		 return (String) dyObj.get(PROP_ID);
	}
	
	
	@SuppressWarnings("unchecked")
	private boolean loadProp(IDataEntityProperty property, String langTag, StringBuilder sbBdProp, int index, int count, String prefixId, String prefixName,HashMap<String, String> mapCtrlVisible) {
		// Entry properties are walked recursively, and their ids and display names become dotted
		// prefixes; for example, entry "items" with property "qty" yields "items.qty:Items.Qty".
		if (property instanceof EntryProp) {
			EntryProp ep = (EntryProp) property;
			String entryId = ep.getName();				// id
			String entryName = ep.getDisplayName().get(langTag);		// name
			
			if (entryName == null || entryName.trim().equals("")) {
				entryName = entryId;
			}
			
			DynamicObjectType dot = ep.getDynamicCollectionItemPropertyType();
			DataEntityPropertyCollection depc = dot.getProperties();
			int depcCount = depc.size();
			
			// The extended prefixes are local to this call, so sibling properties at the outer
			// level keep the shorter prefix.
			if (prefixId != null && !prefixId.trim().equals("")) {
		        prefixId = prefixId + "." + entryId;
			} else {
				prefixId = entryId;
			}
			
			if (prefixName != null && !prefixName.trim().equals("")) {
				prefixName = prefixName + "." + entryName;
			} else {
				prefixName = entryName;
			}
			
			for (int j = 0; j < depc.size(); j++) {
				IDataEntityProperty idep = depc.get(j);
				loadProp(idep, langTag, sbBdProp, j, depcCount, prefixId, prefixName,mapCtrlVisible);
			}
		} else {

			// Every property that is not an entry is cast to DynamicProperty.
			DynamicProperty dp = (DynamicProperty) property;
			String propId = dp.getName();				// id
			
			if(propId != null){
				// Properties named id, seq or MultiLanguageText, those ending in "_Id", and those
				// with no visible control are left out of the list.
				if(propId.equals("id")){		// id字段不显示
					return false;
				}
				
				if(propId.endsWith("_Id")){
					return false;
				}
				
				if(propId.equals("MultiLanguageText")){
					return false;
				}
				
				if(propId.equals("seq")){
					return false;
				}
				
				if(!mapCtrlVisible.containsKey(propId)){
					return false;
				}
			}

			String displayName = "";
			if(dp.getDisplayName() != null)
				displayName = dp.getDisplayName().get(langTag);			// name
			
			// Without a display name in the current language, the property id is used instead.
			if (displayName == null || displayName.trim().equals("")) {
				displayName = propId;
			}
			
			if (prefixId != null && !prefixId.trim().equals("")) {
				propId = prefixId + "." + propId;
			}
			
			if (prefixName != null && !prefixName.trim().equals("")) {
				displayName = prefixName + "." + displayName;
			}
			// Each kept property is appended as "id:name,", which is the format initialSubEntry
			// splits.
			sbBdProp.append(propId).append(":").append(displayName).append(",");
		}
		return true;
	}
	
	private void loadFormMetaData(HashMap<String, String> mapCtrlVisible,String formId) {
		// Reads the form metadata by the id that queryBaseDataIdByName returned.
		MetadataReader reader = new MetadataReader(false);
		FormMetadata fmd = reader.readMeta(formId, MetaCategory.Form);
		List<ControlAp<?>> listCtrlAp = fmd.getItems();
		
		for(ControlAp<?> ctrlAp : listCtrlAp){
			// Containers and buttons are skipped, so only field-like controls can make a property
			// visible.
			if(ctrlAp instanceof ContainerAp || ctrlAp instanceof ButtonAp){
				continue;
			}
			
			String ctrlKey = ctrlAp.getKey();
			String ctrlVisible = ctrlAp.getVisible();
			
			// A control counts as visible only if its visible setting contains "view"; its key is
			// later matched against property names in loadProp.
			if(!ctrlVisible.contains("view")){
				continue;
			}
			
			mapCtrlVisible.put(ctrlKey, ctrlVisible);
		}
	}
	
	/**
	 * 关闭窗口并返回策略字符串
	 */
	private void closeAndreturnData(){
		/**
		 * 每行规则为
		 * number:字段标识-allowshare:是否共享-allowupdate:是否允许修改，行之间以分号分隔
		 */
		Map<String, Object> para = new HashMap<String, Object>();
		// itemId, metaType, propertyName and the entry id are passed back unchanged so the parent
		// can tell which item the rules belong to.
		para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
		para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
		para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
		
		Object entryId = this.getView().getFormShowParameter().getCustomParams().get(FENTRYID);
		para.put(FENTRYID, entryId);
		
		int rowNumber = this.getModel().getEntryRowCount(MAIN_LIST);
		StringBuilder sb = new StringBuilder();
		String allowShareNum = "number";
		String allowShareValue = "allowshare";
		String allowShareUpdate = "allowupdate";
		
		// Rows are joined with ";", for example
		// "number:code-allowshare:true-allowupdate:false;number:name-allowshare:false-allowupdate:false";
		// a null cell is written as "null".
		for (int i = 0; i < rowNumber; i++) {
			if (i != 0) {
				sb.append(";");
			}
			
			sb.append(allowShareNum).append(":")
				.append(this.getModel().getValue(PROP_FIELDNUMBER, i)).append("-");
			sb.append(allowShareValue).append(":")
				.append(this.getModel().getValue(PROP_ISALLOWSHARE, i)).append("-");
			sb.append(allowShareUpdate).append(":")
				.append(this.getModel().getValue(PROP_ISALLOWUPDATE, i));
		}
		
		// String.valueOf turns a missing org id into "null", and that text becomes the key.
		String orgId = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get(FORGID));
		// The rule string is stored under the org id value itself, and currentOrg holds that id so
		// the parent knows which key to read.
		para.put(orgId, sb.toString());
		para.put(FCURRENTORGID, orgId);
		
		// Data is returned before the view closes.
		this.getView().returnDataToParent(para);
		
		this.getView().close();
		
	}
	
	@Override
	public void click(EventObject evt) {
		// The event source is assumed to be a Button; the keys are compared ignoring case.
		Button btn = (Button) evt.getSource();
		
		if("btnok".equalsIgnoreCase(btn.getKey())){
			this.closeAndreturnData();
		}else if("exit".equalsIgnoreCase(btn.getKey())){
			this.getView().close();
		}
	} 

}
