/*
 * Opens forms from a code-rule edit page through the host plugin's view. The wrapped data model
 * supplies the current rule's id. Both openBillForm overloads need a non-empty id: they filter the
 * business object's list on coderuleid equal to that id and pass the work to
 * CodeRuleUtils.openBillFormListSingle, and otherwise they show a save-first tip. showForm builds
 * a FormShowParameter from the form id and show type, adds the params and close callback only when
 * they are given, and shows it.
 */
package kd.bos.coderule.newedit;

import java.util.Collections;
import java.util.Map;

import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 显示form的util
 */
public class ShowFormUtil {

	/**
	 * The host plugin whose view shows every list, form and tip; the model must be the one holding
	 * the rule's "id" field.
	 */
	private AbstractFormPlugin formPlugin;
	private IDataModel dataModel;

	public ShowFormUtil(AbstractFormPlugin formPlugin, IDataModel dataModel) {
		this.formPlugin = formPlugin;
		this.dataModel = dataModel;
	}

	/**
	 * 打开业务单据的列表界面，该界面只显示这个编码规则的数据
	 * 
	 * @param businessObj
	 *            业务对象标识
	 * @param attrObj
	 *            代表业务对象编码属性字段标识的标准标识符0
	 */
	public void openBillForm(String businessObj, String attrObj) {
		// The id value is cast to String, so the model must hold it as a String or null; a null or
		// empty id means the rule is not saved yet and leads to the tip below.
		if (StringUtils.isNotEmpty((String) dataModel.getValue("id"))) {
			/* 查询条件*/
			// 根据编码规则ID过滤业务对象的对应的数据
			QFilter filter = new QFilter("coderuleid", "=", dataModel.getValue("id"));

			// Only one filter is passed, so the list shows just the records numbered by this rule;
			// the trailing null leaves the last argument unset.
			CodeRuleUtils.openBillFormListSingle(formPlugin, businessObj, Collections.singletonList(filter), attrObj,
					null);

		} else {
			formPlugin.getView()
					.showTipNotification(ResManager.loadKDString("请先保存数据！", "ShowFormUtil_0", "bos-coderule-formplugin"));
		}
	}

	/**
	 * 打开业务单据的列表界面，该界面只显示这个编码规则的数据
	 * 
	 * @param businessObj
	 *            业务对象标识
	 * @param attrObj
	 *            代表业务对象编码属性字段标识的标准标识符0
	 * @param caption
	 *            列表界面的标题
	 */
	public void openBillForm(String businessObj, String attrObj, String caption) {
		if (StringUtils.isNotEmpty((String) dataModel.getValue("id"))) {
			/* 查询条件*/
			// 根据编码规则ID过滤业务对象的对应的数据
			QFilter filter = new QFilter("coderuleid", "=", dataModel.getValue("id"));

			// Works like the two-argument overload, but also passes caption on as the list page
			// title.
			CodeRuleUtils.openBillFormListSingle(formPlugin, businessObj, Collections.singletonList(filter), attrObj,
					null, caption);

		} else {
			formPlugin.getView()
					.showTipNotification(ResManager.loadKDString("请先保存数据！", "ShowFormUtil_0", "bos-coderule-formplugin"));
		}
	}

	/**
	 * 弹出界面
	 * @param formNum                 弹出界面的标识
	 * @param params                          额外参数
	 * @param closeCallBack                 界面回调
	 * @param showType                        打开界面的风格，可以是：{@linkplain ShowType#Modal} 等
	 */
	public void showForm(String formNum, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {

		//显示界面的属性值
		FormShowParameter param = new FormShowParameter();
		//设置打开界面的类型，模态对话框还是非模态对话框
		param.getOpenStyle().setShowType(showType);
		//单据界面的FormModel
		param.setFormId(formNum);

		// 设置自定义的传递的参数
		if (params != null) {
			// A null params map is skipped, leaving the parameter with no custom params.
			param.setCustomParams(params);
		}

		// A null callback is skipped, so nothing is notified when the opened form closes.
		if (closeCallBack != null) {
			// 设置关闭界面的回调事件
			param.setCloseCallBack(closeCallBack);
		}

		formPlugin.getView().showForm(param);
	}
}
