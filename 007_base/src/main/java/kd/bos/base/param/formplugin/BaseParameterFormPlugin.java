/*
 * Drives a parameter form for Yzj integration settings. It decides which text fields are required
 * from the sync mode and the special-version flag, both when new data is created and when those
 * values change, and it sets each flag on the control and on the entity property together. On
 * creation it also derives yzjdeploymentmode from the URL, hides the sso field unless the
 * account's source types include the third-party type, and disables the key buttons for a non-root
 * org. An uploaded key file is checked by restoring a private key from it, then stored
 * Base64-encoded in yzjkey. The other button opens a modal form, and its close callback copies the
 * returned secrets into the model.
 */
package kd.bos.base.param.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.EncryptUtils;
import kd.bos.yzj.config.YzjConfigServiceHelper;

import org.apache.commons.codec.binary.Base64;

public class BaseParameterFormPlugin extends AbstractFormPlugin implements UploadListener
{
	/**
	 * Aliases looked up in the map that the modal form returns; closedCallBack copies each one,
	 * when present, into a single model field.
	 */
	private static final String GROUPSECRET_RESOURCE_OPEN_LINKSPACE = "[groupsecret_resource_open_linkspace]";
	private static final String GROUPSECRET_RESOURCE_OPENIMPORT_R = "[groupsecret_resource_openimport_r]";
	private static final String GROUPSECRET_RESOURCE_XTINTERFACE = "[groupsecret_resource_xtinterface]";
	private static final String GROUPSECRET_SSO_AUTH = "[groupsecret_sso_auth]";
  private static final String APP_SECRET = "appSecret";
  
  private static final String YZJ_PARAMETER_FORM = "yzjParameterForm";
    private static final String BOS_BASE_FORMPLUGIN="bos-base-formplugin";
  private static final String EID = "eid";
  private static final Log logger = LogFactory.getLog( BaseParameterFormPlugin.class);
  private static final String BTN_YZJ_KEY = "btn_yzjkey";
  private static final String KEY_YZJ_SPECIAL_VERSION = "isyzjspecialversion";
  private static final String KEY_YZJ_APP_HOST = "syunzhijiaapphost";
  private static final String KEY_YZJ_APP_ID = "syzjappid";
  private static final String KEY_YZJ_APP_SECRET = "syzjappsecret";
  private static final String KEY_YZJ_CONSUMER_KEY = "sconsumerkey";
  private static final String KEY_YZJ_CONSUMER_SECRET = "sconsumersecret";
  private static final String GET_YZJPARAM_BUTTONAP = "get_yzjparam_buttonap";
  /**
   * Fields made required together: this list when syncmode is anything but 1, the next one when
   * isyzjspecialversion is true. Both lists are filled once in the static block and only read
   * afterwards.
   */
  private static final List<String> YZJ_SYN_MUST_INPUT_FIELDS = new ArrayList<>(6);
  private static final List<String> YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS = new ArrayList<>(4);
    /**
     * Disabled together when the form is opened with an orgid other than the root org's.
     */
    private static final String[] KEY_CONTROLS = new String[]{GET_YZJPARAM_BUTTONAP, BTN_YZJ_KEY};
    static {
      YZJ_SYN_MUST_INPUT_FIELDS.add(EID);
      YZJ_SYN_MUST_INPUT_FIELDS.add("yzjurl");
      YZJ_SYN_MUST_INPUT_FIELDS.add("readkey");
      YZJ_SYN_MUST_INPUT_FIELDS.add("yzjkey");
      YZJ_SYN_MUST_INPUT_FIELDS.add("imservicekey");
      YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS.add(KEY_YZJ_APP_HOST);
      YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS.add(KEY_YZJ_APP_SECRET);
      YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS.add(KEY_YZJ_CONSUMER_KEY);
      YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS.add(KEY_YZJ_CONSUMER_SECRET);
  }

  /**
   * Both buttons route back to this plugin: the key button to upload, the parameter button to
   * click.
   */
  public void registerListener(EventObject e)
  {
    super.registerListener(e);
    Button btnYzjKey = (Button) getControl(BTN_YZJ_KEY);
    btnYzjKey.addUploadListener(this);
    Button yzjParamBtn = (Button) getControl(GET_YZJPARAM_BUTTONAP);
    yzjParamBtn.addClickListener(this);
  }

