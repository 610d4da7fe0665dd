/*
 * List plugin that, on initialize, resolves the entity type behind the list's bill form and the
 * request's current org, then passes both with the view to
 * BdCtrlStrtgyUtils.setListVisibleByBdCtrlStrtgy.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.context.RequestContext;
import kd.bos.form.FormMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Description 主数据列表的插件只用来设置管控字段的可见性
 */
public class BdCtrlStrtgyShowLogicListPlugin extends AbstractListPlugin  {
	
	@Override
	public void initialize() {
    	// 获取当前组织
		Long orgId = RequestContext.get().getOrgId();
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String entityId = FormMetadataCache.getFormConfig(showParameter.getBillFormId()).getEntityTypeId();
        BdCtrlStrtgyUtils.setListVisibleByBdCtrlStrtgy(entityId,orgId,this.getView());
	}
	
}
