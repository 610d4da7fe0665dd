/*
 * Rejects submitting an exchange-rate record of bd_exrate_tree when another stored record has the
 * same source currency, target currency and effective date. validate reads only the first data
 * entity. It returns without a message if any of the three fields is empty. Otherwise it asks the
 * ORM whether a matching row with a different primary key exists, and if one does it adds a single
 * error to that entity.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 提交操作校验器
 * 
 */
public class ExRateSubmitValidator extends AbstractValidator {

	public ExRateSubmitValidator() {
		super();
		setEntityKey("bd_exrate_tree");
	}
	
	@Override
	public void validate() {

		StringBuilder errorMsg = new StringBuilder();
		// 只校验第一条数据
    	ExtendedDataEntity dataEntity = dataEntities[0];
		DynamicObject orgcur = (DynamicObject) dataEntity.getObjectByName("orgcur");
		if(orgcur == null)
			return;
		DynamicObject cur = (DynamicObject) dataEntity.getObjectByName("cur");
		if(cur == null)
			return;
		Object effectdate = (Object) dataEntity.getObjectByName("effectdate");
		if(effectdate == null)
			return;

        // All filters must match at once, so rates on other dates for the same currency pair
        // are allowed, and the record being submitted is not counted.
        QFilter[] qfArr = new QFilter[4];
        qfArr[0] = new QFilter("orgcur", "=",orgcur.get("id"));
        qfArr[1] = new QFilter("cur", "=", cur.get("id"));
        qfArr[2] = new QFilter("effectdate", "=", effectdate);
        // The id filter means re-submitting an already stored record is compared only against
        // other rows, not against itself.
        qfArr[3] = new QFilter("id", "!=", dataEntity.getDataEntity().getPkValue());

        ORM orm = ORM.create();
        boolean exists = orm.exists("bd_exrate_tree", qfArr);

        if (exists) {
            errorMsg.append(ResManager.loadKDString(
                    "同一组汇率兑换关系的生效日期不能相同！\n\r","ExRateSubmitValidator_8",
                    "bos-bd-opplugin",new Object[0]));
            this.addMessage(dataEntity, errorMsg.toString());
        }
	}

}
