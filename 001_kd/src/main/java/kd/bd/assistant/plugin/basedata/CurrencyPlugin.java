/*
 * Blocks an operation on a currency when the entered amount precision is lower than the stored
 * one. For example, stored 4 and entered 2 is refused, while 4 to 6 passes. The check runs before
 * every operation, not only save.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CurrencyPlugin extends AbstractBillPlugIn {

    @Override
    public void initialize() {
        super.initialize();
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        int amtprecision = Integer.parseInt(String.valueOf(this.getModel().getValue("amtprecision")));
        Long id = (Long) this.getModel().getDataEntity().getPkValue();
        // Loads the saved record from the cache by primary key. When no record is found, no
        // comparison is made and the operation proceeds.
        DynamicObject currencyObj = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_currency");
        if(null != currencyObj){
            int oldAmtprecision = Integer.parseInt(String.valueOf(currencyObj.get("amtprecision")));
            if(amtprecision < oldAmtprecision){
                this.getView().showTipNotification(ResManager.loadKDString("不能将精度位数由大改小","CurrencyPlugin_0","bos-bd-formplugin"));
                args.cancel = true;
            }
        }

    }
}
