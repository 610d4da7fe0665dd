/*
 * Form plugin for a base-data bill that enforces creating-organization rules in the form and
 * manages a personalization lock. After binding, it limits the creating-organization picker to
 * organizations allowed to create this entity. For new-model entities it also tries to take an
 * "individuation" lock, which beforeClosed releases through a page-cache flag. Toolbar clicks and
 * operations are checked against the use organization, taken from the "useorgId" show parameter or
 * else the model's useOrg field. Save and submit also pass that organization and a personalization
 * flag into the operation options.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;
import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * <p>表单插件</p>
 * <p/>
 *
 */
public class BaseDataFormPlugin extends AbstractFormPlugin {

  private static final Log log = LogFactory.getLog(BaseDataFormPlugin.class);

  /**
   * 基础数据视图
   */
  private static final String ENTITY_BASEDATAVIEW = "bd_basedataview";
  /**
   * 组织视图控制方案
   */
  private static final String ENTITY_ORG_VIEW_SCHEMA = "bos_org_viewschema";
  /**
   * 数据管控
   */
  private static final String CTRLSTRATEGY = "ctrlstrategy";
  /**
   * 创建组织
   */
  private static final String CREATEORG = "createorg";
  /**
   * BOS_BD_FORMPLUGIN
   */
  public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
  /**
   * 修改操作使用组织
   */
  public static final String USEORGID = "useorgId";
  /**
   * 修改操作是否个性化
   */
  public static final String ISPERSONALIZEDATA = "isPersonalizeData";

  /**
   * Organization management modes compared with the license service's mode type; only the
   * single-organization mode is tested in this class.
   */
  private int ORG_MANAGE_MODE_SINGLE = 1;
  private int ORG_MANAGE_MODE_MULTI = 2;
  private int ORG_MANAGE_MODE_GROUP = 3;

  private static final String ORG_BIZ_ADMIN = "01";
  /**
   * Mode type read in initialize; it stays 0 until then, which matches none of the modes.
   */
  private int modelType = 0;

  /**
   * Page-cache key set to "true" once this page holds the personalization lock. It stops a second
   * acquisition on rebinding and tells beforeClosed to release the lock.
   */
  private static final String KEY_HOLD_LOCK = "custom_lock";

  @Override
  public void initialize() {
    ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
    // 组织管理模式
    modelType = licenseService.getModeType();

    // 工具栏事件
    this.addItemClickListeners("tbmain");
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    setCreateOrgFilter();
    // 解除数据修改标识
    this.getModel().setDataChanged(false);

    // 单组织版隐藏数据管控
    if (this.modelType == ORG_MANAGE_MODE_SINGLE) {
      this.getView().setVisible(false, CTRLSTRATEGY);
    }

    // 个性化锁定
    String entity = this.getModel().getDataEntityType().getName();
    // Personalization locking applies only when all of these hold: the entity is a new-model
    // entity, an existing record (pkId set) is opened with control strategy "1", and this page
    // does not already hold the lock.
    if (BaseDataCommonService.isNewModel(entity)) {
      BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
      Object pkId = parameter.getPkId();
      String ctrlStrategy = (String) parameter.getCustomParam(CTRLSTRATEGY);
      String holdLock = this.getPageCache().get(KEY_HOLD_LOCK);
      if (null == pkId || !"1".equals(ctrlStrategy) || null != holdLock) {
        return;
      }

      // 判断修改锁是否被占用
      if (isMutex(pkId, parameter)) {
        return;
      }

      // The lock is taken on the record id under the "individuation" group for this entity.
      // beforeClosed releases it using the same id, entity and group.
      DataMutex dataMutex = DataMutex.create();
      boolean isMutexLocked = dataMutex.require(pkId.toString(), "individuation", entity,
          "individuation", true);
      if (!isMutexLocked) { // 若加锁不成功
        // Losing the lock leaves the page viewable but disables saving. The tip names the holder,
        // whose id is read from the lock info's userid; an unknown user gives an empty name.
        this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save"});
        Long userId = Long
            .valueOf((String) dataMutex.getLockInfo().get("userid"));
        QFilter[] filters = {new QFilter("id", "=", userId)};
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", filters);
        String userName = user == null ? ""
            : String.format("“%s”", user.getString("name"));
        String msg = String.format(
            ResManager.loadKDString("当前有用户%s在对该数据进行个性化，暂时不能进行个性化操作。", "BaseDataFormPlugin_9", BOS_BD_FORMPLUGIN, new Object[0]),
            userName);
        this.getView().showTipNotification(msg);
      } else { // 若加锁成功
        // Storing "true" lets beforeClosed release the lock, because it releases only when the
        // cached value parses as true.
        this.getPageCache().put(KEY_HOLD_LOCK, Boolean.TRUE.toString());
      }
    }
  }