  /**
   * 根据同步模式必填控制必填字段
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    Object syncMode = getModel().getValue("syncmode");
    // Required unless the mode is blank or parses to 1. For example, "2" makes the five sync
    // fields required. A non-numeric value throws NumberFormatException from parseInt.
    boolean isMustInput = StringUtils.isNotBlank(syncMode) && 1 != Integer.parseInt(syncMode.toString());
    updateTextFieldMustInput(isMustInput, YZJ_SYN_MUST_INPUT_FIELDS);
    Object yzjSpecialVersion = getModel().getValue(KEY_YZJ_SPECIAL_VERSION);
    // Only a string that parses to true, ignoring case, makes the four special-version fields
    // required.
    isMustInput = StringUtils.isNotBlank(yzjSpecialVersion) && Boolean.parseBoolean(yzjSpecialVersion.toString());
    updateTextFieldMustInput(isMustInput, YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS);
    Object yzjUrl = getModel().getValue("yzjurl");
    // A non-blank URL that the helper does not treat as public cloud gives mode 2. A blank URL or
    // a public-cloud one gives mode 1.
    if (!StringUtils.isBlank(yzjUrl) && !YzjConfigServiceHelper.isPublicCloud(yzjUrl.toString())) {
      getModel().setValue("yzjdeploymentmode", 2);
    } else {
      getModel().setValue("yzjdeploymentmode", 1);
    }

    //账套来源类型不含第三方时隐藏单点登录字段
    Account account =  AccountUtils.getAccountById(RequestContext.get().getAccountId());
    // The source types must contain the third-party type's string exactly. A null array counts as
    // no match, so sso is hidden.
    if (!hasPrevilige(AccountType.ThridParty.toString(), account.getAllSourceTypes())){
      getView().setVisible(false,new String[]{"sso"});
    }

     //非根组织打开参数界面时密钥相关按钮不可用
    Object orgId = getView().getFormShowParameter().getCustomParam("orgid");
    long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
    // The ids are compared as strings, so orgid "100" matches a root id of 100. When no orgid is
    // passed, the buttons stay enabled.
    if (null != orgId && !StringUtils.equals(orgId.toString(), rootOrgId + "")){
      getView().setEnable(Boolean.FALSE,KEY_CONTROLS);
    }
  }

  /**
   * 上传密钥文件，并填充到密钥信息
   */
  public void upload(UploadEvent evt) {
    // Only the first uploaded file is read, and it is downloaded whole into memory.
    String url = (String) evt.getUrls()[0];
    FileService fileService = FileServiceFactory.getAttachmentFileService();
    OutputStream outStream = new ByteArrayOutputStream();
    fileService.download(url, outStream, "httpclient");
    byte[] fileBytes = ((ByteArrayOutputStream)outStream).toByteArray();
    try {
      // Serves only as a check. If the bytes don't yield a private key, the user is told to
      // download the key file again and yzjkey keeps its value.
      EncryptUtils.restorePrivateKey( fileBytes);
    } catch (Exception e) {
      logger.error(e.getMessage());
      getView().showTipNotification(ResManager.loadKDString(
              "生成“系统集成密钥”失败，请重新从云之家下载密钥文件。",
              "BaseParameterFormPlugin_0",
              "bos-base-formplugin",
              new Object[0]));
      return;
    }
    // The raw file bytes are stored as Base64 text, not the restored key.
    String keyStr = Base64.encodeBase64String(fileBytes);
    getModel().setValue("yzjkey", keyStr);
  }

  public void propertyChanged(PropertyChangedArgs e)
  {
    super.propertyChanged(e);
    String proName = e.getProperty().getName();
    if ("syncmode".equals(proName)) {
      Object newMode = e.getChangeSet()[0].getNewValue();
      // Clearing the mode or switching to 1 drops the requirement. Switching to another mode sets
      // it only when the old mode was 1. For example, 1→2 makes the fields required, while 2→3
      // leaves the flags as they were.
      if (StringUtils.isBlank(newMode) || 1 == Integer.parseInt(newMode.toString())) {
        updateTextFieldMustInput(false, YZJ_SYN_MUST_INPUT_FIELDS);
      } else {
        Object oldMode = e.getChangeSet()[0].getOldValue();
        if (StringUtils.isNotBlank(oldMode) && 1 == Integer.parseInt(oldMode.toString()))
          updateTextFieldMustInput(true, YZJ_SYN_MUST_INPUT_FIELDS);
      }
    } else if (KEY_YZJ_SPECIAL_VERSION.equals(proName)) {
      Object newValue = e.getChangeSet()[0].getNewValue();
      if (StringUtils.isBlank(newValue) || !Boolean.parseBoolean(newValue.toString())) {
        updateTextFieldMustInput(false, YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS);
      } else {
        // Reached only when the new value parses to true, so the four fields become required.
        if (StringUtils.isNotBlank(newValue) && Boolean.parseBoolean(newValue.toString()))
          updateTextFieldMustInput(true, YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS);
      }
    }
  }

  /**
   * 更新输入框必填标记
   *
   * @param mustInput true: 必填；false: 非必填
   * @param fields    必填字段名称列表
   */
  private void updateTextFieldMustInput(boolean mustInput, List<String> fields) {
      // The flag goes on both the view control and the entity's property, so they agree. A field
      // with no control on this form is skipped, and its property is not touched.
      DynamicObject dataEntity = getModel().getDataEntity();
      IDataEntityType entityType = dataEntity.getDataEntityType();
      DataEntityPropertyCollection proMap = entityType.getProperties();
      for (String field : fields) {
          TextEdit textField = (TextEdit) this.getControl(field);
      if (null == textField) {
        continue;
      }
      textField.setMustInput(mustInput);
      // Every listed field must be a TextProp in the entity type; any other property type throws
      // ClassCastException here.
      TextProp entityPro = (TextProp) proMap.get(field);
      entityPro.setMustInput(mustInput);
    }
  }

