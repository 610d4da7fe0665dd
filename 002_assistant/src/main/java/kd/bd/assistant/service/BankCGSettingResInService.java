/*
 * Builds a bank category setting from imported resource data, saves it, reloads it and writes a
 * business log entry. The name is taken from name_loc, and type code, description and logo are
 * copied. The record is marked enabled with the current time and status C, then passed to the save
 * operation. If the save fails, a KDException carrying the operation message is thrown. Otherwise
 * the first saved primary key is loaded afresh, and that record's number is used in the log
 * message.
 */
package kd.bd.assistant.service;

import java.util.Date;

import kd.bd.assistant.helper.BizLogHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BankCGSettingResInService {

	/**
	 * 复制资源数据并保存为银行类别设置
	 * @param bankCateResData 引入的资源数据
	 * @return 保存后重新加载的银行类别设置
	 */
	public static DynamicObject copyAndSaveBankCGSetting(DynamicObject bankCateResData) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_bankcgsetting");
		
		// 创建动态实体
		DynamicObject bankCate = new DynamicObject(entityType);
		bankCate.set("name", bankCateResData.getString("name_loc"));
		bankCate.set("type_code", bankCateResData.getString("type_code"));
		bankCate.set("description",bankCateResData.getString("description"));
		bankCate.set("logo", bankCateResData.getString("logo"));
		// These values are set here rather than copied, so every imported category starts enabled
		// from the moment of import.
		bankCate.set("enable", "1");
		bankCate.set("enable_time", new Date());
		bankCate.set("status", "C");
		
		OperationResult opRes = OperationServiceHelper.executeOperate("save", entityType.getName(),
				new DynamicObject[]{ bankCate },OperateOption.create());
		// Stopping here keeps getSuccessPkIds from being read on a failed save, where it may hold
		// no key.
		if(!opRes.isSuccess()){
			throw new KDException(BosErrorCode.openFileFailed, opRes.getMessage());
		}
		
		// 获取主键
		Object pk = opRes.getSuccessPkIds().get(0);
		
		// 重新获取
		DynamicObject newBankCate = BusinessDataServiceHelper.loadSingle(pk, entityType.getName());
		
		// 记录业务日志
		String logMsg = String.format(ResManager.loadKDString("编号%s，%s成功","BankCGSettingResInService_0","bos-bd-opplugin",new Object[0]),newBankCate.getString("number"),ResManager.loadKDString("资源引入","BankCGSettingResInService_1","bos-bd-opplugin",new Object[0]));
		// The same resource text serves as both the operation name and part of the message, e.g.
		// "编号<number>，资源引入成功".
		BizLogHelper.addLog(null, "bd_bankcgsetting", ResManager.loadKDString("资源引入","BankCGSettingResInService_1","bos-bd-opplugin",new Object[0]), logMsg, 0L);
		return newBankCate;
	}
}
