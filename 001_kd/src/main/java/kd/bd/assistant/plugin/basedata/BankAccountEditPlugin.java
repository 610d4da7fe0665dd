/*
 * Drives the bank account edit form: it fills defaults for new and copied accounts, keeps the
 * default currency, managing currency and multi-currency flag in step with the currency
 * multi-select, and links the bank to its financial organization type. Field edits arrive through
 * propertyChanged, which dispatches on the property name to a private handler that writes back
 * into the same data model. F7 listeners on the default currency and bank pickers narrow each
 * lookup list from current model values when the picker opens. A close callback keyed resin maps
 * the picker's returned data back onto the bank field.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行账户编辑插件
 *
 */
public class BankAccountEditPlugin extends AbstractBasePlugIn {

	/**
	 * Key of the bank-interface field, used both as the model property and as the combo control
	 * that displays it.
	 */
	private final static String BANKINTERFACE = "bankinterface";

	@Override
	public void initialize() {
		super.initialize();
		// Registers the picker filters now; each filter reads the model only when its picker is
		// opened.
		initF7();
	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		final IDataModel model = getModel();
		final DynamicObject bankAcct = model.getDataEntity();
		final BillShowParameter parameter = (BillShowParameter)getView().getFormShowParameter();
		final OperationStatus status = parameter.getStatus();
		// Only a brand-new account gets today's open date and the current user as manager; copied
		// accounts get the manager again in afterCopyData.
		if (status == OperationStatus.ADDNEW) {
			model.setValue("opendate", new Date());
			model.setValue("manager", RequestContext.get().getUserId());
		}
		
		DynamicObjectCollection currency = bankAcct.getDynamicObjectCollection("currency");
		// The default currency field is shown only with more than one currency, e.g. two selected
		// currencies show it and one or none hide it; currencyChange applies the same rule on
		// edit.
		if(null != currency && currency.size()>1){
		    getView().setVisible(Boolean.TRUE, "defaultcurrency");
		}else{
		    getView().setVisible(Boolean.FALSE, "defaultcurrency");
		}
		
		// Builds a one-item list from the stored interface value so the combo can display it,
		// keeping the stored value as the item's value.
		if(bankAcct.getBoolean("issetbankinterface") && getModel().getValue(BANKINTERFACE)!=null) {
			List<ComboItem> bankVersionItems = new ArrayList<>();
			String bankinterface = (String) getModel().getValue(BANKINTERFACE);
			// A value with exactly one '#', such as A#B, is labelled 'A  B' with two spaces;
			// values like A or A#B#C keep their raw text as the label.
			String[] bankinterfaces = bankinterface.trim().split("#");
			if(bankinterfaces.length == 2) {
				bankinterface = bankinterfaces[0] + "  " + bankinterfaces[1];
			}
			ComboItem item = new ComboItem(new LocaleString(bankinterface), (String) getModel().getValue(BANKINTERFACE));
			bankVersionItems.add(item);
			ComboEdit bankVersion = (ComboEdit)getControl(BANKINTERFACE);
			bankVersion.setComboItems(bankVersionItems);
		}
		
		// In view mode the attachment panel is disabled as well.
		if(OperationStatus.VIEW.equals(status)) {
			this.getView().setEnable(Boolean.FALSE,"attachmentpanelap");        	
        }
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String propName = e.getProperty().getName();
		final ChangeData[] valueSet = e.getChangeSet();
		// Only the first change row's new value is passed on, and each handler casts it to the
		// type its field holds.
		final Object propValue = valueSet[0].getNewValue();
		switch (propName) {
			case "openorg": {
				companyChange(propValue);
				break;
			}
			case "bank": {
				bankChange(propValue);
				break;
			}
			case "currency": {
				currencyChange(propValue);
				break;
			}
			case "finorgtype": {
				finorgTypeChange(propValue);
				break;
			}
			case "defaultcurrency":{
			    defCurrencyChange(propValue);
			    break;
			}
			default:
				break;
		}

	}

	/**
	 * Clears the bank because the bank picker is filtered by this type; types 1 and 3 also set the
	 * account style to normal. propValue must not be null, since toString is called on it.
	 */
	private void finorgTypeChange(Object propValue) {
		getModel().setValue("bank", null);
		IDataModel model = getModel();
		String prop = propValue.toString();
		if (prop.equals("3") || prop.equals("1")){
			model.setValue("acctstyle", "normal");
		}
	}

	@Override
	public void afterCopyData(final EventObject e) {
		super.afterCopyData(e);
		// A copied account takes the current user as manager instead of the source account's
		// manager.
		getModel().setValue("manager", RequestContext.get().getUserId());

	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if(operateKey.equals("save")) { //单据保存后刷新币种视图
			FormOperate operate = (FormOperate) args.getSource();
			// The save operation may carry a currencyIsReduce option variable; both currency
			// fields are refreshed only when it is absent or empty.
			String currencyIsReduce = operate.getOption().getVariables().getOrDefault("currencyIsReduce", null);
			if(StringUtil.isEmpty(currencyIsReduce)) {//非删除币种
				getView().updateView("defaultcurrency");
				getView().updateView("currency");
			}
		}
	}

