package kd.bos.permission.formplugin.plugin;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRuleInfo.BdPropsDataRule;
import kd.bos.permission.model.DataRuleInfo.PermItemsDataRule;
import kd.bos.permission.model.DataRulesDimAssignInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.util.StringUtils;

public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
	private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);
    private String curCtrlType = null;
    private String curCtrlTypeEntNum = null;

	/**
	 * When "show_datarulesetup" is off, both filters are set to empty sets. Otherwise they are
	 * split from the "entityNum@appId" keys.
	 */
	private void setDataRuleTreeUtilFilterInfo(){
		boolean ifShowHasSetDataRule = (boolean) this.getModel().getValue("show_datarulesetup");
		
		Set<String> filterAppIds = new HashSet<String>(16);
		Set<String> filterEntityNums = new HashSet<String>(16);
	
		if(ifShowHasSetDataRule){
			Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
			for(String entKey : hasSetDataRuleEntKeys){
				if(StringUtils.isEmpty(entKey)){
					continue;
				}
				String[] entKeyArr = entKey.split("@");
				if(ArrayUtils.isEmpty(entKeyArr)){
					continue;
				}
				filterEntityNums.add(entKeyArr[0]);
				filterAppIds.add(entKeyArr[1]);
			}
		}
		
		dataRuleTreeUtil.setFilterAppIds(filterAppIds);
		dataRuleTreeUtil.setFilterEntNums(filterEntityNums);
	}
	
	/**
	 * Keys have the form "entityNum@appId". They are loaded from the service once per page and
	 * then read from the page cache. An empty result is stored as "[]", which is not empty, so it
	 * is not queried again.
	 */
	private Set<String> getHasSetDataRuleEntKeys(){
		Set<String> hasSetDataRuleEntKeys = new HashSet<>();
		String hasSetEntKeysCache = permPageCacheUtil.get("pageCache_DataRule_hasSetEntKeys");
		if(StringUtils.isEmpty(hasSetEntKeysCache)){
			Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
			if(userId != null) {
				Long curSelDimObjId = this.getCurSelDimObjId();
				PermissionServiceImpl psi = new PermissionServiceImpl();
				
				DataRulesInfo queryUserDataRulesInfo = psi.queryUserDataRules(userId, curSelDimObjId,this.curCtrlTypeEntNum);
				if(queryUserDataRulesInfo !=null){
					List<DataRulesEntryInfo> entryInfos = queryUserDataRulesInfo.getEntryInfos();
					if(entryInfos != null && !entryInfos.isEmpty()){
						for(DataRulesEntryInfo drei : entryInfos){
							if(drei == null){
								continue;
							}
							String appId = drei.getAppId();
							String entityNum = drei.getEntityNum();
							String entityKey = entityNum + "@" + appId;
							hasSetDataRuleEntKeys.add(entityKey);
						}
					}
				}
			}
			
			permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys", SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
		}else{
			hasSetDataRuleEntKeys = (Set<String>)(SerializationUtils.fromJsonString(hasSetEntKeysCache,Set.class));
		}
		
		return hasSetDataRuleEntKeys;
	}

    /**
     * Clears both rule grids and the tree before rebuilding, so no rows stay from the previously
     * focused entity.
     */
    private void refreshDataRuleTreeView(String orgId, boolean showHasSet) {

        this.clearAllEntryRow("entryentity_datarule");
        this.clearAllEntryRow("entryentity_bddatarule");

        dataRuleTreeView.deleteAllNodes();

        if (showHasSet) {
            TreeNode rootNode = allFuncPermTreeUtil.createRootNode(AllFuncPermTreeUtil.getDataRuleRootNodeName());

            setDataRuleTreeUtilFilterInfo();
            Set<String> filterEntNums = dataRuleTreeUtil.getFilterEntNums();
            // With the filter on and no entity holding a rule, only a childless root is shown. An
            // empty filter set must not reach addCloudNode.
            if(filterEntNums != null && filterEntNums.isEmpty()){
            	rootNode.setChildren(null);
            	
                dataRuleTreeView.addNode(rootNode);
                return;
            }

            dataRuleTreeUtil.addCloudNode(rootNode, null, true);
            dataRuleTreeView.expand(rootNode.getId());
        } else {
            initialDataRuleTreeUtil();
        }

    }
	
	private void refreshDataRuleList(){
		if (this.hasEnableOldDataRule) {
			return;
		}
		boolean dataChanged = this.getModel().getDataChanged();
		
		this.clearAllEntryRow("entryentity_datarule");
		this.clearAllEntryRow("entryentity_bddatarule");
		
		String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
		Long curSelDimObjId = this.getCurSelDimObjId();
		// A focused node without an entity number has no rules to edit, so both rule tabs are
		// hidden.
		if((entityInfo == null)|| (entityInfo.length ==0) || (entityInfo[1] == null)){
			this.getView().setVisible(Boolean.FALSE, new String[] { "tabpage_bddatarule", "tabpage_datarule" });
			return ;
		}
		this.getView().setVisible(Boolean.TRUE, new String[] { "tabpage_bddatarule", "tabpage_datarule" });
		
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		String entityKey = entityNum+"@"+appId;
		
		StringBuilder hasLoadedFlag = new StringBuilder();
		DataRuleInfo dataRuleInfoFromCache = this.getDataRuleInfoFromCache(entityKey, curSelDimObjId,hasLoadedFlag);
		
		// A cached marker means this entity was already resolved for this dimension object, so the
		// data is not queried again and the grids stay cleared.
		if("flag_EmptyData".equals(hasLoadedFlag.toString()) || "flag_DeleteData".equals(hasLoadedFlag.toString())){
			return ;
		}else{
			if(dataRuleInfoFromCache == null){
				DataRuleInfo dataRuleInfoFromData = this.getDataRuleInfoFromData(entityKey, curSelDimObjId);
				if(dataRuleInfoFromData == null){
					// Caching the empty marker when the data holds no rule keeps later focus
					// changes on this entity from repeating the service query.
					this.setDataRuleInfoToCache(entityKey, curSelDimObjId, null, true, Boolean.FALSE);
				}else{
					this.setDataRuleInfoToCache(entityKey, curSelDimObjId, dataRuleInfoFromData, false, Boolean.FALSE);
					dataRuleInfoFromCache = dataRuleInfoFromData;
				}
			}
		}
		
		this.fillDataRuleListByInfo(dataRuleInfoFromCache);

		this.getView().updateView("entryentity_datarule");
		this.getView().updateView("entryentity_bddatarule");
		
        // Filling the grids can mark the model dirty. The earlier flag is restored so that merely
        // viewing a rule doesn't count as an edit.
        if (!dataChanged) {
			this.setDataChanged(false);
		}
	}
	
	/**
	 * Looks up one entity's rule in the page cache "dataRuleCache", a JSON map of dimension object
	 * id (as a string) to a map of "entityNum@appId" to rule JSON or a marker. A null return with
	 * an empty hasLoadedFlag means "not cached yet", so the caller must query the data; a marker
	 * in hasLoadedFlag means it was already loaded and has nothing to show.
	 */
	private DataRuleInfo getDataRuleInfoFromCache(String entKey,Long dimObjId,StringBuilder hasLoadedFlag){
		String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
		// The literal "null" is treated the same as an absent cache.
		if((!StringUtils.isEmpty(allDataRuleJsonStr)) && (!"null".equals(allDataRuleJsonStr))){
			Map<String,Map<String,String>> oneDimObjDataRuleMap =(Map<String,Map<String,String>>) SerializationUtils.fromJsonString(allDataRuleJsonStr,Map.class);
			if(oneDimObjDataRuleMap == null){
				return null;
			}
			Map<String, String> entDataRuleMap = oneDimObjDataRuleMap.get(String.valueOf(dimObjId));
			if(entDataRuleMap == null){
				return null;
			}
			String entDataRuleJsonStr = entDataRuleMap.get(entKey);
			if(StringUtils.isEmpty(entDataRuleJsonStr)){
				return null;
			}
			
			// Entities cached as empty or deleted report their marker through hasLoadedFlag
			if("flag_EmptyData".equals(entDataRuleJsonStr) || "flag_DeleteData".equals(entDataRuleJsonStr)){
				hasLoadedFlag.append(entDataRuleJsonStr);
				return null;
			}else{
				try{
					DataRuleInfo dri = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleJsonStr);
					return dri;
				}catch(Exception e){
					logger.error("发现数据规则的方案内容存在问题：",e);
					return null;
				}
			}
		}else{
			// Seeds the cache with an empty map so later reads find valid JSON.
			Map<String,String> allDataRuleMap = new HashMap<String, String>();
			String allDataRuleMapJsonStr = SerializationUtils.toJsonString(allDataRuleMap);
			
			permPageCacheUtil.put("dataRuleCache", allDataRuleMapJsonStr);
		}
		return null;
	}

	/**
	 * Takes the first assignment whose dimension type equals curCtrlType and whose dimension
	 * objects contain curSelDimObjId. Inside it, returns the first entry matching both entity
	 * number and app id. Null when nothing matches.
	 */
	private DataRuleInfo getDataRuleInfoFromData(String entityKey,Long curSelDimObjId) {
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		
		String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
		String appId = entityKey.substring(entityKey.indexOf('@') + 1);

		PermissionServiceImpl psi = new PermissionServiceImpl();
		AssignDataRulesInfo assignDataRules = psi.queryUserDataRules(userId);
		
		if(assignDataRules == null){
			return null;
		}
		
		List<DataRulesDimAssignInfo> assignInfoList = assignDataRules.getAssignInfoList();
		if((assignInfoList == null)|| (assignInfoList.isEmpty())){
			return null;
		}
		
		
        for (DataRulesDimAssignInfo drdai : assignInfoList) {
        	if(drdai == null){
        		continue;
        	}
        	drdai.getDataRulesInfo();
        	
        	String tempDimTypeNum = drdai.getDimTypeNum();
        	Map<Long, Boolean> dimObjInfo = drdai.getDimObjInfo();
        	if(!(curCtrlType.equals(tempDimTypeNum) && dimObjInfo.get(curSelDimObjId) != null)){
        		continue;
        	}
        	
        	DataRulesInfo tempDri = drdai.getDataRulesInfo();
        	if(tempDri == null){
        		continue;
        	}
        	List<DataRulesEntryInfo> entryInfos = tempDri.getEntryInfos();
    		if(entryInfos == null || entryInfos.isEmpty()){
    			continue;
    		}
    		for(DataRulesEntryInfo drei : entryInfos){
    			if(drei == null){
    				continue;
    			}
    			
    			if(entityNum.equals(drei.getEntityNum()) && appId.equals(drei.getAppId())){
    				return drei.getDataRule();
    			}
    		}
        }
        return null;
        
	}
	
	private void setAllDataRuleInfoToCacheFromDB(){
		String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
		Map<String,String> dataRuleMap = null;
		if(StringUtils.isEmpty(allDataRuleJsonStr)){
			dataRuleMap = new HashMap<String, String>();
		}else{
			dataRuleMap = (Map<String,String>) SerializationUtils.fromJsonString(allDataRuleJsonStr,Map.class);
		}
		
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		
		permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(dataRuleMap));
	}
	
	/**
	 * Writes one entity's rule state for one dimension object and keeps the "has set" key set in
	 * step, since that set drives the tree filter. A true deleteDataFlag wins over emptyDataFlag;
	 * null counts as false. A rule whose two lists are both empty is stored as the delete marker,
	 * not as JSON.
	 */
	private void setDataRuleInfoToCache(String entityKey, Long curSelDimObjId, DataRuleInfo dataRuleInfo,
			boolean emptyDataFlag, Boolean deleteDataFlag) {
		String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
		Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
		Map<String, Map<String, String>> allDataRuleMap = null;
		if (StringUtils.isEmpty(allDataRuleJsonStr)) {
			allDataRuleMap = new HashMap<>();
		} else {
			allDataRuleMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(allDataRuleJsonStr,
					Map.class);
		}
		String jsonStr = "";
		if (deleteDataFlag != null && deleteDataFlag) {
			allDataRuleMap.computeIfAbsent(String.valueOf(curSelDimObjId), k -> new HashMap<String, String>())
					.put(entityKey, "flag_DeleteData");
			hasSetDataRuleEntKeys.remove(entityKey);
		} else if (emptyDataFlag) {
			allDataRuleMap.computeIfAbsent(String.valueOf(curSelDimObjId), k -> new HashMap<String, String>())
					.put(entityKey, "flag_EmptyData");
			hasSetDataRuleEntKeys.remove(entityKey);
		} else {
			jsonStr = DataRuleInfoSerializeUtil.toJsonStr(dataRuleInfo);
			if (CollectionUtils.isEmpty(dataRuleInfo.getBdPropsDataRule())
					&& CollectionUtils.isEmpty(dataRuleInfo.getPermItemsDataRule())) {
				hasSetDataRuleEntKeys.remove(entityKey);
				jsonStr = "flag_DeleteData";
			} else {
				hasSetDataRuleEntKeys.add(entityKey);
			}
			String strDimObjIdIntoCache = "";
			strDimObjIdIntoCache = String.valueOf(curSelDimObjId);
			allDataRuleMap.computeIfAbsent(strDimObjIdIntoCache, k -> new HashMap<String, String>())
					.put(entityKey, jsonStr);
		}
		permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(allDataRuleMap));
		setHasSetEntKeysInfoToCache(hasSetDataRuleEntKeys);
	}
	
	private void setHasSetEntKeysInfoToCache( Set<String> hasSetDataRuleEntKeys){
		permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys", SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
	}
	
	/**
	 * Runs between beginInit and endInit so the rows it creates don't fire change handling as user
	 * edits. A null rule leaves the grids empty.
	 */
	private void fillDataRuleListByInfo(DataRuleInfo entDataRuleInfo){
		if(entDataRuleInfo == null){
			return ;
		}
		
		this.getModel().beginInit();
		
		List<PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		// Rows without a permission item id or a rule id are skipped, since neither grid column
		// can be filled.
		if(!CollectionUtils.isEmpty(permItemsDataRule)){
			for(PermItemsDataRule pidr : permItemsDataRule){
				String permItemId = pidr.getPermItemId();
				if(StringUtils.isEmpty(permItemId)){
					continue;
				}
				
				DataRuleInfo dri = pidr.getDataRule();
				if(dri == null){
					continue;
				}
				Long dataRuleId = dri.getId();
				if(dataRuleId == null){
					continue;
				}
				
				int newIndex = this.getModel().createNewEntryRow("entryentity_datarule");
				this.getModel().setValue("permitem", permItemId, newIndex);
				this.getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		List<BdPropsDataRule> bdPropsDataRule = entDataRuleInfo.getBdPropsDataRule();
		if(!CollectionUtils.isEmpty(bdPropsDataRule)){
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			
			Map<String, IDataEntityProperty> allFields = met.getAllFields();
			// Join entity fields are indexed by entity name so that keys of the form
			// "subEntity.field" can be resolved below.
			Map<String,Map<String,IDataEntityProperty>> subEntFieldsInfo = new HashMap<>();
			if(met instanceof QueryEntityType){
				QueryEntityType qet = (QueryEntityType)met;
				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
				for(MainEntityType subMet : subEntTypeList){
					String subEntNum = subMet.getName();
					Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
				}
			}
			
			for(BdPropsDataRule bpdr:bdPropsDataRule){
				String propEntNum = bpdr.getPropEntNum();
				if(StringUtils.isEmpty(propEntNum)){
					continue;
				}
				
				String propKey = bpdr.getPropKey();
				if(StringUtils.isEmpty(propKey)){
					continue;
				}
				
				DataRuleInfo dri = bpdr.getDataRule();
				if(dri == null){
					continue;
				}
				Long dataRuleId = dri.getId();
				
				int newIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
				this.getModel().setValue("bdpropkey", propKey, newIndex);
				
				String bdPropName = "";
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null){
					bdPropName = idep.getDisplayName().getLocaleValue();
				}else{
					// A key not among the main entity's fields is read as "joinEntity.field". For
					// example, "org.name" looks up "name" in the join entity "org".
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || (propKeys.length < 2)){
						continue;
					}
					Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null){
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null){
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				this.getModel().setValue("bdpropname", bdPropName, newIndex);
				this.getModel().setValue("bdentity", propEntNum, newIndex);
				this.getModel().setValue("bddatarule", dataRuleId, newIndex);
			}
		}
		
		this.getModel().endInit();
	}
	
	/**
	 * Rebuilds the cached rule for the entity focused in the tree from every row of the edited
	 * grid. The other grid's list is kept as cached. Rows missing any required value are dropped.
	 */
	private void setDataRulePageCacheByView(String entryEntityKey){
		String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
		if((entityInfo == null)|| (entityInfo.length ==0)){
			return ;
		}
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		String entityKey = entityNum + "@" + appId;
		
		Long curSelDimObjId = this.getCurSelDimObjId();
		StringBuilder hasLoadedFlag = new StringBuilder();
		DataRuleInfo dataRuleInfoFromCache = this.getDataRuleInfoFromCache(entityKey, curSelDimObjId, hasLoadedFlag);
		
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		
		// No cached rule yet, so a new one is created. Its number joins user id, dimension object
		// id, entity key and a timestamp. For example, user 10, object 20 and "bd_a@app1" give
		// "10_20_bd_a@app1_" plus the time. The name is set only for the current language.
		if(dataRuleInfoFromCache == null){
			dataRuleInfoFromCache = new DataRuleInfo();
			
			dataRuleInfoFromCache.setAppId(appId);
			dataRuleInfoFromCache.setDetail(false);
			dataRuleInfoFromCache.setEnable(Boolean.TRUE);
			dataRuleInfoFromCache.setEntityNum(entityNum);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmSS");
	        String dateStr = sdf.format(new Date());
	        
	        String dataRuleNum = String.join("_",String.valueOf(userId),String.valueOf(curSelDimObjId),entityKey,dateStr);
	        dataRuleInfoFromCache.setNumber(dataRuleNum);
	        
	        LocaleString lsName = new LocaleString();
	        lsName.put(Lang.get().name(), dataRuleNum);
	        
	        dataRuleInfoFromCache.setName(lsName);
		}

		List<PermItemsDataRule> pidrListFromCache = dataRuleInfoFromCache.getPermItemsDataRule();
		int pidrListFromCacheCount = pidrListFromCache.size();
		
		List<BdPropsDataRule> bpdrListFromCache = dataRuleInfoFromCache.getBdPropsDataRule();
		int bpdrListFromCacheCount = bpdrListFromCache.size();
		
		boolean ifSetDetailDataRule = false;
		if(entryEntityKey.equals("entryentity_datarule")){
			int permItemDataRuleCount = this.getModel().getEntryRowCount("entryentity_datarule");
			// An emptied grid changes the cache only if the cached list had entries. Clearing an
			// already empty list is not an edit.
			if(permItemDataRuleCount == 0){
				if(pidrListFromCacheCount != 0 ){
					pidrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			}else{
				pidrListFromCache.clear();
				for(int i =0;i<permItemDataRuleCount;i++){
					DynamicObject permItemDObj = (DynamicObject) this.getModel().getValue("permitem", i);
					if(permItemDObj == null){
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject) this.getModel().getValue("datarule", i);
					if(dataRuleDObj == null){
						continue;
					}
					
					PermItemsDataRule pidr = new PermItemsDataRule();
					pidr.setPermItemId((String) permItemDObj.getPkValue());
					DataRuleInfo dri = new DataRuleInfo();
					dri.setId((Long) dataRuleDObj.getPkValue());
					pidr.setDataRule(dri);
					
					pidrListFromCache.add(pidr);
					ifSetDetailDataRule = true;
				}
			}
		}else if(entryEntityKey.equals("entryentity_bddatarule")){
			int bdpdrCount = this.getModel().getEntryRowCount("entryentity_bddatarule");
			if(bdpdrCount == 0){
				if(bpdrListFromCacheCount != 0){
					bpdrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			}else{
				bpdrListFromCache.clear();
				for(int i =0;i<bdpdrCount;i++){
					DynamicObject bdEntDObj = (DynamicObject) this.getModel().getValue("bdentity", i);
					if(bdEntDObj == null){
						continue;
					}
					String bdPropKey = (String) this.getModel().getValue("bdpropkey", i);
					if(StringUtils.isEmpty(bdPropKey)){
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject) this.getModel().getValue("bddatarule", i);
					if(dataRuleDObj == null){
						continue;
					}
					
					BdPropsDataRule bpdr = new BdPropsDataRule();
					bpdr.setPropKey(bdPropKey);
					bpdr.setPropEntNum((String) bdEntDObj.getPkValue());
					
					DataRuleInfo dri = new DataRuleInfo();
					dri.setId((Long) dataRuleDObj.getPkValue());
					bpdr.setDataRule(dri);
					
					bpdrListFromCache.add(bpdr);
					ifSetDetailDataRule = true;
				}
			}
		}
		
		// Unchanged and with both lists empty, the entity is marked deleted for this dimension
		// object, which also removes it from the "has set" keys.
		if(ifSetDetailDataRule){
			
			this.setDataRuleInfoToCache(entityKey, curSelDimObjId, dataRuleInfoFromCache,false, null);
			
		}else if(CollectionUtils.isEmpty(pidrListFromCache) && CollectionUtils.isEmpty(bpdrListFromCache)){
			
			this.setDataRuleInfoToCache(entityKey, curSelDimObjId, null,true, Boolean.TRUE);
		}
	}

}