  /**
   * <p>修改锁是否被占用，未被占用时释放试加的锁</p>
   */
  private boolean isMutex(Object pkId, BillShowParameter parameter) {
    // Strict mode is used unless the show parameter allows the same user to re-enter.
    boolean isStrict = !parameter.isEnableUserReentrant();
    String entityId = this.getView().getEntityId();
    // This is a probe: the modify lock is taken only to test whether it is free, then released at
    // once so the form does not keep it.
    boolean isSuccess = MutexHelper.requireMutex4BillController(this.getView(), entityId, pkId,
        "modify", isStrict, new StringBuilder());
    if (!isSuccess) {
      return true;
    }

    MutexHelper.release(entityId, "modify", pkId.toString());
    return false;
  }

  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    // 个性化时释放锁
    super.beforeClosed(e);
    // A page that never acquired the lock has no cached value, so parseBoolean gives false and
    // nothing is released.
    String value = this.getPageCache().get(KEY_HOLD_LOCK);

    if (Boolean.parseBoolean(value)) {
      String entity = this.getModel().getDataEntityType().getName();
      BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
      Object pkId = parameter.getPkId();
      DataMutex dataMutex = DataMutex.create();
      dataMutex.release(pkId.toString(), entity, "individuation");
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    // Operation types are routed as follows: new (any case) and copy go to the creation check,
    // delete goes to the delete check, and save or submit (any case) go to the organization check.
    // All other types reach only the base handler.
    FormOperate operate = (FormOperate) args.getSource();

    if ("new".equalsIgnoreCase(operate.getType()) || operate.getType()
        .equals("copy")) {// 增加操作
      beforeDoOperationNew(args);
    } else if (operate.getType().equals("delete")) {// 删除操作
      beforeDoOperationDelete(args);
    } else if ("save".equalsIgnoreCase(operate.getType()) || "submit"
        .equalsIgnoreCase(operate.getType())) {// 保存操作
      // Runs for both save and submit, before the organization check that may cancel the
      // operation.
      restoreBitIndexOnCopyOperation();// 复制时清空控制字段
      if ("submit".equalsIgnoreCase(operate.getType())) {
        operate.getOption().setVariableValue("new_submit", Boolean.TRUE.toString());
      }

      Object isPersonalizeData = this.getView().getFormShowParameter()
          .getCustomParam(ISPERSONALIZEDATA);
      String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);

      // 使用组织为空时，取当前使用组织
      DynamicObject createorg = (DynamicObject) this.getModel().getValue(CREATEORG);
      // Fallback order: the useorgId show parameter wins. The model's useOrg primary key is used
      // only when that parameter is absent. If both are absent, useOrgID stays null.
      if (null == useOrgID && null != this.getModel().getValue("useOrg")) {
          useOrgID = ((DynamicObject) this.getModel().getValue("useOrg")).getPkValue().toString();
      }

      // 非创建组织且非个性化时不能修改
      if (null != createorg) {
        String createorgId = String.valueOf(createorg.getPkValue());
        // A null useOrgID never equals the creating-organization id, so a non-personalized save
        // with no use organization is cancelled. Example: created by 100, use organization "200",
        // not personalized: cancelled. The same case with isPersonalizeData true is allowed.
        if (!createorgId.equals(useOrgID) && (null == isPersonalizeData || !(boolean) isPersonalizeData)) {
          // 设置提示消息
          this.getView().showTipNotification(
              ResManager.loadKDString("不能修改非本组织创建的数据。", "BaseDataFormPlugin_2", BOS_BD_FORMPLUGIN, new Object[0]));
          // 取消操作
          args.setCancel(true);
          args.setCancelMessage(ResManager.loadKDString("不能修改非本组织创建的数据。",
              "BaseDataFormPlugin_2", BOS_BD_FORMPLUGIN, new Object[0]));
          // Returning here skips the base handler as well as the option writes below.
          return;
        }
      }
      // 数据操作时，存入当前是否是个性化、操作是所使用的业务组织

      operate.getOption().setVariableValue("useOrgID", useOrgID);
      // The flag reaches the operation as the string "1" or "0"; a missing parameter counts as
      // "0". The use organization is written even when it is null.
      if (null != isPersonalizeData && (boolean) isPersonalizeData) {
        operate.getOption().setVariableValue(ISPERSONALIZEDATA, "1");
      } else {
        operate.getOption().setVariableValue(ISPERSONALIZEDATA, "0");
      }
    }

