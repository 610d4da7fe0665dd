/*
 * Checks each organization before save and keeps adding error messages rather than stopping at the
 * first one. A parent is required for a new org other than id 100000, and the number and name must
 * pass the OrgViewUtils checks. Only a valid name goes on to the full-name duplicate check in
 * OrgParamValidator, done in view "15", or "01" for bos_adminorg entities.
 */
package kd.bos.org;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.utils.OrgViewUtils;

/**
 * 组织保存校验类
 */
public class OrgSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		String msg = null;
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			// 原始数据
			DynamicObject orgObj = dataEntity.getDataEntity();
			// 获取组织ID
			long orgId = orgObj.getLong("id");
			// 获取父级组织
			DynamicObject parent = orgObj.getDynamicObject("parent");
			// 若是非顶级组织的新增数据且上级组织为空，返回错误信息
			if (parent == null && 100000L != orgId && !orgObj.getDataEntityState().getFromDatabase()) {
				// getFromDatabase false marks a record not loaded from the database, so existing
				// orgs without a parent are not flagged here.
				this.addErrorMessage(dataEntity, OrgMessage.getMessage("M00003"));
			}
			// 获取组织编码
			String number = orgObj.getString("number");
			// 校验编码
			msg = OrgViewUtils.isOrgNumberValid(number);
			// 若校验不通过，返回错误信息
			if (StringUtils.isNotBlank(msg)) {
				this.addErrorMessage(dataEntity, msg);
			}
			// 获取组织名称
			String name = orgObj.getString("name");
			// 校验名称
			msg = OrgViewUtils.isOrgNameValid(name);
			// msg is reused, so this branch sees only the name result.
			if (StringUtils.isBlank(msg)) {
				this.fullNameDuplicateCheck(dataEntity);
			} else {
				this.addErrorMessage(dataEntity, msg);
			}
		}
	}

	/**
	 * 全名不能重复校验
	 */
	private void fullNameDuplicateCheck(ExtendedDataEntity dataEntity) {
		// 获取原始单据对象
		DynamicObject orgObj = dataEntity.getDataEntity();
		// 获取上级组织
		DynamicObject parentObj = orgObj.getDynamicObject("parent");
		// 若上级组织为空，则不用校验全名唯一
		if (parentObj == null) {
			// Orgs without a parent, including those already flagged above, skip the full-name
			// check.
			return;
		}
		// 生成组织参数对象
		OrgParam orgParam = new OrgParam();
		orgParam.setId(orgObj.getLong("id"));
		orgParam.setNumber(orgObj.getString("number"));
		orgParam.setName(orgObj.getString("name"));
		// 视图编码
		String viewNumber = "15";
		// The entity type name, compared case-insensitively, decides the view number passed to the
		// check.
		if ("bos_adminorg".equalsIgnoreCase(orgObj.getDataEntityType().getName())) {
			viewNumber = "01";
		}
		// 全名校验
		OrgParamValidator.fullNameDuplicateCheck(orgParam, orgObj, viewNumber, parentObj.getLong("id"));
		// 若全名重复， 返回错误信息
		if (!orgParam.isSuccess()) {
			this.addErrorMessage(dataEntity, orgParam.getMsg());
		}
	}
}
