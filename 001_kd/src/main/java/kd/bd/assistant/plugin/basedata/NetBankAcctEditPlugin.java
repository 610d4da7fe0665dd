/*
 * Ties the bank account chosen on a net bank account form to the financial organisation in
 * "company". A new record with no company gets one from OrgHelper.getCurrentPermOrg. Changing the
 * company clears bankacct. The bankacct picker lists only accounts with isopenbank true that
 * belong to the chosen company. The company picker is given the organisation ids returned by
 * OrgHelper.getAuthorizedBankOrgId.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.assistant.helper.OrgHelper;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @description 网银账号编辑插件
 */
public class NetBankAcctEditPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Attaches both picker listeners when the form registers its listeners, so they are in
        // place before any picker opens.
        initControlEvi();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        String entityId = model.getDataEntityType().getName();
        DynamicObject currentOrg = model.getDataEntity().getDynamicObject("company");
        if (null == currentOrg) {
            DynamicObject currentPermOrg = OrgHelper.getCurrentPermOrg(entityId, "47156aff000000ac");
            model.setValue("company", currentPermOrg.getPkValue());
        }
        // The company field stays editable after the default is set.
        this.getView().setEnable(Boolean.TRUE, "company");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (propName) {
            case "company":
                // Clearing bankacct stops an account of the old company from staying on the
                // record, since the account picker only lists the current company's accounts.
                model.setValue("bankacct", null);
                break;
            default:
                break;
        }
    }

    private void initControlEvi() {
        BasedataEdit bankAcctF7 = this.getControl("bankacct");
        bankAcctF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>();
            DynamicObject onlineBankAcct = this.getModel().getDataEntity();
            DynamicObject org = onlineBankAcct.getDynamicObject("company");
            // Throwing here stops the account picker from opening and shows a message asking for
            // an organisation first.
            if (null == org) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金组织", "NetBankAcctEditPlugin_0", "bos-bd-formplugin"));
            }
            qFilters.add(new QFilter("isopenbank", "=", Boolean.TRUE));
            qFilters.add(new QFilter("company", "in", org.getPkValue()));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getListFilterParameter().setQFilters(qFilters);
        });
        BasedataEdit companyF7 = this.getControl("company");
        // The authorised ids are computed once, when the listener is registered, for the current
        // user and this form's app. Every later opening of the company picker reuses that list.
        final String appId = this.getView().getFormShowParameter().getAppId();
        // 获取有授权并且可以开网银的资金组织
        List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(
                Long.valueOf(RequestContext.get().getUserId()), appId, "bd_netbankacct", "47150e89000000ac");
        companyF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // The ids go to the company picker as the custom parameter "range".
            showParameter.setCustomParam("range", authorizedBankOrgId);
        });

    }
}
