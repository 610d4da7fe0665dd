/*
 * List plugin for schemes of tree type 16. It adds a treetype filter to the list query and cancels
 * a delete when any selected scheme is still referenced by the org structure, admin-org structure
 * or structure-history entities.
 */
package kd.bos.orgview.maindata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.biz.view.OrgViewSchemaRefrenceChecker;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;

/**
 * 组织中心共享主数据方案List页面插件
 *
 */
@Deprecated
public class MainDataCtlViewListPrjPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The filter is added to the filters already collected rather than replacing them, so
		// other list filters still apply.
		QFilter filter = new QFilter("treetype", "=", 16);
		List<QFilter> filters = e.getQFilters();
		filters.add(filter);
		e.setQFilters(filters);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) 
	{
		FormOperate operate = (FormOperate)args.getSource();
		if ("delete".equalsIgnoreCase(operate.getOperateKey())) 
		{
			ListSelectedRowCollection rows = args.getListSelectedData();
			// An empty selection lets the delete proceed without the reference check.
			if (Utils.isListEmpty(rows))
			{
				return;
			}
			
			//在引用校验前请将id收集为List
			List<Long> ids = new ArrayList<Long>(rows.size());
			for (ListSelectedRow row : rows)
			{
				// Primary keys are converted through toString, so they must be numeric text for
				// Long.valueOf to parse.
				ids.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
			}
			
			//校验是否可删除
			Set<String> entitySet = new HashSet<String>();
			entitySet.add("bos_org_structure");
			entitySet.add("bos_adminorg_structure");
			entitySet.add("bos_org_structure_history");
			// A non-blank message means at least one selected id is referenced; the whole delete
			// is then cancelled, not only the referenced rows.
			String msg = OrgViewSchemaRefrenceChecker.isRefrenced(ids, entitySet);
			if (StringUtils.isNotBlank(msg))
			{
				this.getView().showTipNotification(msg);
				args.setCancel(true);
				return;
			}
		}
	}

}
