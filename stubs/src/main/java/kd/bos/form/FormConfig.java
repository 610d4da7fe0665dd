// Stand-in for the platform: a form's configuration, from the form metadata.
package kd.bos.form;

public class FormConfig {
    private String entityTypeId;
    private String bizAppId;
    private String isv;

    public String getEntityTypeId() { return entityTypeId; }
    public void setEntityTypeId(String entityTypeId) { this.entityTypeId = entityTypeId; }
    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }
    public String getIsv() { return isv; }

    /** How the form's data opens: in a modal window unless set otherwise. */
    private ShowType viewShowType = ShowType.Modal;

    public ShowType getViewShowType() { return viewShowType; }
    public void setViewShowType(ShowType viewShowType) { this.viewShowType = viewShowType; }
    public void setIsv(String isv) { this.isv = isv; }
    private String listFormId;

    /** The form a list of this form's data opens in. */
    public String getListFormId() { return listFormId; }
    public void setListFormId(String listFormId) { this.listFormId = listFormId; }

    /** A form made by a developer other than the platform's own ("kingdee"): a custom form. */
    public boolean isCustomForm() { return !"kingdee".equals(isv); }
    private kd.bos.dataentity.entity.LocaleString shownCaption;

    /** The caption the form is shown with (a plugin's title for this showing). */
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) { this.shownCaption = caption; }

    public kd.bos.dataentity.entity.LocaleString getShownCaption() { return shownCaption; }

    /** The form's caption: its name in the form metadata (bos_formmeta). */
    public kd.bos.dataentity.entity.LocaleString getCaption() {
        kd.bos.dataentity.entity.DynamicObject form = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_formmeta", "name",
                new kd.bos.orm.query.QFilter("number", "=", entityTypeId).toArray());
        return new kd.bos.dataentity.entity.LocaleString(form == null ? null : form.getString("name"));
    }
}