  /**
   * 用户是否有某个类型的权限
   */
  public static boolean hasPrevilige(String currentType, String[] allTypes) {
    // Linear exact-match search. It returns false for an empty currentType, a null array or no
    // match.
    boolean hasPre = false;
    if (StringUtils.isNotEmpty(currentType) && allTypes != null) {
      for (String tempString : allTypes) {
        if (currentType.equals(tempString)) {
          hasPre = true;
          break;
        }
      }
    }
    return hasPre;
  }

  public void click(EventObject evt)
  {
    // Only ClickEvent instances are handled; other events return at once.
    if (!(evt instanceof ClickEvent)) {
      return;
    }
    ClickEvent clickEvent = (ClickEvent)evt;
    Control c = (Control)evt.getSource();
    String clickKey = c.getKey();
    if (GET_YZJPARAM_BUTTONAP.equals(clickKey)) {
      Object yzjUrl = getModel().getValue("yzjurl");
      Object eid = getModel().getValue(EID);
      Object syzjappid = getModel().getValue("syzjappid");
      // yzjurl and eid must be set before the modal form can post to the remote address. Otherwise
      // a tip is shown on the empty field and no form opens.
      if (ObjectUtils.isEmpty(yzjUrl)) {
        showFieldTips("yzjurl", ResManager.loadKDString(
                "云之家地址不能为空",
                "BaseParameterFormPlugin_5",
                "bos-base-formplugin",
                new Object[0]), false);
        return;
      }
      if (ObjectUtils.isEmpty(eid)) {
        showFieldTips(EID, ResManager.loadKDString(
                "工作圈不能为空",
                "BaseParameterFormPlugin_6",
                "bos-base-formplugin",
                new Object[0]), false);
        return;
      }
      // An empty app id is replaced by a fixed default before it is passed on.
      if (ObjectUtils.isEmpty(syzjappid))
        syzjappid = "YOUR_APP_ID";
      FormShowParameter fsp = new FormShowParameter();
      fsp.setFormId("bos_yzjparam_form");
      fsp.getOpenStyle().setShowType(ShowType.Modal);
      // These three values reach the modal form as custom params, where its click handler reads
      // url, eid and app id.
      Map formData = new HashMap(16);
      formData.put("yzjurl", yzjUrl);
      formData.put(EID, eid);
      formData.put("syzjappid", syzjappid);
      fsp.setCustomParams(formData);
      // This action id is what closedCallBack matches to handle the modal form's return.
      fsp.setCloseCallBack(new CloseCallBack(this, YZJ_PARAMETER_FORM));
      getView().showForm(fsp);
    }
  }

  public void closedCallBack(ClosedCallBackEvent e)
  {
    super.closedCallBack(e);
    String actionId = e.getActionId();
    if (YZJ_PARAMETER_FORM.equals(actionId)) {
      Map<String,Object> values = (Map)e.getReturnData();
      // A null or empty return map leaves the model unchanged and shows no message.
      if ((values != null) && (values.size() > 0)) {
        // Each secret overwrites its field only when present, so secrets missing from the response
        // keep their current values.
        if (!ObjectUtils.isEmpty(values.get(APP_SECRET)))
          getModel().setValue("syzjappsecret", values.get(APP_SECRET));
        if (!ObjectUtils.isEmpty(values.get(GROUPSECRET_SSO_AUTH)))
          getModel().setValue("team_work_sso_secret", values.get(GROUPSECRET_SSO_AUTH));
        if (!ObjectUtils.isEmpty(values.get(GROUPSECRET_RESOURCE_XTINTERFACE)))
          getModel().setValue("imservicekey", values.get(GROUPSECRET_RESOURCE_XTINTERFACE));
        if (!ObjectUtils.isEmpty(values.get(GROUPSECRET_RESOURCE_OPENIMPORT_R)))
          getModel().setValue("readkey", values.get(GROUPSECRET_RESOURCE_OPENIMPORT_R));
        if (!ObjectUtils.isEmpty(values.get(GROUPSECRET_RESOURCE_OPEN_LINKSPACE)))
          getModel().setValue("syncecospherekey1", values.get(GROUPSECRET_RESOURCE_OPEN_LINKSPACE));
        // Once any values came back, the app host is always set to the current yzjurl.
        getModel().setValue(KEY_YZJ_APP_HOST, getModel().getValue("yzjurl"));
        // The values are only in the model at this point, so the user is told to save.
        getView().showSuccessNotification(ResManager.loadKDString(
                "云之家集成参数已更新，执行保存后生效。",
                "BaseParameterFormPlugin_10",
                "YzjParameterFormPlugin",
                new Object[0]));
      }
    }
  }

  /**
   * isHidden becomes the tip's success flag; the callers here pass false.
   */
  private void showFieldTips(String field, String tips, boolean isHidden)
  {
    FieldTip fieldTip = new FieldTip();
    fieldTip.setFieldKey(field);
    LocaleString ls = new LocaleString(tips);
    fieldTip.setTip(ls.getLocaleValue());
    fieldTip.setSuccess(isHidden);
    getView().showFieldTip(fieldTip);
  }
}
