/*
 * Presets a new setting form with the org passed in as "orgId" and, when a setting already exists
 * for that org, loads that record's id, base currency and exchange rate table into the form.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核算组织本位币设置-表单插件
 */
public class AccountingSysBasePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
        // Without orgId, for example when opened from elsewhere, the form is left as created.
        if (null != orgId) {
            this.getModel().setValue("baseacctorg", orgId);
            QFilter baseacctorg = new QFilter("baseacctorg", "=", Long.valueOf(orgId));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_accountingsys_base", "id,basecurrrency,exratetable", new QFilter[]{baseacctorg});
            // Only the first record found is used; its id is copied too, so the form holds that
            // existing record instead of a fresh one.
            if (null != dynamicObjects && dynamicObjects.length > 0) {
                this.getModel().setValue("id", dynamicObjects[0].getPkValue());
                this.getModel().setValue("basecurrrency", dynamicObjects[0].get("basecurrrency"));
                this.getModel().setValue("exratetable", dynamicObjects[0].get("exratetable"));
            }
        }
    }
}
