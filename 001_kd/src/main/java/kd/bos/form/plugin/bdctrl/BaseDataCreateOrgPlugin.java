/*
 * Fills in the creating organization, business organization, use organization and control strategy
 * of a base-data record when it is created, copied or imported, and passes an organization id on
 * to some operations. For a new record, afterCreateNewData picks one org id from the parent page
 * cache, this form's "newOrgValue" cache entry, the model's createorg or the request's current
 * org, and setNewDataOrg writes it into the org fields and looks up the control strategy. For
 * import, initImportData fills the four fields below, which beforeImportData and afterImportData
 * then read for each row, so those fields are null until it has run. The "newFlag" page-cache
 * entry stops createOrg from being written twice for one new record, and it is cleared on new and
 * save-and-new operations.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataCreateOrgPlugin extends AbstractFormPlugin {

    /**
     * PRO_CREATEORG and CREATEORG differ only in letter case; each is used as written, the first
     * for model values and page-cache keys and the second for import rows and reference fields.
     */
    private static final String PRO_CREATEORG = "createOrg";
    private static final String PRO_USEORG = "useOrg";
    private static final String PRO_ORG = "org";
    private static final String PRO_CTRLSTRATEGY = "ctrlstrategy";
    /**
     * Page-cache key that is non-null once setNewDataOrg has written createOrg for the current new
     * record.
     */
    private static final String NEW_FLAG = "newFlag";
    private static final String CREATEORG = "createorg";
    private static final String NUMBER = "number";
    // 业务组织编码/id映射
    private Map<Object, Long> numberOrgMap = null;
    // 有权创建的业务组织
    private List<Long> createOrgs = null;
    // 基础数据信息
    private Map<Object, DynamicObject> baseDataObjs = null;
    // 基础数据控制策略  <业务组织id, 控制策略>
    private Map<String, String> ctrlStrgyMap = null;

    @Override
    public void afterCreateNewData(EventObject e) {
        String createOrg = null;
        String useorg = null;
        // 当前页面打开方式
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            // A newOrgValue in this form's own cache takes precedence over the parent cache.
            String newOrgValue = this.getPageCache().get("newOrgValue");
            if (StringUtils.isEmpty(newOrgValue)) {
                IPageCache pageCache = parentView.getService(IPageCache.class);
                // 单据列表打开方式(以及树形列表的打开方式)
                useorg = createOrg = pageCache.get("createOrg");
            } else {
                // 基础资料主界面打开方式(以及树形列表的打开方式)
                createOrg = newOrgValue;
                // Clearing newFlag below lets setNewDataOrg write createOrg again for the new org
                // value.
                useorg = newOrgValue;
                // 清除新增标识
                this.getPageCache().put(NEW_FLAG, null);
            }
        }
        //获取新建单据，选择创建组织时的组织值。
        else if (getModel().getValue(CREATEORG) != null && getModel().getValue(CREATEORG) instanceof DynamicObject) {
            // With no parent view, an org already on the model is kept, as its primary key in
            // string form.
            createOrg = ((DynamicObject) getModel().getValue(CREATEORG)).getPkValue().toString();
            useorg = createOrg;
        } else {
            // 当前组织打开方式
            useorg = createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
        }

        // useorg can be null only when the parent cache has no createOrg entry.
        if (useorg != null) {
            // 设置该实体使用组织
            getModel().setValue(PRO_USEORG, useorg);
        }

        // The length check keeps an empty value away from Long.parseLong in setNewDataOrg, which
        // would throw on it.
        if (createOrg != null && createOrg.length() > 0) {
            setNewDataOrg(createOrg);
        }
    }

    /*
     * 新增界面修改了默认组织数据时等同于切换组织
     * createOrg:新组织
     * useOrg:新组织
     */
    private void setNewDataOrg(String createOrg) {
        // The entity name comes from the data entity type's string form and is the key for the
        // control-strategy lookup.
        String entityName = getModel().getDataEntity().getDataEntityType().toString();
        // A value that is not a number throws NumberFormatException here.
        long createOrgId = Long.parseLong(createOrg);
        // 如果未设置创建组织, 进行赋值。
        if (this.getPageCache().get(NEW_FLAG) == null) {
            // 解决重复触发事件
            this.getPageCache().put(NEW_FLAG, "true");
            // Only createOrg is guarded by the flag; the business org below is written on every
            // call.
            getModel().setValue(PRO_CREATEORG, createOrgId);
        }
        // 为业务组织赋值
        getModel().setValue(PRO_ORG, createOrgId);
        // The business org is locked because it always follows the creating org.
        this.getView().setEnable(false, new String[]{PRO_ORG});

        // The lookup may return several strategies separated by commas; setCtrlStrgy reduces them
        // to one.
        String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, String.valueOf(createOrgId));
        // 只获取第一个控制策略
        if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
            this.setCtrlStrgy(ctrlStrgy);
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        String entity = this.getView().getEntityId();
        String appid = null;
        // The app id is resolved only when the form carries an app number; otherwise appid stays
        // null when it is passed to getCreateOrgList.
        String appNumber = this.getView().getFormShowParameter().getAppId();
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        if (!kd.bos.util.StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                // If the app lookup throws, the entity metadata's own app id is used instead.
                appid = met.getAppId();
            }
        }
        // Ids of the orgs the user may create data in; beforeImportData rejects rows whose org is
        // not among them.
        this.createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, appid);
        Set<String> orgNumbers = new HashSet<>(16);
        Set<String> numbers = new HashSet<>(16);
        List<Map<String, Object>> list = e.getSourceDataList();
        // Each row's createorg must be a map carrying a number. The sets drop duplicates, so rows
        // naming "A01", "A01" and "B02" give a single query for two org numbers.
        for (Map<String, Object> map : list) {
            if (null != map.get(CREATEORG)) {
                orgNumbers.add(String.valueOf(((Map<String, Object>) map.get(CREATEORG)).get(NUMBER)));
            }
            if (null != map.get(NUMBER)) {
                numbers.add(String.valueOf(map.get(NUMBER)));
            }
        }

        // 加载业务组织
        DynamicObject[] col = BusinessDataServiceHelper.load("bos_org", "id,number",
                new QFilter[]{new QFilter(NUMBER, "in", orgNumbers)});
        // Maps an org number, as stored on the loaded org, to its id; a number missing from
        // bos_org simply has no entry.
        this.numberOrgMap = new HashMap<>(col.length);
        // The resolved org ids, used below for a single batch lookup of control strategies.
        List<Long> createOrgIds = new ArrayList<>(col.length);
        for (DynamicObject obj : col) {
            Long orgId = (Long) obj.getPkValue();
            this.numberOrgMap.put(obj.get(NUMBER), orgId);
            createOrgIds.add(orgId);
        }

        QFilter[] filters = new QFilter[]{new QFilter(NUMBER, "in", numbers)};
        String selectFields = "id,number,createorg,org";
        // Existing records whose numbers appear in the import; afterImportData looks them up by
        // the row's id.
        this.baseDataObjs = BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);
        // Keyed by org id as a string, the form afterImportData uses when it reads the map.
        this.ctrlStrgyMap = BaseDataServiceHelper.getBdCtrlStrgyBatch(entity, createOrgIds);
    }

    /**
     * 每条导入数据均会触发该事件
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 校验导入数据的创建组织
        Long createorgId = 0L;
        Object createorg = e.getSourceData().get(CREATEORG);
        // A row without a creating org is cancelled before anything is saved.
        if (createorg == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请填写创建组织信息。", "BaseDataCreateOrgPlugin_0",
                    "bos-bd-formplugin", new Object[0]));
        } else {
            // An org number with no entry gives null, and createOrgs.contains(null) is false, so
            // such a row is cancelled with the permission message as well.
            createorgId = this.numberOrgMap.get(((Map<String, Object>) createorg).get(NUMBER));
            if (!this.createOrgs.contains(createorgId)) {
                e.setCancel(true);
                e.setCancelMessage(
                        ResManager.loadKDString("找不到有权创建的业务组织，请检查功能权限或控制规则是否配置正确。",
                                "BaseDataCreateOrgPlugin_1", "bos-bd-formplugin", new Object[0]));
            }
        }
    }

    /*
     * 导入数据后设置组织数据
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // 基础数据创建组织
        Long createOrg = null;
        // 基础数据使用组织
        Long useorg = null;
        String orgNumber;
        Map<String, Object> importDatas = e.getSourceData();
        // The creating org given in the import row, expected as a map with a number.
        Object object = importDatas.get(CREATEORG);
        // 从导入界面获取创建/使用组织
        if (object instanceof Map) {
            orgNumber = (String) ((Map<?, ?>) object).get(NUMBER);
            // 从导入界面取当前使用组织
            createOrg = this.numberOrgMap.get(orgNumber);
            // useorg is set only when the row's org number resolved to an id.
            if (null != createOrg) {
                // 当前使用组织
                useorg = createOrg;
            }
        }
        // 已存在的数据取数据库中的创建组织
        Object dataId = importDatas.get("id");
        // For a row that names an existing record, the creating org stored in the database
        // replaces the one from the row, while useorg stays as the row gave it.
        if (dataId != null) {
            DynamicObject dataInfo = this.baseDataObjs.get(dataId);
            if (null != dataInfo) {
                // createorg may be a loaded reference object or a raw Long id, so both shapes are
                // handled.
                if (dataInfo.get(CREATEORG) instanceof DynamicObject) {
                    createOrg = (Long) dataInfo.getDynamicObject(CREATEORG).getPkValue();
                } else if (dataInfo.get(CREATEORG) instanceof Long) {
                    createOrg = (Long) dataInfo.get(CREATEORG);
                }
            }
        }
        if (useorg != null) {
            // 设置该实体使用组织
            getModel().setValue(PRO_USEORG, useorg);
        }
        // When no creating org could be found, no org fields are written at all.
        if (createOrg != null) {
            // A missing strategy becomes an empty string, which makes setImportDataOrg fill it
            // from ctrlStrgyMap.
            String ctrlstrategy = null == importDatas.get(PRO_CTRLSTRATEGY) ? ""
                    : String.valueOf(importDatas.get(PRO_CTRLSTRATEGY));
            setImportDataOrg(createOrg, useorg, ctrlstrategy);
        }
    }

    /*
     * 导入数据时设置组织数据
     * createOrg:创建组织
     * useOrg:使用组织
     */
    private void setImportDataOrg(Long createOrg, Long useorg, String ctrlStrgy) {
        // 为创建组织赋值
        this.getModel().setValue(PRO_CREATEORG, createOrg);
        // 为业务组织赋值
        this.getModel().setValue(PRO_ORG, createOrg);
        // The business org is locked because it always follows the creating org.
        this.getView().setEnable(false, new String[]{PRO_ORG});
        // 如果数据状态由数据库中取出来的则不进下面的处理。
        if (this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            return;
        }

        if (StringUtils.isEmpty(ctrlStrgy)) {
            // The lookup uses the use org, not the creating org; when useorg is null the key
            // becomes the string "null".
            ctrlStrgy = ctrlStrgyMap.get(String.valueOf(useorg));
            if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
                setCtrlStrgy(ctrlStrgy);
            }
        }
    }

    /**
     * 复制数据时设置相关数据为当前使用组织
     */
    @Override
    public void afterCopyData(EventObject e) {
        // 当前页面打开方式
        String useorg;
        // Same open-mode test as in afterCreateNewData, but here the parent cache is read directly
        // with no newOrgValue step.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            // 从缓存中取当前组织
            useorg = pageCache.get(PRO_CREATEORG);
        } else {
            // 取模型中的创建组织
            if (getModel().getValue(CREATEORG) != null && getModel().getValue(CREATEORG) instanceof DynamicObject) {
                String createOrg = ((DynamicObject) getModel().getValue(CREATEORG)).getPkValue().toString();
                // Without a parent view, the copied createorg is kept as the org when it is a
                // reference object.
                useorg = createOrg;
            } else {
                // 取当前请求上下文的组织
                useorg = Long.toString(RequestContext.getOrCreate().getOrgId());
            }
        }
        // 当前实体标识
        String entityName = getModel().getDataEntity().getDataEntityType().toString();
        if (useorg != null) {
            // 复制时使用相关组织全部设为当前组织
            getModel().setValue(PRO_USEORG, useorg);
            // Creating org and business org are reset to the same org as the use org, so the copy
            // belongs to the current org and not to the source record's.
            getModel().setValue(PRO_CREATEORG, useorg);
            getModel().setValue(PRO_ORG, useorg);
        }

        // Called even when useorg is null; only a non-empty result changes the strategy.
        String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, useorg);
        // 只获取第一个控制策略
        if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
            this.setCtrlStrgy(ctrlStrgy);
        }
    }

    /*
     * 根据控制策略的值进行处理
     */
    private void setCtrlStrgy(String ctrlStrgy) {
        // For example ",5" splits into "" and "5", so "5" is stored; "5" alone splits into one
        // part and is stored whole.
        String[] ctrlStrgys = ctrlStrgy.split(",");
        if (ctrlStrgys.length > 1) {
            for (String ctr : ctrlStrgys) {
                if (StringUtils.isNotEmpty(ctr)) {
                    // 多个控制策略，只设置第一个值
                    this.getModel().setValue(PRO_CTRLSTRATEGY, ctr);
                    break;
                }
            }
        } else {
            // 单个控制策略值设置
            this.getModel().setValue(PRO_CTRLSTRATEGY, ctrlStrgy);
        }
    }

    /**
     * 实体数据绑定出来之后触发
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only forms opened from a parent page take the parent's org.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }

        IPageCache pageCache = parentView.getService(IPageCache.class);
        // The org the parent cached under "createOrg" becomes this record's use org.
        String useOrg = pageCache.get(PRO_CREATEORG);
        if (useOrg != null) {
            getModel().setValue(PRO_USEORG, useOrg);
        }
        // Marks the model unchanged so the programmatic writes above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 操作执行前按操作类型传递组织信息
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        if (beforeDoOperationEventArgs.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
            // The original operation key, when set, wins over the current key, so the type is read
            // from the operation as it was defined.
            String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());
            // Operation metadata for this entity; its "type" entry decides which branch below
            // runs.
            Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(getModel().getDataEntityType().getName(), opKey);
            //获取操作类型
            String opType = (String) opMap.get("type");
            // 当前使用组织的id
            String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam("useorgId");
            if (null == useOrgID && null != getModel().getValue("useOrg")) {
                useOrgID = ((DynamicObject) getModel().getValue("useOrg")).getPkValue().toString();
                if (null == useOrgID) {
                    DynamicObject createorg = (DynamicObject) getModel().getValue(CREATEORG);
                    useOrgID = (null != createorg) ? createorg.getPkValue().toString() : null;
                }
            }

            // 新增时清除新增标识
            if (StringUtils.equalsIgnoreCase(opType, "new")) {
                // Clearing the flag lets setNewDataOrg write createOrg again for the next new
                // record.
                this.getPageCache().put(NEW_FLAG, null);

                // 反审核将组织信息传递到下一步操作中
            } else if (StringUtils.equalsIgnoreCase(opType, "unaudit")) {
                // Passed under the option key "createOrg", the same key BaseDataDeleteValidator
                // and BaseDataDeletePlugin read.
                operate.getOption().setVariableValue(PRO_CREATEORG, useOrgID);

                // 启用所需的组织信息
            } else if (StringUtils.equalsIgnoreCase(opType, "enable")) {
                operate.getOption().setVariableValue(PRO_CREATEORG, useOrgID);

                // 禁用所需的组织信息
            } else if (StringUtils.equalsIgnoreCase(opType, "disable")) {
                operate.getOption().setVariableValue(PRO_CREATEORG, useOrgID);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // 先判断操作类型是不是saveandnew
        if (afterDoOperationEventArgs.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
            String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());
            Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(getModel().getDataEntityType().getName(), opKey);
            //获取操作类型
            String opType = (String) opMap.get("type");
            //保存并新增
            if (StringUtils.equalsIgnoreCase(opType, "saveandnew")) {
                // After save-and-new the next record is new, so the flag is cleared to let its
                // createOrg be written.
                this.getPageCache().put(NEW_FLAG, null);
            }
        }
    }
}