    super.beforeDoOperation(args);
  }

  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
     // The key is lowercased so the switch matches regardless of case. Records without a creating
     // organization are not checked.
     String operationKey = evt.getOperationKey().toLowerCase();
     String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);
     DynamicObject createorg = (DynamicObject) this.getModel().getValue(CREATEORG);
     if (null == createorg) {
       return;
     }
     // 使用组织为空时，取当前使用组织
     if (null == useOrgID && null != this.getModel().getValue("useOrg")) {
       useOrgID = ((DynamicObject) this.getModel().getValue("useOrg")).getPkValue().toString();
     }

     // Disable, enable, unaudit and audit are each cancelled with their own tip when the creating
     // organization differs from the use organization, including when no use organization was
     // found. Other keys pass. Example: created by 100 with use organization "100" lets all four
     // proceed.
     String createorgId = String.valueOf(createorg.getPkValue());
     // 根据operationkey  进行不同的提示
     switch(operationKey) {
       case "disable":
         if (!createorgId.equals(useOrgID)) {
           this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，禁用失败。",
               "BaseDataDisableValidator_0", BOS_BD_FORMPLUGIN, new Object[0]));
           evt.setCancel(true);
         }
         break;
       case "enable":
         if (!createorgId.equals(useOrgID)) {
           this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，启用失败。",
               "BaseDataEnableValidator_0", BOS_BD_FORMPLUGIN, new Object[0]));
           evt.setCancel(true);
         }
         break;
       case "unaudit":
         if (!createorgId.equals(useOrgID)) {
           this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，反审核失败。",
               "BaseDataUnAuditValidator_1", BOS_BD_FORMPLUGIN, new Object[0]));
           evt.setCancel(true);
         }
         break;
       case "audit":
         if (!createorgId.equals(useOrgID)) {
           this.getView().showTipNotification(ResManager.loadKDString("使用组织与创建组织相同才能审核。",
               "BaseDataListPlugin_76", BOS_BD_FORMPLUGIN, new Object[0]));
           evt.setCancel(true);
         }
         break;
       default:
         break;
     }
  }

  /**
   * <p>复制的数据保存时清空控制字段</p>
   */
  private void restoreBitIndexOnCopyOperation() {
    // Only a Boolean "iscopy" parameter counts; a missing value or one of another type leaves
    // isCopy false and the fields untouched.
    Object param = this.getView().getFormShowParameter().getCustomParam("iscopy");
    boolean isCopy = false;
    if (param instanceof Boolean) {
      isCopy = (boolean) param;
    }

    if (isCopy) {// 当需要进行操作时清空控制字段
      this.getModel().setValue("bitindex", null);
      this.getModel().setValue("sourcedata", null);
      this.getModel().setValue("srcindex", null);
    }
  }

  private void beforeDoOperationNew(BeforeDoOperationEventArgs args) {
    String entity = this.getModel().getDataEntityType().getName();

    MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
    // 根据应用编码取得应用ID，取不到时用实体所属应用
    String appNumber = this.getView().getFormShowParameter().getAppId();
    String appid = null;

    // A blank app number leaves appid null for the lookup below. An app number that fails to
    // resolve falls back to the entity's own app.
    if (StringUtils.isBlank(appNumber)) {
      appid = null;
    } else {
      try {
        appid = AppMetadataCache.getAppInfo(appNumber).getId();
      } catch (Exception ex) {
        appid = met.getAppId();
      }
    }

    // 按照个性化取得当前使用组织
    Long useOrgId = this.getView().getFormShowParameter().getCustomParam(USEORGID) == null ? 0L
        : Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam(USEORGID));

    // 获得当前实体接入方案的创建组织信息
    List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, appid);
    // There are three outcomes. An empty list of allowed creating organizations cancels, with the
    // entity's display name in the tip. Otherwise, no chosen organization cancels. Otherwise, the
    // chosen organization must be in the list. Example: with list [100, 200], useorgId "300" is
    // cancelled and "200" proceeds.
    if (createOrgs.isEmpty()) {
      args.setCancel(true);
      this.getView().showTipNotification(
          ResManager.loadKDString("找不到有权创建", "BaseDataFormPlugin_0", BOS_BD_FORMPLUGIN, new Object[0]) + met
              .getDisplayName() + ResManager
              .loadKDString("的组织单元，请检查功能权限或者控制规则是否配置正确。", "BaseDataFormPlugin_1",
                  BOS_BD_FORMPLUGIN, new Object[0]));
    } else {
      if (useOrgId == 0L) {
        // 使用组织未选择时提示错误
        this.getView()
            .showTipNotification(ResManager.loadKDString("请选择使用组织", "BaseDataFormPlugin_3",
                BOS_BD_FORMPLUGIN, new Object[0]));
        args.setCancel(true);
        return;
      } else {
        if (!createOrgs.contains(useOrgId) && createOrgs.size() > 0) {
          this.getView().showTipNotification(
              ResManager.loadKDString("当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。",
                  "BaseDataFormPlugin_4", BOS_BD_FORMPLUGIN, new Object[0]));
          args.setCancel(true);
        }
      }
    }
  }

  private void beforeDoOperationDelete(BeforeDoOperationEventArgs args) {
    // 获得创建组织信息
    DynamicObject createorg = (DynamicObject) this.getModel().getValue(CREATEORG);
    boolean canDel = false;
    if (createorg != null) {
      // Deletion is allowed only when the parent page's cached "createOrg" string equals this
      // record's creating-organization id. A missing creating organization, a missing parent view
      // or a different cached value all cancel, and the tip includes the record number.
      String createOrg = createorg.getPkValue().toString();
      // 取得父View
      IFormView parentView = this.getView()
          .getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
      if (null != parentView) {
        // 获得当前组织
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String createOrgCache = pageCache.get("createOrg");

        // 如果当前组织=创建组织，就进行删除
        if (createOrg.equals(createOrgCache)) {
          canDel = true;
        }
      }
    }

    if (!canDel) {
      args.setCancel(true);
      this.getView().showTipNotification(
          ResManager.loadKDString("当前业务组织不是编码", "BaseDataFormPlugin_5", BOS_BD_FORMPLUGIN, new Object[0])
              + this.getModel().getValue("number") + ResManager
              .loadKDString("基础数据的创建组织，不允许删除。", "BaseDataFormPlugin_6", BOS_BD_FORMPLUGIN, new Object[0]));
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
    // Clearing the changed flag after a successful add or save keeps the form from reporting
    // unsaved edits.
    if (afterDoOperationEventArgs.getOperationResult() != null
        && afterDoOperationEventArgs.getOperationResult().isSuccess()
        && (operate.getType().equals("addnew") || operate.getType().equals("save"))) {
      // 如果新增或保存成功，设置数据修改为false
      this.getModel().setDataChanged(false);
    }

    if (operate.getType().equals("save")) {
      // dataId stays "0" when the option is missing or reading it throws; the exception is only
      // logged.
      String dataId = "0";
      try {
        dataId = operate.getOption().getVariableValue("dataId");
      } catch (Exception ignored) {
        log.info(ignored.getMessage());
      }
      // With a real id, the saved record is reloaded and pushed into the bill model, then the view
      // is refreshed so it shows the stored values.
      if (!"0".equals(dataId)) {
        String entity = this.getModel().getDataEntity().getDataEntityType().toString();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataId, entity);
        ((BillModel) this.getModel()).push(dynamicObject);
        this.getView().updateView();
      }
    }
  }

  /**
   * <p> 设置创建组织过滤条件. </p>
   */
  private void setCreateOrgFilter() {
    BasedataEdit bde = (BasedataEdit) this.getControl(CREATEORG);
    String entity = this.getModel().getDataEntity().getDataEntityType().toString();
    MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
    // 根据应用编码取得应用ID，取不到时用实体所属应用
    String appNumber = this.getView().getFormShowParameter().getAppId();
    String appid = null;

    if (StringUtils.isBlank(appNumber)) {
      appid = null;
    } else {
      try {
        appid = AppMetadataCache.getAppInfo(appNumber).getId();
      } catch (Exception ex) {
        appid = met.getAppId();
      }
    }

    // 获得当前实体接入方案的创建组织信息
    List<Long> orgList = BaseDataServiceHelper.getCreateOrgList(entity, appid);

    // If the form has no createorg control, the list is still fetched but no filter is set.
    if (bde != null) {
      bde.setQFilter(new QFilter("id", "in", orgList));
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {

    super.propertyChanged(e);
    IDataEntityProperty pro = e.getProperty();

    // 创建组织变化时带出管控策略
    if (CREATEORG.equalsIgnoreCase(pro.getName())) {
      DynamicObject createOrg = (DynamicObject) this.getModel()
          .getValue(CREATEORG);
      if (createOrg == null) {
        this.getModel().setValue(CTRLSTRATEGY, null);
        return;
      }
      BaseDataServiceHelper
          .getBdCtrlOrgs(this.getModel().getDataEntity().getDataEntityType().toString());
      String entityName = this.getModel().getDataEntity().getDataEntityType().toString();
      // The strategy is looked up for this entity and the new creating organization. A null or
      // empty result leaves the current strategy unchanged.
      String ctrlStrgy = BaseDataServiceHelper
          .getBdCtrlStrgy(entityName, String.valueOf(createOrg.getPkValue()));
      if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
        setCtrlStrgy(ctrlStrgy);
      }
    }
  }

  private void setCtrlStrgy(String ctrlStrgy) {
    // When there are several comma-separated values, the first non-empty one is set; for example
    // ",2,5" gives "2". A single value is set as given.
    String[] ctrlStrgys = ctrlStrgy.split(",");
    if (ctrlStrgys.length > 1) {
      for (String ctr : ctrlStrgys) {
        if (StringUtils.isNotEmpty(ctr)) {
          this.getModel().setValue(CTRLSTRATEGY, ctr);
          return;
        }
      }
    } else {
      this.getModel().setValue(CTRLSTRATEGY, ctrlStrgy);
    }
  }

}
