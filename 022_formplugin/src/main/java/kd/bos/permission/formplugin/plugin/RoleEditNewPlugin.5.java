package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRule;
import kd.bos.permission.log.model.LogNewDataRuleProp;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 角色权限
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
    private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);
    /*用于记录之前的权限数据*/
    List<LogNewDataRule> preRuleList = null;
    List<LogNewDataRuleProp> prePropList = null;
    
    /**
     * 保存数据规则
     * 
     */
    protected boolean saveDataRule(String roleId,List<Long> influencedUser) {
        // Either a rule change or a copied role triggers a save. A copied role saves every cached
        // rule, even unchanged ones.
        boolean dataRuleChange = "true".equals(getPageCache().get("datarule_change"));
        boolean ifAfterCopyData = "true".equals(permPageCacheUtil.get("afterCopyData"));

        if (!dataRuleChange && !ifAfterCopyData) {
            logger.info("RoleEditNewPlugin: 数据规则未变更并且不是复制角色。");
            return true;
        }
        StringBuilder sbProcessInfo;
        // 数据规则缓存
        String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
        if (StringUtils.isEmpty(allDataRuleJsonStr)) {
            logger.info("RoleEditNewPlugin: 未找到需要保存的数据规则。");
            return true;
        }
        // key:entityNum@appId, value:数据规则json / flag_EmptyData
        Map<String, String> entDataRuleMap = (Map) SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
        if (CollectionUtils.isEmpty(entDataRuleMap)) {
            logger.info("RoleEditNewPlugin: 未找到需要保存的数据规则。");
            return true;
        }

        sbProcessInfo = new StringBuilder();
        // 单据数据规则
        DataRulesInfo forAddDataRulesInfo = new DataRulesInfo();
        DataRulesInfo forDelDataRulesInfo = new DataRulesInfo();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmSS");
        String dateStr = sdf.format(new Date());
        // The rule-set number is roleId + "_" + the formatted current time. The name carries the
        // same text under the current language only.
        String dataRulesInfoNum = roleId + "_" + dateStr;
        forAddDataRulesInfo.setNumber(dataRulesInfoNum);
        ILocaleString name = new LocaleString();
        name.put(Lang.get().name(), dataRulesInfoNum);
        forAddDataRulesInfo.setName(name);
        int entDataRuleMapSize = entDataRuleMap.size();
        List<DataRulesInfo.DataRulesEntryInfo> forDelList = new ArrayList(entDataRuleMapSize);
        List<DataRulesInfo.DataRulesEntryInfo> forAddList = new ArrayList(entDataRuleMapSize);

        getView().getFormShowParameter().getStatus();
        for (Map.Entry<String, String> entry : entDataRuleMap.entrySet()) {
            String entityKey = entry.getKey();
            String entDataRuleInfo = entry.getValue();

            if (StringUtils.isEmpty(entityKey) || StringUtils.isEmpty(entDataRuleInfo)) {
                continue;
            }

            // Keys must contain '@'; for example "xx_bill@app01" gives entityNum "xx_bill" and
            // appId "app01".
            String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
            String appId = entityKey.substring(entityKey.indexOf('@') + 1);

            // This marker means the user cleared the entity's rule, so its assignment is cancelled
            // rather than replaced.
            if ("flag_EmptyData".equals(entDataRuleInfo)) {
                // 需要删除的数据 -> 清空了数据规则
                DataRulesInfo.DataRulesEntryInfo forDelDrei = new DataRulesInfo.DataRulesEntryInfo();
                forDelDrei.setAppId(appId);
                forDelDrei.setEntityNum(entityNum);
                forDelList.add(forDelDrei);
                continue;
            }

            
            DataRuleInfo dataRuleInfoFromJson;
            try {
                dataRuleInfoFromJson = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleInfo);
                if (dataRuleInfoFromJson == null) {
                    // A null parse result aborts with false; all entries are parsed before any
                    // service call, so a bad entry means nothing is written for this save.
                    return false;
                }
                // 复制的角色 修改数据规则编码
                if (ifAfterCopyData) {
                    // The copied rule's id is cleared so it is stored as a new rule, not written
                    // back over the source role's rule.
                    dataRuleInfoFromJson.setId(null);

                    String oldDataRuleNum = dataRuleInfoFromJson.getNumber();
                    if (StringUtils.isNotEmpty(oldDataRuleNum)) {
                        // The prefix up to and including the last '_' is kept and the timestamp
                        // replaces the rest: "rule_abc" becomes "rule_" + dateStr. With no '_',
                        // the number becomes just dateStr.
                        String newDataRuleNum = oldDataRuleNum.substring(0, oldDataRuleNum.lastIndexOf('_') + 1) + dateStr;
                        dataRuleInfoFromJson.setNumber(newDataRuleNum);
                        dataRuleInfoFromJson.setName(new LocaleString(newDataRuleNum));
                    }
                }
            } catch (Exception e) {
                logger.error("数据规则方案有问题, 未保存数据规则！", e);
                return false;
            }
            
            

            DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();
            drei.setAppId(appId);
            drei.setEntityNum(entityNum);
            drei.setDataRule(dataRuleInfoFromJson);
            forAddList.add(drei);
        }

        if (!CollectionUtils.isEmpty(forDelList)) {
            forDelDataRulesInfo.setEntryInfos(forDelList);
            // Cancellations are applied before increments. A failure in either returns false, but
            // cancellations already applied are not rolled back here.
            boolean result = PermissionServiceHelper.roleAssignDataRules(roleId, forDelDataRulesInfo, AssignModEnum.ASSIGNMODE_CANCEL.getCode(), sbProcessInfo);
            if (!result) {
                logger.error(new StringBuilder("数据规则保存失败：").append(sbProcessInfo).toString());
                return false;
            }
        }
        if (!CollectionUtils.isEmpty(forAddList)) {
            forAddDataRulesInfo.setEntryInfos(forAddList);
            boolean result = PermissionServiceHelper.roleAssignDataRules(roleId, forAddDataRulesInfo, AssignModEnum.ASSIGNMODE_INCREMENT.getCode(), sbProcessInfo);
            if (!result) {
                logger.error(new StringBuilder("数据规则保存失败：").append(sbProcessInfo).toString());
                return false;
            }
        }
        
        
        /*日志记录*/
        if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
        	//获得新数据
        	LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
        	List<LogNewDataRule> afterRuleList=newDataRule.getRuleList();
        	List<LogNewDataRuleProp> afterPropList = newDataRule.getPropList();
        	
        	// The diff compares against preRuleList and prePropList. They start as null, so they
        	// must be filled before the save for the log to show real changes.
        	List<LogNewDataRule> drList = LogNewDataRule.logCompare(preRuleList,afterRuleList);
        	List<LogNewDataRuleProp> drPropList = LogNewDataRuleProp.logCompare(prePropList, afterPropList);
        	
        	// Cache clearing needs both affected users and at least one rule difference. Its
        	// exceptions are only logged, and the save still returns true.
        	if(!CollectionUtils.isEmpty(influencedUser) && (!CollectionUtils.isEmpty(drList) || !CollectionUtils.isEmpty(drPropList))) {
        		try {
                    LogNewDataRuleWrapper wrapper=new LogNewDataRuleWrapper(drList,drPropList);
                    List<Map<String,String>> appEntityList=wrapper.getNewDRAppEntityList();
                    FormConfigFactory.cancelShowFormDataRights(influencedUser, appEntityList);
            		logger.info("[clearDynamicCache]通用角色新数据规则变动清除领域缓存");
                }catch(Exception e) {
                	logger.info("[clearDynamicCache]调用cancelShowFormDataRights异常",e);
                }
        	}
        	
        }
        
        
        // 数据规则重新刷新缓存
        Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
        if (!CollectionUtils.isEmpty(hasSetDataRuleEntKeys)) {
            for (String entityKey : hasSetDataRuleEntKeys) {
                DataRuleInfo dataRuleInfoFromData = getDataRuleInfoFromData(entityKey);
                setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
            }
        }
        return true;
    }

    /**
     * 保存数据权限
     * 
     */
    protected void saveDataPerm(String roleId,List<Long> influencedUser) {
        /*日志记录*/
        /*这里记录之前的数据*/
        ORM orm = ORM.create();
        // The previous permissions are recorded before anything is loaded or written, so the log
        // keeps the state as it was before the save.
        recordPreviousDataPerm();
        Map<String, Object> allEntityMap = loadAllEntityDataPermFromPageCache();
        if (allEntityMap == null || allEntityMap.size() == 0) {
            return;
        }
        Set<String> influenceForm = new HashSet<>(16);//缓存变更的表单
        // allEntityMap 每个实体都有记录
        List<String> forDelCache = new ArrayList<>();

        StringBuilder sbSelFields = new StringBuilder("datapermid");
        sbSelFields.append(", ").append("inheritmode");
        sbSelFields.append(", ").append("role");
        sbSelFields.append(", ").append("datapermid.entitytypelist.bizapp");
        sbSelFields.append(", ").append("datapermid.entitytypelist.entitytype");
        sbSelFields.append(", ").append("datapermid.entitytypelist.rule");

        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
                                                                         new QFilter[] {new QFilter("role.id", "=", roleId)
                                                                        });

        DynamicObject roleDataPerm = null;
        DynamicObject dataPermDObj = null;
        // Only the first role-dataperm row of the role is used.
        if ((arrRoleDataPerm != null) && (arrRoleDataPerm.length > 0)) {
            roleDataPerm = arrRoleDataPerm[0];

            if (roleDataPerm != null) {
                String dataPermId = roleDataPerm.getString("datapermid_id");
                if (StringUtils.isNotEmpty(dataPermId)) {
                    StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype");
                    sbSelDataPermFields.append(", ").append("entitytypelist.bizapp");
                    sbSelDataPermFields.append(", ").append("entitytypelist.rule");
                    DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(), new QFilter[] {new QFilter("id", "=", dataPermId)});
                    if ((arrDataPerm != null) && (arrDataPerm.length > 0)) {
                        dataPermDObj = arrDataPerm[0];
                    }
                }
            }
        }
        // 处理dataPermDObj, 若不存在需要新增, 若存在不处理
        boolean dataPermDObjIfNull = false;
        // With no existing dataperm, a new one is built. The generated id serves as both id and
        // number, and insertObjDataPerm links it to the role further below.
        if (dataPermDObj == null) {
            dataPermDObjIfNull = true;
            // 数据方案
            dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
            String dataPermId = orm.genStringId("perm_dataperm");
            // id
            dataPermDObj.set("id", dataPermId);
            // 编码
            dataPermDObj.set("number", dataPermId);
            // 状态
            dataPermDObj.set("status", "C");
            // 是否启用
            dataPermDObj.set("enable", "1");
            // 创建人
            dataPermDObj.set("creator", RequestContext.get().getUserId());
            // 创建日期
            dataPermDObj.set("createtime", new Date());
        }

        Iterator<String> keySetIter = allEntityMap.keySet().iterator();

        Set<String> forDeleteObjDataPermDObj = new HashSet<>();
        Set<String> forDelObjDataPermId = new HashSet<>();
        Set<DynamicObject> forInsertObjDataPermDObj = new HashSet<>();
        Set<DynamicObject> forInsertDataPermDObj = new HashSet<>();
        Set<DynamicObject> forUpdateDataPermDObj = new HashSet<>();
        String curNodeId;
        String entityNum;
        String appId;
        String[] dataPermArr;

        while (keySetIter.hasNext()) {
            curNodeId = keySetIter.next();

            // 获取实体、应用ID
            entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
            appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);

            // Nodes no longer in the tree are skipped, not saved, and are dropped from the page
            // cache at the end.
            if (!checkIfExistInDataPermTree(new StringBuilder("nodeMap$").append(funcPermTreeView.getKey()).toString(), curNodeId)) {
                // 缓存需要删除的 key
                forDelCache.add(curNodeId);
                continue;
            }

            dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            // Each cache value must be a two-element array of the permission value and a change
            // flag: 0 unchanged, 1 insert, 2 delete, 3 update.
            if ((dataPermArr == null) || (dataPermArr.length != 2)) {
                continue;
            }

            // 复制角色回来的的数据
            String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
            // When a role is copied and has no stored role-dataperm row yet, every node is forced
            // to "insert", whatever flag it carried.
            if (((arrRoleDataPerm == null) || (arrRoleDataPerm.length == 0)) && StringUtils.isNotEmpty(copyRoleId)) {
                // 新增的情况
                dataPermArr[1] = "1";
            }

            if ("0".equals(dataPermArr[1])) {
                // 未变更
                continue;
            } else if ("1".equals(dataPermArr[1])) {
                // 新增
                insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObj);
            } else if ("2".equals(dataPermArr[1])) {
                // 删除
                deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObj, forDelObjDataPermId);
            } else if ("3".equals(dataPermArr[1])) {
                // 更新
                updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObj);
            }
            // Reached for every flag except "0", including unknown flags that changed nothing.
            // Entries are "appId|entityNum" pairs for cache clearing.
            influenceForm.add(appId+"|"+entityNum);
        }

        // 新增数据适用对象
        if (dataPermDObjIfNull) {
            insertObjDataPerm(dataPermDObj, forInsertObjDataPermDObj);
        }

        // 删除数据适用对象
        if (!forDelObjDataPermId.isEmpty()) {
            // Only the first role-dataperm row whose dataperm id is marked for deletion is
            // removed, because of the break.
            for (DynamicObject curRoleDataPerm : arrRoleDataPerm) {
                String dataPermId = curRoleDataPerm.getDynamicObject("datapermid").getString("id");
                String roleDataPermId = curRoleDataPerm.getString("id");
                if (forDelObjDataPermId.contains(dataPermId)) {
                    forDeleteObjDataPermDObj.add(roleDataPermId);
                    break;
                }
            }
        }

        // 保存数据权限
        boolean needClearDynamicCache = false;

        boolean hasSavedInInsert = false;
        if (!CollectionUtils.isEmpty(forInsertDataPermDObj)) {
            // 新增dataperm
            SaveServiceHelper.save(forInsertDataPermDObj.toArray(new DynamicObject[0]));
            hasSavedInInsert = true;
            needClearDynamicCache = true;
        }

        if (!CollectionUtils.isEmpty(forDeleteObjDataPermDObj)) {
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_roledataperm");
            DeleteServiceHelper.delete(idet, forDeleteObjDataPermDObj.toArray(new String[0]));
            needClearDynamicCache = true;
        }

        // Both row helpers receive the same dataPermDObj, so one save can carry inserted and
        // updated rows alike. The update set is saved on its own only when no insert save ran.
        if (!CollectionUtils.isEmpty(forUpdateDataPermDObj) && !hasSavedInInsert) {
            SaveServiceHelper.save(forUpdateDataPermDObj.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        // The role link is saved after the dataperm saves, since it points to dataPermDObj.
        if (!CollectionUtils.isEmpty(forInsertObjDataPermDObj)) {
            SaveServiceHelper.save(forInsertObjDataPermDObj.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        // Clearing runs if anything was saved or any form was touched. Failures are logged and do
        // not stop the cache write-back.
        if (PermCommonUtil.isEnableAuthorityChangeNotice() && (needClearDynamicCache || !CollectionUtils.isEmpty(influenceForm))) {
            try {
            	List<Map<String, String>> influenceBizEntityInfo =  new ArrayList<>(influenceForm.size());
                for (String info : influenceForm) {
                	// The split needs an escaped '|' because split takes a regex. The map key is
                	// appId and the value is entityNum.
                	String[] infoArr = info.split("\\|");
                	Map<String, String> infoMap = new HashMap<>(1);
                	infoMap.put(infoArr[0], infoArr[1]);
                	influenceBizEntityInfo.add(infoMap);
                }
            	FormConfigFactory.cancelShowFormDataRights(influencedUser, influenceBizEntityInfo);
            	logger.info("[clearDynamicCache]角色保存旧数据规则变动清除领域缓存");
            } catch(Exception e) {
            	logger.error("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
            }
        }

        // 保存之后，重置节点的变更标记
        Iterator<String> afterSaveIter = allEntityMap.keySet().iterator();
        while (afterSaveIter.hasNext()) {
            curNodeId = afterSaveIter.next();
            dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            // Flags are reset to "0" so the next save does not apply the same changes again.
            allEntityMap.put(curNodeId, new String[] {dataPermArr[0], "0"});
        }

        // 删掉以前不能再被显示的节点
        for (String forDelNodeKey : forDelCache) {
            // Removal comes after the flag reset, so stale nodes are reset and then dropped.
            allEntityMap.remove(forDelNodeKey);
        }

        // 最后回写页面缓存
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allEntityMap));
    }

    @Override
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj) {
        DynamicObject objDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_roledataperm");
        objDataPerm.set("datapermid", dataPermDObj);
        // An unsaved role has no primary key yet, so the id passed in the form parameter is used
        // instead.
        String roleId = (String) getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            roleId = (String) getView().getFormShowParameter().getCustomParam("current_role_id");
        }
        objDataPerm.set("role", roleId);
        forInsertObjDataPermObj.add(objDataPerm);
    }

    /**
     * Returns the master id of the given business app when one is stored and non-empty. Otherwise
     * it returns the input id, or null for empty input.
     */
    private String getOriginalAppId(String bizAppId) {
        if (StringUtils.isEmpty(bizAppId)) {
            return null;
        }
        StringBuilder sb = new StringBuilder("select fmasterid from t_meta_bizapp where Fid = ? ");
        String originalAppId = DB.query(DBRoute.meta, sb.toString(), new Object[] {bizAppId}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                // 结果处理后返回的数据
                if (rs.next()) {
                    String masterId = rs.getString("fmasterid");
                    if (StringUtils.isNotEmpty(masterId)) {
                        return masterId;
                    }
                }
                return null;
            }
        });

        if (StringUtils.isEmpty(originalAppId)) {
            return bizAppId;
        }
        return originalAppId;
    }
}
