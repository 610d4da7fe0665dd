// Stand-in for the platform: FormMetadataCache.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The forms of the form metadata (bos_formmeta). */
public class FormMetadataCache {
    /** The configuration of the form with that number, or null when there is none. */
    public static FormConfig getFormConfig(String formId) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "number,isv,bizappid", new QFilter("number", "=", formId).toArray());
        if (form == null) {
            return null;
        }
        FormConfig config = new FormConfig();
        config.setEntityTypeId(formId);
        config.setBizAppId(form.getString("bizappid"));
        config.setIsv(form.getString("isv"));
        return config;
    }
}
