// Stand-in for the platform: what a form is opened with.
package kd.bos.form;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
    public OpenStyle getOpenStyle() { return openStyle; }
    private final java.util.Map<String, Object> customParams = new java.util.LinkedHashMap<>();
    private String caption;
    private CloseCallBack closeCallBack;

    public java.util.Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(java.util.Map<String, Object> params) {
        customParams.clear();
        if (params != null) {
            customParams.putAll(params);
        }
    }
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, textKeys(value)); }

    /** A map goes to the client as JSON: a map whose keys are not text comes back with its keys as text. */
    private static Object textKeys(Object value) {
        if (!(value instanceof java.util.Map) || ((java.util.Map<?, ?>) value).keySet().stream().allMatch(k -> k instanceof String)) {
            return value;
        }
        java.util.Map<String, Object> text = new java.util.LinkedHashMap<>();
        ((java.util.Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v));
        return text;
    }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    private String appId;

    private String parentPageId;

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public String getParentPageId() { return parentPageId; }

    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }

    /** Takes the open style's settings. */
    public void setOpenStyle(OpenStyle style) {
        getOpenStyle().setShowType(style.getShowType());
        getOpenStyle().setTargetKey(style.getTargetKey());
        getOpenStyle().setInlineStyleCss(style.getInlineStyleCss());
    }

    /** A show parameter from its settings (formId, pkId and the custom parameters). */
    public static FormShowParameter createFormShowParameter(java.util.Map<String, Object> settings) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) settings.get("formId"));
        p.setPkId(settings.get("pkId"));
        Object custom = settings.get("customParams");
        if (custom instanceof java.util.Map) {
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) custom).entrySet()) {
                p.setCustomParam(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return p;
    }

    private String pageId;
    private String serviceAppId;

    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    /** The app whose service the form runs in: the form's app unless set. */
    public String getServiceAppId() { return serviceAppId != null ? serviceAppId : getAppId(); }
    public void setServiceAppId(String serviceAppId) { this.serviceAppId = serviceAppId; }

    private FormConfig formConfig;

    /** The configuration of the shown form (its metadata when the form is in t_meta_formdesign). */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = getFormId() == null ? null : FormMetadataCache.getFormConfig(getFormId());
            if (formConfig == null) {
                formConfig = new FormConfig();
                formConfig.setEntityTypeId(getFormId());
            }
        }
        return formConfig;
    }

    private boolean formHasRight;
    private String checkRightAppId;
    private String parentFormId;

    public boolean isHasRight() { return formHasRight; }
    public void setHasRight(boolean hasRight) { this.formHasRight = hasRight; }
    public String getCheckRightAppId() { return checkRightAppId; }
    public void setCheckRightAppId(String checkRightAppId) { this.checkRightAppId = checkRightAppId; }
    public String getParentFormId() { return parentFormId; }
    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }
}
