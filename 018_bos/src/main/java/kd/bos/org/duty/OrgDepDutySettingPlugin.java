/*
 * Links the organizations picked in the entry grid "entryentity" under the node passed in the
 * form's "orgNodeId" parameter, and records a duty for each of them. initialize wires the "org"
 * field's F7 events and the toolbar. beforeF7Select hides organizations already linked to that
 * node or already in the grid. afterF7Select copies any duty an organization already has into its
 * row and locks that cell. Pressing "btadd" runs saveOrgDuty, which validates the rows, builds
 * relation records plus duty records only for organizations that have none yet, saves both in one
 * transaction, and closes the view on success.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 行政组织部门属性设置表单插件
 */
public class OrgDepDutySettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,AfterF7SelectListener {

	/**
	 * Kept as a string because it is written as-is into the "typerelation" field on save and
	 * parsed back to a long when used as a query filter.
	 */
	public static final String KEY_TYPERELATION = String.valueOf(585511977942548480L);// 定义行政组织汇报关系类型
	public static final String ENTITY_ORG_ORGRELATION = "bos_org_orgrelation";
	
	@Override
	public void initialize() {
	    final BasedataEdit org = this.getControl("org");
		// The same object is registered for both F7 events on the "org" field, so both handlers
		// check which field or source fired.
		org.addBeforeF7SelectListener((BeforeF7SelectListener) this);
		org.addAfterF7SelectListener(this);
		
		// 注册按钮的点击事件
		Toolbar mainToolBar = (Toolbar) this.getControl("toolbarap");
		mainToolBar.addItemClickListener(new ItemClickListener() {

			@Override
			public void itemClick(ItemClickEvent evt) {
				// Only the "btadd" item starts a save; every other toolbar item is ignored here.
				if ("btadd".equals(evt.getItemKey())) { // 工具栏上增加按钮
				    // 添加数据和关系数据
					saveOrgDuty();
				}				
			}
		});
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if ("org".equals(evt.getProperty().getName())) {
			// 取当前行政组织节点
			Object orgNodeId = this.getView().getFormShowParameter().getCustomParam("orgNodeId");
			// Without a current node there is no relation to exclude against, so the picker opens
			// unfiltered.
			if (StringUtils.isBlank(orgNodeId)){
				return;
			}
			// 查询已设置关系的行政组织
			Set<Long> exceptOrgIds = new HashSet<>();
			Long orgMemberId = Long.valueOf(orgNodeId.toString());
			// Organizations already linked as "toorg" under this node are hidden, so the same link
			// cannot be created twice.
			Set<Long> toOrgs = getToorgsByFromOrg(KEY_TYPERELATION, orgMemberId);
			if (toOrgs != null && !toOrgs.isEmpty()) {
				exceptOrgIds.addAll(toOrgs);
			}
			// 处理界面已选中的行政组织，避免重复选择
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Organizations already placed in other grid rows are hidden too, so one organization
            // cannot fill two rows.
            if (Utils.isListNotEmpty(entryentity)) {
                for (DynamicObject row : entryentity) {
                    DynamicObject orgObj = row.getDynamicObject("org");
                    if (orgObj != null) {
                        exceptOrgIds.add(orgObj.getLong("id"));
                    }
                }
            }

            // The "not in" filter is appended to the picker's list filters only when something
            // must be excluded. This assumes the picker is a list form whose show parameter is a
            // ListShowParameter.
            if (!exceptOrgIds.isEmpty()) {
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                QFilter filter = new QFilter("id", "not in", exceptOrgIds);
                param.getListFilterParameter().getQFilters().add(filter);
            }
		}
	}
	
	@Override
    public void afterF7Select(AfterF7SelectEvent event) {
        // Only the organization picker triggers the duty back-fill.
        if (event.getSource() instanceof OrgEdit) {
            fillBackDuty(event);
        }
    }
	
	/**
	 * 在单据体中行政组织现有业务属性相同的行内填业务属性，且不允许编辑
	 * @param event
	 */
	private void fillBackDuty(AfterF7SelectEvent event) {
	    ListSelectedRowCollection selectedRows = event.getListSelectedRowCollection();
        if (CollectionUtils.isEmpty(selectedRows)) {
            return ;
        }
       
        // 查询已经设置业务属性的行政组织
        List<Long> orgIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // Each selected row's primary key is taken as an organization id, assuming the key is
            // a Long.
            orgIds.add((Long) row.getPrimaryKeyValue());
        }
        // Holds only organizations from this selection that already have a duty relation; any
        // organization without one is simply absent from the map.
        Map<Long, DynamicObject> orgDutyMap = this.getOrgDuty(orgIds);
        