	/**
	 * propValue is the new currency collection: with rows [X, Y], X's base-data id becomes the
	 * default currency, the field is shown and ismulcurrency is true; an empty collection sets no
	 * default but still hides the field and clears the flag.
	 */
	private void currencyChange(final Object propValue) {
		final DynamicObjectCollection currencys = (DynamicObjectCollection)propValue;
		final IDataModel model = getModel();
		IFormView view = getView();
		final int len = currencys.size();
		if (len != 0) {
			final DynamicObject currency = currencys.get(0);
			model.setValue("defaultcurrency", (Long) ((DataEntityBase) currency.get("fbasedataid")).getPkValue());
		}
		
		if (len <= 1) {
			view.setVisible(Boolean.FALSE, "defaultcurrency");
			model.setValue("ismulcurrency", Boolean.FALSE);
		} else {
			view.setVisible(Boolean.TRUE, "defaultcurrency");
			model.setValue("ismulcurrency", Boolean.TRUE);
		}

	}

	/**
	 * Copies the chosen default currency into managecurrency; clearing the default leaves
	 * managecurrency unchanged.
	 */
	private void defCurrencyChange(final Object propValue){
	    final IDataModel model = getModel();
	    if(!Objects.isNull(propValue)){
	        DynamicObject defCurrency = (DynamicObject)propValue;
	        model.setValue("managecurrency", defCurrency.getPkValue());
	    }
	}

	/**
	 * Does nothing, so openorg changes affect no other field.
	 */
	private void companyChange(final Object propValue) {
	    
	}

	private void bankChange(final Object propValue) {
		if (!Objects.isNull(propValue)) {
			DynamicObject bancAcct = (DynamicObject)propValue;
			DynamicObject finOrgType = bancAcct.getDynamicObject("finorgtype");
			// Queries the type record only to read its type code, which is then written into
			// finorgtype.
			finOrgType = QueryServiceHelper.queryOne("bd_finorgtype", "type", new QFilter[] {new QFilter("id", "in", finOrgType.getPkValue())});

			getModel().setValue("finorgtype", finOrgType.get("type"));
		}
	}

	/**
	 * 初始化F7事件
	 */
	private void initF7() {
		// 币种默认值
		BasedataEdit defaultCurrencyF7 = (BasedataEdit)getControl("defaultcurrency");
		// Limits the default-currency picker to the ids of currencies already in the currency
		// field.
		defaultCurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            DynamicObjectCollection currencyCol = (DynamicObjectCollection)getModel().getValue("currency");
            Set<Long> currencyIDs = new HashSet<>();
            for (DynamicObject prop : currencyCol) {
                currencyIDs.add((Long) ((DataEntityBase) prop.get("fbasedataid")).getPkValue());
            }
            QFilter qFilter = new QFilter("id", "in", currencyIDs);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

		// 开户银行范围控制
		BasedataEdit bankF7 = (BasedataEdit)getControl("bank");
		bankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			String finOrgType = Objects.toString(getModel().getValue("finorgtype"));
			// Shows only banks whose organization type code equals finorgtype; Objects.toString
			// turns a null finorgtype into the text null. For type 3 the condition org = 0 is
			// added.
			QFilter qFilter = new QFilter("finorgtype.type", "in", finOrgType);
			if ("3".equals(finOrgType)){
				qFilter.and(new QFilter("org", "=", 0));
			}
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		final BasedataEdit bank = (BasedataEdit)getControl("bank");
		final String finOrgType = Objects.toString(getModel().getValue("finorgtype"));
		// A second listener on the bank picker routes the picker's result to closedCallBack under
		// key resin; finorgtype is read once here at registration, and when it is 0 the picker
		// gets custom param resin set to false.
		bank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            beforeF7SelectEvent.getFormShowParameter()
                    .setCloseCallBack(new CloseCallBack(BankAccountEditPlugin.this, "resin"));
            if (finOrgType.equals("0"))
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("resin", Boolean.FALSE);
        });
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {

		super.closedCallBack(closedCallBackEvent);
		// A JSON array result is matched by its first element against bebank in bd_finorginfo and
		// the found id becomes the bank; a selected-row collection sets the bank to the first
		// row's primary key. Any other result, or no match, leaves the bank unchanged.
		final Object returnData = closedCallBackEvent.getReturnData();
		if (null != returnData) {
			if (returnData instanceof JSONArray) {
				final DynamicObject bank = QueryServiceHelper.queryOne("bd_finorginfo", "id",
				    new QFilter[] {new QFilter("bebank", "in", ((JSONArray)returnData).get(0))});
				if (null != bank) {
					getModel().setValue("bank", bank.get("id"));
				}
			} else if (returnData instanceof ListSelectedRowCollection) {
				getModel().setValue("bank", ((ListSelectedRowCollection)returnData).get(0).getPrimaryKeyValue());
			}
		}

	}
}
