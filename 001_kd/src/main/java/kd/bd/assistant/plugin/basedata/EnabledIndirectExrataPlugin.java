/*
 * Runs the confirmation dialog for switching on the foreign-currency conversion setting. When the
 * form's data is created it fills three text fields with the explanation and the question. After
 * the confirm operation it sets the isenabled flag on the first bd_enabledexrule record, saves it,
 * returns "confirm" to the parent form and closes itself.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 启动 间接汇率设置确认弹窗
 */
public class EnabledIndirectExrataPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The three localized messages are shown through plain text fields on the dialog's model.
        String desc = ResManager.loadKDString("启用外币换算设置后，外币汇率控件将根据外币换算设置返回换算方式",
                "EnabledIndirectExrataPlugin_1", "bos-bd-formplugin", new Object[0]);
        String memo = ResManager.loadKDString("（使用直接汇率或间接汇率）。此开关一经打开不能关闭。",
                "EnabledIndirectExrataPlugin_2", "bos-bd-formplugin", new Object[0]);
        String enabledDesc = ResManager.loadKDString("确认启用外币换算设置？",
                "EnabledIndirectExrataPlugin_3", "bos-bd-formplugin", new Object[0]);
        this.getModel().setValue("textfield", desc);
        this.getModel().setValue("textfield1", memo);
        this.getModel().setValue("textfield2", enabledDesc);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        Donothing source = (Donothing) afterDoOperationEventArgs.getSource();
        String operateKey = source.getOperateKey();
        // Operations other than confirm leave the dialog open and change nothing.
        if ("confirm".equals(operateKey)) {
            super.afterDoOperation(afterDoOperationEventArgs);
            //打开开关
            DynamicObject[] configs = BusinessDataServiceHelper.load("bd_enabledexrule", "isenabled", null);
            // The rule is loaded with no filter, and only the first record returned is updated.
            DynamicObject dynamicObject = configs[0];
            dynamicObject.set("isenabled", '1');
            // The flag is saved before the parent is told "confirm", so the parent sees the switch
            // already stored.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            // 返回父窗体
            this.getView().returnDataToParent("confirm");
            // 关闭本身
            this.getView().close();
        }
    }
}
