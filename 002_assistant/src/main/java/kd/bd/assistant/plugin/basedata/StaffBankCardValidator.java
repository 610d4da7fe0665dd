/*
 * Checks the bank-card rows of each staff record before an operation and throws KDBizException at
 * the first failure, so later rows and records are not checked. validate passes each data entity
 * to validateBankCards. That method rejects a record with id 0 and no cards. For each row it then
 * calls checkPropertyEmpty to require card number, holder, bank and currency, and rejects a card
 * number already used in the same record.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 新增职员时银行卡集合不能为空。
 * 职员银行卡中的银行卡号，持卡人，开户银行，币别必录
 * 每一个职员不能存在相同的银行卡号
 */
public class StaffBankCardValidator extends AbstractValidator {
	public final static String BOS_BD_OPPLUGIN = "bos-bd-opplugin";

	@Override
	public void validate() {
		for (int n = 0; n < this.dataEntities.length; n++) {
			// Records are checked in array order, so the message always concerns the earliest
			// failing record.
			validateBankCards(this.dataEntities[n].getDataEntity());
		}
	}

	private void validateBankCards(final DynamicObject staffBillData) {
		// 验证银行卡集合
		final DynamicObjectCollection bankcards = staffBillData
				.getDynamicObjectCollection("bankaccounts");
		Long pk = staffBillData.getLong("id");
		// The empty check applies only when the id is 0; a record with a non-zero id passes with
		// no cards.
		if(bankcards.isEmpty() && pk == 0){
			throw new KDBizException(ResManager.loadKDString("请填写银行卡信息。", "StaffBankCardValidator_0", BOS_BD_OPPLUGIN));
		}
		
		// 校验银行卡参数
		int rowIndex = 1;
		//银行卡集合，用于验证职员银行卡号集合中是否存在相同值
		final Map<String,Integer> accNoMap = new HashMap<>();
		// rowIndex starts at 1 and counts rows in collection order, so the third card row is
		// reported as row 3.
		for (final Object bankcardObj : bankcards) {
			final DynamicObject bankcard = (DynamicObject) bankcardObj;
			// 校验空值
			// 必填项
			final String[] needVerifyProp = new String[] { "faccno", "faccusername", "ffinorginfoid", "fcurrencyid" };
			// 显示名称，分别对应银行卡号，持卡人，开户银行，币别
			final String[] showNames = new String[] { ResManager.loadKDString("银行卡号", "StaffBankCardValidator_1", BOS_BD_OPPLUGIN)
					, ResManager.loadKDString("持卡人", "StaffBankCardValidator_2", BOS_BD_OPPLUGIN)
					, ResManager.loadKDString("开户银行", "StaffBankCardValidator_3", BOS_BD_OPPLUGIN)
					, ResManager.loadKDString("币别", "StaffBankCardValidator_4", BOS_BD_OPPLUGIN)
					};
			// 对每行银行卡校验是否为空
			this.checkPropertyEmpty(bankcard, rowIndex, needVerifyProp, showNames);
			
			// 验证银行卡帐号不能重复
			String accNo = bankcard.get("faccno").toString();
			// Reaching this line means checkPropertyEmpty has passed, so faccno holds a non-empty
			// string and toString is not called on null. The map keeps the first row for each
			// number: if rows 1 and 3 share a number, the message names rows 1 and 3.
			if(null != accNoMap.get(accNo)) {
				throw new KDBizException(ResManager.loadKDString("第", "StaffBankCardValidator_5", BOS_BD_OPPLUGIN)
									+ accNoMap.get(accNo)
									+ " 、" + rowIndex + ResManager.loadKDString(" 行的银行卡号相同，请修改。", "StaffBankCardValidator_6", BOS_BD_OPPLUGIN));
			}
			accNoMap.put(accNo, rowIndex);
			
			rowIndex++;
		}
	}

	/**
	 * 
	 * 验证项是否为空
	 * @param o 验证对象
	 * @param index 行顺序
	 * @param propertyNames 需要验证的属性名
	 * @param msgNames 需要提示的中文属性名
	 */
	private void checkPropertyEmpty(final DynamicObject o, int index,final String[] propertyNames, final String[] msgNames) {
		int i = 0;
		for (final String pName : propertyNames) {
			// Fields are checked in array order and only the first empty one is reported;
			// msgNames[i] relies on both arrays having the same length and order.
			if (StringUtils.isEmpty(o.getString(pName))) {
				throw new KDBizException(
						ResManager.loadKDString("第", "StaffBankCardValidator_5", BOS_BD_OPPLUGIN) + (index)
								+ ResManager.loadKDString("行 ", "StaffBankCardValidator_7", BOS_BD_OPPLUGIN)
								+ msgNames[i] + ResManager.loadKDString(" 不能为空,请填写.", "StaffBankCardValidator_8", BOS_BD_OPPLUGIN));
			}
			i++;
		}
	}
}
