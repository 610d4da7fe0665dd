/*
 * Form plugin that, after data binding, may reset field visibility through
 * BdCtrlStrtgyUtils.setVisibleByBdCtrlStrtgy. It acts only outside ADDNEW status, or when the
 * isPersonalizedModify custom parameter is true. It compares the "createOrg" id in the parent page
 * cache and the record's masterid against the record's own createOrg and id. Afterwards it clears
 * the data-changed flag.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Description 主数据的插件需要实现控制策略的逻辑判断
 */
public class BdCtrlStrtgyShowLogicPlugin extends AbstractFormPlugin {
	
	private static final String PRO_CREATEORG = "createOrg";
	private static final String PRO_USEORG = "useOrg";
	private static final String PRO_ORG = "org";
	private static final String PRO_ID = "id";

	@Override
	public void initialize() {
		
	}
	
	@Override
	public void afterBindData(EventObject e) {
	    super.afterCreateNewData(e);
	    OperationStatus status = this.getView().getFormShowParameter().getStatus();
	    IFormView parameterView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
	    // Without a parent view there is no page cache to read, so nothing is adjusted.
	    if(parameterView == null) {
	    	return;
	    }
		IPageCache pageCache = parameterView.getService(IPageCache.class);
		
		boolean isPersonModify = getPersonModify(pageCache);
		
		// 非新增状态或个性化变更时执行本逻辑
		if (!(status == OperationStatus.ADDNEW) || isPersonModify) {
			// 根据管控策略隐藏部分字段
			DynamicObject createOrg = (DynamicObject) this.getModel().getValue(PRO_CREATEORG);
			DynamicObject org = (DynamicObject) this.getModel().getValue(PRO_ORG);
			if(org == null) {
				return;
			}
			if(createOrg == null) {
				return;
			}
			String useOrg = pageCache.get("createOrg");
			// A missing or empty cached org stops here, before Long.parseLong could fail.
			if(useOrg == null || useOrg.length() == 0) {
				return;
			}
			long useOrgId = Long.parseLong(useOrg);
			Object masterid = this.getModel().getValue("masterid");
			// masterid may be a plain Long or a referenced object whose primary key is used;
			// otherwise the id stays 0.
			Long masterID = 0L;
			if(masterid instanceof Long) {
				masterID = (Long) masterid;
			}else if(masterid instanceof DynamicObject){
				masterID = (Long) ((DynamicObject) masterid).getPkValue();
			}
			Object id = this.getModel().getValue(PRO_ID);

			// id与masterid不同或缓存组织不是创建组织时，按原始数据的创建组织设置字段可见性
			if((id != null && masterid != null && !id.equals(masterID)) || (useOrgId != createOrg.getLong(PRO_ID))) {
				String billFormId = this.getModel().getDataEntityType().getName();
				DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache(masterID, billFormId);
				if(originalData != null) {
					if(originalData.getDynamicObject(PRO_CREATEORG) != null) {
						// The master record's createOrg replaces org when it can be loaded;
						// otherwise the record's own org is used.
						org = originalData.getDynamicObject(PRO_CREATEORG);
					}
				}
				BdCtrlStrtgyUtils.setVisibleByBdCtrlStrtgy(billFormId, org.getLong(PRO_ID),this.getView(),status);
			}
			// 改变数据状态
			getModel().setDataChanged(false);
		}

	}
	
	/**
	 * Returns true only when isPersonalizedModify is a Boolean true; absent parameters or other
	 * types give false.
	 */
	private boolean getPersonModify(IPageCache pageCache) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(customParams == null) {
			return false;
		}
		Object obj = customParams.get("isPersonalizedModify");
		if(obj != null) {
			if(obj instanceof Boolean) {
				return (boolean) obj;
			}
		}
		return false;
	}
}
