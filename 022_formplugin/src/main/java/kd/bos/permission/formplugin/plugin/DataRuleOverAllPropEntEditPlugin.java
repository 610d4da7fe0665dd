/*
 * Guards the form that assigns overall-property settings to entities. When the operation type is
 * save, it cancels the save if perm_overallprop already holds a different record for the chosen
 * entity number. After a save whose operate key is save, it clears the data-permission and
 * data-rule caches.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataRuleOverAllPropEntEditPlugin extends AbstractFormPlugin {



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The source is cast to FormOperate without an instanceof check.
        FormOperate fo = (FormOperate) e.getSource();
        // This checks the operation type, not the operate key. It blocks the save when
        // perm_overallprop already has another record for the chosen entity number.
        if ("save".equals(fo.getType())) {
            String errInfo = ResManager.loadKDString("当前表单已设置，请重新选择", "DataRuleOverAllPropEntEditPlugin_0", "bos-permission-formplugin");
            DynamicObject entObj = (DynamicObject) this.getModel().getValue("entity");
            // With no entity chosen, the duplicate check is skipped and the save goes on.
            if (entObj != null) {
                String entNum = entObj.getString("number");
                // Excluding the current record's own id lets an existing record be saved again
                // under the same entity.
                boolean exists = QueryServiceHelper.exists("perm_overallprop", new QFilter[]{new QFilter("entity", "=", entNum), new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue())});
                if (exists) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("当前表单已设置，请重新选择", "DataRuleOverAllPropEntEditPlugin_0", "bos-permission-formplugin"));
                    this.getView().showErrorNotification(errInfo);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("save".equals(e.getOperateKey())) {
        	// Both data-permission cache types and both data-rule cache types are cleared, so the
        	// next lookup reloads the changed setting.
        	CacheMrg.clearCache(CacheMrg.getType4DataPerm());
    	    CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
    	    CacheMrg.clearCache(CacheMrg.getType4DataRule());
    	    CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
        }
    }
}
