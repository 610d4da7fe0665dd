// Stand-in for the platform: FormMetadataCache.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The forms of the form metadata (bos_formmeta). */
public class FormMetadataCache {
    /** The configuration of the form with that number, or null when there is none. */
    public static FormConfig getFormConfig(String formId) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "number,isv,bizappid,entityid", new QFilter("number", "=", formId).toArray());
        kd.bos.host.Registry.FormDef def = form == null ? kd.bos.host.Registry.form(formId) : null;
        if (form == null && (def == null || def.model == null)) {
            return null;
        }
        FormConfig config = new FormConfig();
        if (form == null) {
            // a defined form without a metadata row: its entity is its model's
            config.setEntityTypeId(def.model.getName());
            return config;
        }
        String entityId = form.getString("entityid");
        config.setEntityTypeId(entityId == null || entityId.isEmpty() ? formId : entityId);
        config.setBizAppId(form.getString("bizappid"));
        config.setIsv(form.getString("isv"));
        return config;
    }

    /** The list configuration of the form: its lists open in the platform's generic list form (bos_list). */
    public static FormConfig getListFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setEntityTypeId(formId);
        config.setListFormId("bos_list");
        return config;
    }

    /** The operation of the entity as a web API: the operation run on the entities its data pack names. */
    public static kd.bos.form.operate.webapi.AbstractOperateWebApi getFormOperationApi(String entityTypeId, String operationKey) {
        return new kd.bos.form.operate.webapi.AbstractOperateWebApi(operationKey) {
        };
    }
}
