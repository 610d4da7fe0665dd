/*
 * Form plugin for the dialog that changes the control strategy of selected base-data records. When
 * the form opens, afterCreateNewData fills the "targetbdctrl" combo from the entity's own
 * "ctrlstrategy" options, leaving out the current strategy. initComboItems may then narrow that
 * list to two choices. Clicking save passes a new-model entity to BaseDataCommonService. For an
 * old-model entity, changeStrategyOnOldModel clears caches keyed by the old strategy, deletes the
 * "_U" use-range rows, writes the new strategy and rebuilds the use-register data. The form's
 * custom params "bdctrl", "entityID", "ids", "useorg" and "objecttype" carry all input; none of it
 * is read from the model except the chosen target.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BdCtrlChangePlugin extends AbstractFormPlugin {

    /**
     * Only deleteBaseDataUseRange writes to this logger, and only when its batch delete throws.
     */
    private static Log logger = LogFactory.getLog(BdCtrlChangePlugin.class);

    /**
     * 基础资料使用注册表后缀
     */
    public static final String BASEDATAUSEREGSUFFIX = "UseReg";
    /**
     * 基础资料使用范围表后缀
     */
    public static final String BASEDATAUSERANGESUFFIX = "_U";

    /**
     * 基础资料管控策略-逐级分配-1
     */
    public static final String CTRLSTRATEGY_CU_ASSIGN = "1";

    /**
     * 基础资料管控策略-自由分配-2
     */
    public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";

    /**
     * 基础资料管控策略-按组织逐级分配-3
     */
    public static final String CTRLSTRATEGY_OU_ASSIGN = "3";

    /**
     * 基础资料管控策略-按组织自由分配-4
     */
    public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";

    /**
     * 基础资料管控策略-全局共享-5
     */
    public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";

    /**
     * 基础资料管控策略-管控范围内共享-6
     */
    public static final String CTRLSTRATEGY_CU_SHARE = "6";

    /**
     * 基础资料管控策略-私有-7
     */
    public static final String CTRLSTRATEGY_PRIVATE = "7";

    //基础资料管控策略
    public static final String CTRLSTRATEGY = "ctrlstrategy";

    //目标基础资料管控策略
    public static final String TARGETBDCTRL = "targetbdctrl";

    //创建组织
    public static final String CREATEORG = "createorg";

    //使用组织
    public static final String USEORG = "useorg";
    /**
     * Resource project name passed to every ResManager.loadKDString call here, so the Chinese
     * texts resolve to localized strings.
     */
    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    /**
     * Order matters: "oribdctrl" is stored first, setCtrlStrategy builds the full list, and
     * initComboItems may then replace that list, so the narrower list wins.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //缓存基础资料原管控策略
        this.getModel().setValue("oribdctrl", this.getView().getFormShowParameter().getCustomParam("bdctrl"));
        //设置“目标基础资料管控策略”可选值
        setCtrlStrategy();
        initComboItems();
        super.afterCreateNewData(e);
    }

    /**
     * Reads the entity's runtime metadata and copies the options of its "ctrlstrategy" ComboField
     * into the "targetbdctrl" combo, dropping the option equal to the current strategy; for
     * current "1" the target list holds every other option the entity defines.
     */
    private void setCtrlStrategy() {
        String oldBdCtrl = (String) this.getView().getFormShowParameter().getCustomParam("bdctrl");
        String entityID = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("entityID"));
        MetadataReader reader = new MetadataReader();
        // The "entityID" param is treated as a form number and resolved to a form id, whose entity
        // metadata is then read.
        String formId = reader.loadIdByNumber(entityID, MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
        List<EntityItem<?>> items = entityMetadata.getItems();
        ComboField comboField = null;
        // If several items matched, the last one would be used; if none matches, the combo is left
        // unchanged.
        for (EntityItem item : items) {
            if (CTRLSTRATEGY.equals(item.getKey()) && item instanceof ComboField) {
                comboField = (ComboField) item;
                comboField.getItems();
            }
        }
        if (null != comboField) {
            ComboEdit targetbdctrl = getControl("targetbdctrl");
            ComboItem comboItem = new ComboItem();
            List<ComboItem> comboItems = new ArrayList<>(comboField.getItems().size());
            for (kd.bos.metadata.entity.commonfield.ComboItem item : comboField.getItems()) {
                LocaleString localeString = item.getCaption();
                String imageKey = item.getImageKey();
                String value = item.getValue();
                boolean itemVisible = item.isItemVisible();
                comboItem = new ComboItem(imageKey, localeString, value, itemVisible);
                // Excluding the current value keeps the user from choosing the strategy the
                // records already have.
                if (!oldBdCtrl.equals(value)) {
                    comboItems.add(comboItem);
                }
            }
            targetbdctrl.setComboItems(comboItems);
        }
    }

    /**
     * Narrows the target choices only when at least one selected record has a masterid differing
     * from its id; otherwise the list from setCtrlStrategy stays.
     */
    private void initComboItems() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String bdctrl = customParams.get("bdctrl").toString();
        String entityID = customParams.get("entityID").toString();
        List<Long> ids = (List<Long>) customParams.get("ids");
        // Checks whether any selected record has a masterid that differs from its own id.
        boolean isExist = QueryServiceHelper.exists(entityID, new QFilter[]{new QFilter("id", "in", ids), new QFilter("masterid", "!=", "id", true)});
        if (!isExist) {
            return;
        }
        // Strategy 1 (逐级分配) can only move to 6 or 7 here; 6 offers 1 or 7 and 7 offers 1 or 6,
        // always the other two of this trio.
        if ("1".equals(bdctrl)) {
            ComboEdit control = getControl("targetbdctrl");
            List<ComboItem> items = new ArrayList<>();
            ComboItem ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_CU_SHARE);
            LocaleString caption = null;
            caption = getLocaleString(CTRLSTRATEGY_CU_SHARE, caption);
            ci.setCaption(caption);
            items.add(ci);
            ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_PRIVATE);
            caption = getLocaleString(CTRLSTRATEGY_PRIVATE, caption);
            ci.setCaption(caption);
            items.add(ci);
            control.setComboItems(items);
            return;
        }
        if ("6".equals(bdctrl)) {
            ComboEdit control = getControl("targetbdctrl");
            List<ComboItem> items = new ArrayList<>();
            ComboItem ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_CU_ASSIGN);
            LocaleString caption = null;
            caption = getLocaleString(CTRLSTRATEGY_CU_ASSIGN, caption);
            ci.setCaption(caption);
            items.add(ci);
            ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_PRIVATE);
            caption = getLocaleString(CTRLSTRATEGY_PRIVATE, caption);
            ci.setCaption(caption);
            items.add(ci);
            control.setComboItems(items);
            return;
        }
        // Any current strategy other than 1, 6 or 7 falls through, so the full list set earlier
        // remains.
        if ("7".equals(bdctrl)) {
            ComboEdit control = getControl("targetbdctrl");
            List<ComboItem> items = new ArrayList<>();
            ComboItem ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_CU_ASSIGN);
            LocaleString caption = null;
            caption = getLocaleString(CTRLSTRATEGY_CU_ASSIGN, caption);
            ci.setCaption(caption);
            items.add(ci);
            ci = new ComboItem();
            ci.setValue(CTRLSTRATEGY_CU_SHARE);
            caption = getLocaleString(CTRLSTRATEGY_CU_SHARE, caption);
            ci.setCaption(caption);
            items.add(ci);
            control.setComboItems(items);
        }
    }

    /**
     * Maps a strategy code to its localized caption; for an unknown code the passed-in caption is
     * returned unchanged, which is why callers pass the previous value.
     */
    private LocaleString getLocaleString(String strategy, LocaleString caption) {
        switch (strategy) {
            case CTRLSTRATEGY_CU_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("逐级分配", "BdCtrlChangePlugin_0", BOS_BD_FORMPLUGIN, new Object[0]));
                break;
            case CTRLSTRATEGY_CU_FREE_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("自由分配", "BdCtrlChangePlugin_1", BOS_BD_FORMPLUGIN, new Object[0]));
                break;
            case CTRLSTRATEGY_OU_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("按组织逐级分配", "BdCtrlChangePlugin_2", BOS_BD_FORMPLUGIN, new Object[0]));
                break;
            case CTRLSTRATEGY_OU_FREE_ASSIGN:
                caption = new LocaleString(ResManager.loadKDString("按组织自由分配", "BdCtrlChangePlugin_3", BOS_BD_FORMPLUGIN, new Object[0]));
                break;
            case CTRLSTRATEGY_GLOBAL_SHARE:
                caption = new LocaleString(ResManager.loadKDString("全局共享", "BdCtrlChangePlugin_4", BOS_BD_FORMPLUGIN, new Object[0]));
                break;
            case CTRLSTRATEGY_CU_SHARE:
                caption = new LocaleString(ResManager.loadKDString("管控范围内共享", "BdCtrlChangePlugin_5", BOS_BD_FORMPLUGIN, new Object[0]));
                break;
            case CTRLSTRATEGY_PRIVATE:
                caption = new LocaleString(ResManager.loadKDString("私有", "BdCtrlChangePlugin_6", BOS_BD_FORMPLUGIN, new Object[0]));
                break;
            default:
                break;
        }
        return caption;
    }

    /**
     * Registers the click handler for the "save" control so that click() receives its events.
     */
    @Override
    public void initialize() {
        super.initialize();
        //给按钮添加点击事件
        this.addClickListeners("save");
    }

    /**
     * Handles any control whose key starts with "save" (case-insensitive). It needs a target
     * strategy, then applies it through the new-model service or the old-model path. It then
     * returns true to the parent view and closes the dialog.
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        //应该为，targetbdctrl变更之后，点击保存按钮
        if (c.getKey().toLowerCase().startsWith("save")) {
            Object newBdCtrl = getModel().getValue(TARGETBDCTRL);
            //未选择新控制策略时提示
            if (newBdCtrl == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“新控制策略”不能为空。", "BdCtrlChangePlugin_7", BOS_BD_FORMPLUGIN, new Object[0]));
                return;
            }
            //以下为，基础资料管控策略有变更的处理逻辑
            //获取使用组织Id
            String useorg = (String) this.getView().getFormShowParameter().getCustomParam("useorg");
            //获取选择的数据ID
            List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
            //获取选择的数据所属基础资料实体标识
            String objecttype = (String) this.getView().getFormShowParameter().getCustomParam("objecttype");

            //如果是新模式，不需要处理了。需要进行新的处理方式
            if (BaseDataCommonService.isNewModel(objecttype)) {
                // On an exception the 操作失败 message is shown and the method returns without
                // returning data or closing, so the user stays on the dialog.
                try {
                    new BaseDataCommonService().changeStrategyOnNewModel(objecttype, newBdCtrl.toString(), ids);
                } catch (Exception e) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作失败。", "BdCtrlChangePlugin_9", BOS_BD_FORMPLUGIN, new Object[0]));
                    return;
                }

            } else {
                changeStrategyOnOldModel(newBdCtrl, useorg, ids, objecttype);
            }

            this.getView().returnDataToParent(true);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "BdCtrlChangePlugin_8", BOS_BD_FORMPLUGIN, new Object[0]));
            this.getView().close();
        }
    }

    /**
     * Requires a non-empty ids list, since load[0] supplies the old strategy and the cache keys.
     * Caches are cleared and "_U" rows deleted before the new strategy is set, because clearCache
     * reads the old "ctrlstrategy" from the loaded records.
     */
    private void changeStrategyOnOldModel(Object newBdCtrl, String useorg, List<Long> ids, String objecttype) {
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(objecttype));
        //加载使用组织
        DynamicObject org = BusinessDataServiceHelper.loadSingle(useorg, "bos_org");
        //需要更新的数据
        List<DynamicObject> saveData = new ArrayList<>();
        // Captured before the loop below overwrites "ctrlstrategy", so handleUseData still knows
        // the previous strategy.
        String oldCtrlStrategy = load[0].getString("ctrlstrategy");
        //清理缓存
        clearCache(load);
        //管控策略发生变更，需要删除基础资料_U表中的数据,重新计算
        deleteBaseDataUseRange(objecttype, ids);
        // Only records with a create-org key are persisted. Those created by the use org are
        // gathered for one batch save; the rest get the use org set and go through handleModify
        // one by one.
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("ctrlstrategy", newBdCtrl);
            if (dynamicObject.getDynamicObject("createorg") != null && dynamicObject.getDynamicObject("createorg").getPkValue() != null) {
                String createorg = dynamicObject.getDynamicObject("createorg").getPkValue().toString();
                if (useorg.equals(createorg)) {
                    //在创建组织下，将被修改管控策略的基础资料添加到数组中，后期一次性批量保存。(创建组织下唯一区分使用组织，会涉及到创建和使用组织联动的问题)
                    saveData.add(dynamicObject);
                } else {
                    dynamicObject.set("useorg", org);
                    BaseDataServiceHelper.handleModify(dynamicObject);//使用组织不是创建组织，单条保存。
                }
            }
        }
        //创建组织+使用组织一致，走一次性更新
        SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
        //对使用注册表的使用数据的管控策略进行检查处理
        handleUseData(saveData, oldCtrlStrategy);

    }

    /**
     * Deletes each record's rows from the entity table alias plus "_U", one batch parameter row
     * per id. Exceptions are only logged, so the strategy change goes on even if this delete
     * fails.
     */
    private void deleteBaseDataUseRange(String objectType, List<Long> dataIDs) {
        try {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(objectType);
            String baseDataTableName = dt.getAlias();
            DBRoute dbRoute = null;
            String dbRouteKey = dt.getDBRouteKey();
            dbRoute = DBRoute.of(dbRouteKey);
            String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
            String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName + " where fdataid = ?";
            List<Object[]> paramsList = new ArrayList<>(dataIDs.size());
            Object[] params = null;
            for (Long dataId : dataIDs) {
                params = new Object[]{dataId};
                paramsList.add(params);
            }
            DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }


    /**
     * 根据基础资料原管控策略类型进行缓存清理
     *
     * @param load
     */
    private void clearCache(DynamicObject[] load) {
        // The first record decides the old strategy and create org for the whole selection; the
        // later branches assume all selected records share them.
        DynamicObject dataInfo = load[0];
        String ctrlStrategy = dataInfo.getString("ctrlstrategy");
        //根据实体标识获取基础资料表名称
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        //根据实体标识获取使用注册表名称
        String bsaeDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
        //取出实体标识
        String entityID = dataInfo.getDataEntityType().getName();
        //定义创建组织ID
        Long createOrgID = 0L;
        //清理当前引用Map
        BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
        //取出基础资料的创建组织
        if (dataInfo.get("createorg") != null && dataInfo.get("createorg") instanceof DynamicObject) {
            // createorg may be held as a loaded object or as a bare Long key; any other form
            // leaves createOrgID at 0.
            DynamicObject createOrg = (DynamicObject) dataInfo.get("createorg");
            createOrgID = ((Long) createOrg.getPkValue());
        } else if (dataInfo.get("createorg") != null && dataInfo.get("createorg") instanceof Long) {
            createOrgID = (Long) (dataInfo.get("createorg"));
        }
        // Cache keys are entity name plus org id. For entity "demo_entity" and org 100 the key is
        // "demo_entity100". Strategies 3 and 4 match no branch, so only the local ctrl cache
        // cleared above is reset for them.
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        if (CTRLSTRATEGY_GLOBAL_SHARE.equals(ctrlStrategy)) {
            //全局共享策略
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityID);
        } else if (CTRLSTRATEGY_CU_ASSIGN.equals(ctrlStrategy) || CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlStrategy)) {
            //逐级分配及自由分配
            // 获取基础资料的所有使用组织
            clearCacheAssign(bsaeDataUseRegTableName, load, entityID, type);
        } else if (CTRLSTRATEGY_CU_SHARE.equals(ctrlStrategy)) {
            //管控范围内共享
            clearCacheCuShare(entityID, createOrgID, type);
        } else if (CTRLSTRATEGY_PRIVATE.equals(ctrlStrategy)) {
            //私有
            String key = entityID + createOrgID;
            BaseDataCtrlCacheMrg.clearCache(type, key);
            BaseDataCtrlCache.clearBaseDataUseRange(entityID, createOrgID);
        }
    }

    /**
     * 逐级分配 or 自由分配
     *
     * @param bsaeDataUseRegTableName
     * @param dataInfos
     * @param entityID
     * @param type
     */
    private void clearCacheAssign(String bsaeDataUseRegTableName, DynamicObject[] dataInfos, String entityID, String type) {
        //获取路由key
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
        // Builds "select fuseorgid from <alias>UseReg where fdataid in ( ?, ?, ?)" for three
        // records, with param holding their primary keys in the same order.
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        StringBuilder sb = new StringBuilder();
        Object[] param = new Object[dataInfos.length];
        sb.append("select fuseorgid from ").append(bsaeDataUseRegTableName).append(" where fdataid in (");
        for (int i = 0; i < dataInfos.length; i++) {
            sb.append(" ?");
            param[i] = dataInfos[i].getPkValue();
            if (i != dataInfos.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        // The handler collects use-org ids into a set, so an org registered for several records is
        // cleared once.
        Set<Long> result = DB.query(dbRoute, sb.toString(), param, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> set = new HashSet<>(16);
                while (rs.next()) {
                    set.add(rs.getLong("fuseorgid"));
                }
                return set;
            }
        });
        //需要清的key集合
        Set<Long> clearOrgSet = new HashSet<>(result.size());
        // Each use org's first-level entry is cleared right away, while the second-level use-range
        // entries are gathered and cleared in one call after the loop.
        for (Long org : result) {
            String key = entityID + org;
            BaseDataCtrlCacheMrg.clearCache(type, key);
            //使用组织级别缓存
            clearOrgSet.add(org);//准备填充待清缓存
        }
        //二级缓存统一清理，避免多次连接操作
        BaseDataCtrlCache.clearBaseDataUseRange(entityID, clearOrgSet);
    }

    /**
     * 管控范围内共享
     *
     * @param entityID
     * @param createOrgID
     * @param type
     */
    private void clearCacheCuShare(String entityID, Long createOrgID, String type) {
        //取出当前实体的管控视图
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityID);
        // Without a control view there is no org hierarchy to walk, so no per-org entries are
        // cleared.
        if (null == ctrlview) {
            return;
        }
        // The hierarchy lookup takes the create org as a one-element list under the control view's
        // primary key; each returned org then loses its first-level cache entry and its use-range
        // entry.
        List<Long> useorgList = new ArrayList<>();
        useorgList.add(createOrgID);
        //获取创建组织的所有下级
        List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), useorgList, true);
        //循环清空上面的缓存
        for (Long org : orgList) {
            String key = entityID + org;
            //基础资料标识+组织Id
            BaseDataCtrlCacheMrg.clearCache(type, key);
            //清除基础资料使用范围
            BaseDataCtrlCache.clearBaseDataUseRange(entityID, org);
        }
    }

    /**
     * 对使用注册表的使用数据的管控策略进行检查处理
     *
     * @param saveData
     */
    private void handleUseData(List<DynamicObject> saveData, String oldCtrlStrategy) {
        // Empty when no record had its create org equal to the use org, so no use-register rows
        // are touched.
        if (saveData.isEmpty()) {
            return;
        }
        DynamicObject dataInfo = saveData.get(0);
        //根据实体标识获取基础资料表名称
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        //根据实体标识获取使用注册表名称
        String bsaeDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
        //取出实体标识
        String entityID = dataInfo.getDataEntityType().getName();
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        StringBuilder sb = new StringBuilder();
        // Same placeholder pattern as clearCacheAssign, but deleting the batch-saved records'
        // use-register rows so they can be recomputed under the new strategy.
        sb.append("delete from ").append(bsaeDataUseRegTableName).append(" where fdataid in (");
        Object[] param = new Object[saveData.size()];
        for (int i = 0; i < saveData.size(); i++) {
            sb.append(" ?");
            param[i] = saveData.get(i).getPkValue();
            if (i != saveData.size() - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        //开启强制新事务
        try (TXHandle h = TX.requiresNew()) {
            try {
                //删除使用注册表中的数据
                DB.execute(dbRoute, sb.toString(), param);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        //管控策略变更后，对使用注册表的使用数据的管控策略进行检查处理
        BaseDataServiceImpl baseDataServiceImpl = new BaseDataServiceImpl();
        // Runs after the use-register rows are gone and re-checks the use data for the saved
        // records under their new strategy.
        baseDataServiceImpl.baseDataCtrlChangeHandler(saveData);
    }


}
