/*
 * Imports each source bank record as a new financial-organization record (bd_finorginfo).
 * onPreparePropertys loads the fields copied later, and onAddValidators adds FinOrgResInValidator.
 * beginOperationTransaction builds one new bd_finorginfo object per source record, fills it from
 * the source, and saves it through FinOperateServiceHelper. It then writes a business log entry
 * that carries the new record's number. Each save is a separate operation run inside the loop.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Date;
import java.util.List;

import kd.bd.assistant.helper.BizLogHelper;
import kd.bd.assistant.plugin.helper.BankCateHelper;
import kd.bd.assistant.plugin.helper.FinOperateServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 金融组织:资源引入操作
 *
 */
public class FinOrgResInOp extends AbstractOperationServicePlugIn {

	public static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These keys are the fields read from each source record in beginOperationTransaction; any
		// field newly read there has to be added here as well.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("number");
		fieldKeys.add("name");
		fieldKeys.add("name_eng");
		fieldKeys.add("country");
		fieldKeys.add("province");
		fieldKeys.add("city");
		fieldKeys.add("address");
		fieldKeys.add("telephone");
		fieldKeys.add("fax");
		fieldKeys.add("union_number");
		fieldKeys.add("swift_code");
		fieldKeys.add("routingnum");
		fieldKeys.add("other_code");
        fieldKeys.add("address_eng");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new FinOrgResInValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		// 数据值
		Date currTime = new Date();
		// One timestamp and user serve as creator and modifier for every record in the batch,
		// while enable_time takes a fresh Date per record.
		String userId = RequestContext.get().getUserId();

		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject data : dataEntities) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_finorginfo");
			DynamicObject finOrgInfo = new DynamicObject(entityType);
			// 匹配银行类别
			String unionNumber = data.getString("union_number");
			String name = data.getString("name");
			// The bank category is matched by name and union number; when none is found, bank_cate
			// and logo stay unset on the new record.
			DynamicObject bankCate = BankCateHelper.findBankCate(name, unionNumber);
			if (bankCate != null) {
				finOrgInfo.set("bank_cate", bankCate);
				finOrgInfo.set("logo", bankCate.getString("logo"));
			}
			// 金融组织类型,微服务引入bd_finorginfo类型固定为银行业务（0）
			QFilter bankFinOrgTypeFilter = new QFilter("type", "=", "0");
			// Looked up inside the loop, so the same type-0 query is repeated for every source
			// record.
			DynamicObject bankType = BusinessDataServiceHelper.loadSingle("bd_finorgtype", "id",
					new QFilter[] { bankFinOrgTypeFilter });
			finOrgInfo.set("finorgtype", bankType);
			finOrgInfo.set("name", data.getLocaleString("name").getLocaleValue());
			finOrgInfo.set("name_eng", data.getString("name_eng"));
			finOrgInfo.set("country", data.getDynamicObject("country"));
			finOrgInfo.set("province", data.getDynamicObject("province"));
			finOrgInfo.set("city", data.getDynamicObject("city"));
			finOrgInfo.set("address", data.getString("address"));
			finOrgInfo.set("telephone", data.getString("telephone"));
			finOrgInfo.set("fax", data.getString("fax"));
			finOrgInfo.set("union_number", data.getString("union_number"));
			finOrgInfo.set("swift_code", data.getString("swift_code"));
			finOrgInfo.set("routingnum", data.getString("routingnum"));
			finOrgInfo.set("address_eng", data.getString("address_eng"));
			finOrgInfo.set("other_code", data.getString("other_code"));
			finOrgInfo.set("bebank", data.getPkValue());//基础资料与微服务关联标识
            finOrgInfo.set("creator", userId);
			finOrgInfo.set("createtime", currTime);
			finOrgInfo.set("modifier", userId);
			finOrgInfo.set("modifytime", currTime);
			// New records are saved already enabled, with status C and no parent.
			finOrgInfo.set("enable", "1");
			finOrgInfo.set("enable_time", new Date());
			finOrgInfo.set("status", "C");
			finOrgInfo.set("parent", null);

			// 保存操作
			OperationResult opRes = FinOperateServiceHelper.execOperate("save", entityType.getName(),
					new DynamicObject[] { finOrgInfo }, OperateOption.create());
			// 成功保存, 记录日志
			Object pk = opRes.getSuccessPkIds().get(0);
			// The number is never set on finOrgInfo, so the record is reloaded by its saved key to
			// get the number assigned on save for the log text.
			DynamicObject newFinOrgInfo = BusinessDataServiceHelper.loadSingle(pk, entityType.getName());
			// The format takes the new record's number first and the operation name second.
			String logMsg = String.format(
					ResManager.loadKDString("编号%s, %s成功", "FinOrgResInOp_0", "bos-bd-opplugin", new Object[0]),
					newFinOrgInfo.getString("number"), ResManager.loadKDString("资源引入", "FinOrgResInOp_1", "bos-bd-opplugin", new Object[0]));
			BizLogHelper.addLog(null, "bd_finorginfo",
					ResManager.loadKDString("资源引入", "FinOrgResInOp_1", "bos-bd-opplugin", new Object[0]), logMsg, Long.valueOf(0));
		}

	}

}