        // 在单据体或去选择了业务属性的行政组织所在行，填入业务属性值，并灰化业务属性字段
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Counts every grid row, including rows with no organization, so each recorded index
        // matches the row position the grid uses for setEnable. For rows [A with a duty, empty, B
        // without, C with], dutyIndexs becomes [0, 3].
        int index = 0;
        List<Integer> dutyIndexs = new ArrayList<>(selectedRows.size());
        for (DynamicObject entryObj : entryEntity) {
            DynamicObject orgObj = entryObj.getDynamicObject("org");
            if (orgObj != null) {
                DynamicObject orgDutyObj = orgDutyMap.get(orgObj.getLong("id"));
                if (orgDutyObj != null) {
                    entryObj.set("orgduty",orgDutyObj);
                    dutyIndexs.add(index);
                }
            }
            ++ index;
        }
        
        // 灰化不能编辑的业务属性字段
        if (!dutyIndexs.isEmpty()) {
            EntryGrid entryGrid = this.getControl("entryentity");
            List<FieldEdit> fields = entryGrid.getFieldEdits();
            
            for (FieldEdit field :fields ) {
                if ("orgduty".equals(field.getFieldKey())) {
                    for (int rowIndex : dutyIndexs) {
                        // Only the recorded rows are disabled, so their copied duty cannot be
                        // changed; every other row stays editable.
                        field.setEnable("", false, rowIndex);
                    }
                    // Stops the scan once the "orgduty" column has been handled.
                    break;
                }
            }
        }
	}
	
	/**
	 * 该方法通过组织ID，从BOS_ORG_DUTYRELATION表（组织业务属性）中查询出组织和业务属性的关系
	 * 
	 * @param orgIds
	 * @return Map<Long,DynamicObject> key-组织id; value-组织业务属性对象
	 */
	private Map<Long, DynamicObject> getOrgDuty(List<Long> orgIds) {
	    Map<Long, DynamicObject> orgDutyMap = new HashMap<>(orgIds.size());
	    
	    QFilter filter = new QFilter("org", "in", orgIds);
        QFilter[] filters = { filter };
        DynamicObject[] orgDutyObjArr = BusinessDataServiceHelper.load(
           "bos_org_dutyrelation",
           "org,orgduty",
           filters);
        
        // An empty map sends every row down the "no existing duty" path in fillBackDuty.
        if (orgDutyObjArr == null || orgDutyObjArr.length == 0) {
            return orgDutyMap;
        }
        
        for (DynamicObject orgDutyObj : orgDutyObjArr) {
            DynamicObject orgObj = orgDutyObj.getDynamicObject("org");
            if (orgObj != null) {
                // If several relation records exist for one organization, the last one loaded
                // wins.
                orgDutyMap.put(orgObj.getLong("id"), orgDutyObj.getDynamicObject("orgduty"));
            }
        }
        
        return orgDutyMap;
	}
	
	private Set<Long> getToorgsByFromOrg(String typerelation, Long fromorgs) {
		Set<Long> toOrgs = new HashSet<>();
		String selFields = "id,typerelation,toorg,fromorg";
		QFilter typerelationFilter = new QFilter("typerelation", "=",
				Long.valueOf(typerelation));
		QFilter fromorgFilter = new QFilter("fromorg", "=", fromorgs);
		QFilter[] filters = new QFilter[] { typerelationFilter, fromorgFilter };
		List<DynamicObject> dcs = QueryServiceHelper.query(ENTITY_ORG_ORGRELATION,
				selFields, filters);
		// Only the "toorg" ids are kept, as a set, so a repeated link yields one entry.
		dcs.forEach(p -> toOrgs.add(p.getLong("toorg")));
		return toOrgs;
	}

	/**
	 * 保存组织和关系结构数据以及组织和业务属性的数据
	 */
	private void saveOrgDuty() {
		DynamicObjectCollection doc = this.getModel().getEntryEntity(
				"entryentity");
		int siz;
		// siz is assigned only when doc is non-null, and it then sizes both result lists.
		if (doc == null || (siz = doc.size()) == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请至少添加一行数据。", "OrgDepDutySettingPlugin_0", "bos-org-formplugin", new Object[0]));
			return;
		}
		
		// 校验单据体中数据是否合法
		String validateMsg = this.validateDatas(doc);
		if (!StringUtils.isBlank(validateMsg)) {
		    this.getView().showErrorNotification(validateMsg);
		    return;
		}
		
		// 查询已经设置组织和业务属性的数据
		List<Long> lstOrgdutySetted = this.getOrgRepeatDutyDatas(doc);
		
		List<DynamicObject> relationDataEntities = new ArrayList<>(siz);
		List<DynamicObject> dutyDatas = new ArrayList<DynamicObject>(siz);
		// 将选中的行政组织结构数据（行政组织和业务属性），存入数据库中
		for (DynamicObject obj : doc) {
			DynamicObject org = obj.getDynamicObject("org");
			if (org == null) {
				continue;
			}
			DynamicObject duty = obj.getDynamicObject("orgduty");
			// Each row with an organization gets a relation record whose "fromorg" is the current
			// node and whose "toorg" is that row's organization.
			DynamicObject orgRelation = BusinessDataServiceHelper.newDynamicObject(ENTITY_ORG_ORGRELATION);
			orgRelation.set("typerelation", KEY_TYPERELATION);
			orgRelation.set("toorg", org.getPkValue());
			orgRelation.set("fromorg", this.getView().getFormShowParameter().getCustomParam("orgNodeId"));
			relationDataEntities.add(orgRelation);
			
			// The existing duty relation is kept, so the duty shown in that row is not written
			// back for these organizations.
			if (!lstOrgdutySetted.contains(org.getPkValue())) {
			    DynamicObject orgDuty = BusinessDataServiceHelper.newDynamicObject("bos_org_dutyrelation");
	            orgDuty.set("org", org.getPkValue());
	            orgDuty.set("orgduty", duty.getPkValue());
	            OrgViewUtils.genCommonField(orgDuty, true);
	            dutyDatas.add(orgDuty);
			}
		}
		
		// 执行数据存储到数据库操作
		boolean success = true;
		// Both saves share one transaction. If either one throws, markRollback undoes both, so no
		// relation is stored without its duty record.
		try (TXHandle h = TX.required()) {
			try {
			    if (!relationDataEntities.isEmpty()) {
			        SaveServiceHelper.save(relationDataEntities.toArray(new DynamicObject[relationDataEntities.size()]));
	                // Duty records are saved only after the relation records, and only when at
	                // least one organization lacked a duty.
	                if (!dutyDatas.isEmpty()) {
	                    SaveServiceHelper.save(dutyDatas.toArray(new DynamicObject[dutyDatas.size()]));   
	                }
			    } else {
			        // This point is reached when every grid row lacks an organization. The return
			        // leaves without closing the view, and the transaction commits nothing.
			        this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个行政组织。", "OrgDepDutySettingPlugin_1", "bos-org-formplugin", new Object[0]));
			        return;
			    }
			} catch (Exception e) {
				success = false;
				this.getView().showErrorNotification(ResManager.loadKDString("保存数据时发生异常：", "OrgDepDutySettingPlugin_2", "bos-org-formplugin", new Object[0]) + e.getMessage());
				h.markRollback();
			}
		}
		// The view closes only after a successful save; after an error it stays open so the user
		// can correct the rows.
		if (success) {
			this.getView().close();
		}
	}
	
	private String validateDatas(DynamicObjectCollection doc) {
	    StringBuilder sbErrMsg = new StringBuilder();
        // Row numbers start at 1 so the message matches what the user sees in the grid.
        int i = 1;
        for (DynamicObject obj : doc) {
            DynamicObject org = obj.getDynamicObject("org");
            if (org != null) {
                this.checkOrgDuty(i, obj, sbErrMsg);
            }
            ++ i ;
        }
        // Rows without an organization are never checked, so a grid with no missing duties returns
        // an empty string.
        if (StringUtils.isBlank(sbErrMsg)) {
            return "";
        }
        // Closes the bracket opened for the first failing row. If rows 2 and 4 lack a duty, the
        // text becomes "[2、4]" before it is placed in the message template.
        sbErrMsg.append(']');
        return String.format(ResManager.loadKDString("第%s行业务属性不允许为空，请重新选择。\r\n", "OrgDepDutySettingPlugin_3", "bos-org-formplugin", new Object[0]), sbErrMsg);
	}
	
	private void checkOrgDuty(int i,DynamicObject obj,StringBuilder sbErrMsg) {
	    DynamicObject duty = obj.getDynamicObject("orgduty");
        if (duty == null) {
            // The first failing row opens the bracket; each later one is added after a "、"
            // separator.
            if (sbErrMsg.length() == 0) {
                sbErrMsg.append('[');
                sbErrMsg.append(i);
            } else {
                sbErrMsg.append('、');
                sbErrMsg.append(i);
            }
        }
	}
	
	/**
	 * Collects the organizations in the grid that already have a duty relation; a set removes
	 * repeated organizations before the query.
	 */
	private List<Long> getOrgRepeatDutyDatas(DynamicObjectCollection doc) {
	    List<Long> lstReaptOrg = new ArrayList<>();
        Set<Long> orgIdSet = new HashSet<>();
        for (DynamicObject entry : doc) {
            DynamicObject orgObj = entry.getDynamicObject("org");
            if (orgObj != null) {
                orgIdSet.add(orgObj.getLong("id"));
            }
        }
        
        if (orgIdSet.isEmpty()) {
            return lstReaptOrg;
        }
        
        // 筛选出已经设置业务属性的行政组织
        QFilter orgFilter = new QFilter("org", "in", orgIdSet);
        QFilter[] filters = { orgFilter };
        String selectFields = "org,orgduty";
        DynamicObjectCollection orgDutyCol = QueryServiceHelper.query("bos_org_dutyrelation", 
                selectFields,
                filters);
        // One entry is added per matching relation record, so an organization with several records
        // appears more than once; only membership is checked.
        orgDutyCol.forEach(p -> lstReaptOrg.add(p.getLong("org")));
        return lstReaptOrg;
	}
}
