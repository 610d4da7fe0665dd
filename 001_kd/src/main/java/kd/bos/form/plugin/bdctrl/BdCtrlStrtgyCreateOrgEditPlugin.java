/*
 * Dialog plugin that collects a creating organization, a control type and a control strategy and
 * returns them to the parent. Changing ctrltype rebuilds the strategy combo: "D" offers values 1
 * to 4, "S" offers 5 and 6, and any other value leaves it empty. After new data is created, the
 * createorg picker is filtered from the orgId and createOrgIds custom parameters. When the org is
 * a control unit, the choices are that org plus all subordinates of its direct non-control-unit
 * children not listed in createOrgIds; otherwise no org can be chosen. OK checks createorg and
 * strategy, returns them as a map and closes.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

/**
 * 创建组织
 */
public class BdCtrlStrtgyCreateOrgEditPlugin  extends AbstractFormPlugin {

	/**
	 * 控制方式
	 */
	public static final String CTRLTYPE = "ctrltype"; 
	
	/**
	 * 控制策略
	 */
	public static final String CTRLSTRATEGY = "ctrlstrategy";
	
	public static final String BOS_FORM_BUSINESS = "bos-form-business";
	
	public static final String CREATEORG = "createorg";
	
	public static final String ENTRYENTITY_FORGID_ID = "entryentity.forgid.id";
	
	@Override
	public void initialize (){
		super.initialize();
		// Only btnok is registered; click also compares the key before acting.
		this.addClickListeners(new String[] {"btnok"});
	}
	

	/**
	 * 属性改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if(e.getProperty().getName().equals(CTRLTYPE)) {
			// 控制方式
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			// A cleared control type leaves the existing strategy options untouched.
			if (newValue == null) {
				return;
			}
			ComboEdit ctrlstrategy = (ComboEdit) this.getControl(CTRLSTRATEGY);
			List<ComboItem> comboItems = new ArrayList<>();
			// Any value other than "D" or "S" reaches setComboItems with an empty list, clearing
			// all options.
			if(newValue.equals("D")) {

				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u6309\u7ba1\u63a7\u5355\u5143\u9010\u7ea7\u5206\u914d", "BdCtrlStrtgyCreateOrgEditPlugin_0", BOS_FORM_BUSINESS, new Object[0])), "1"));
				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u6309\u7ba1\u63a7\u5355\u5143\u81ea\u7531\u5206\u914d", "BdCtrlStrtgyCreateOrgEditPlugin_1", BOS_FORM_BUSINESS, new Object[0])), "2"));
				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u6309\u7ec4\u7ec7\u9010\u7ea7\u5206\u914d", "BdCtrlStrtgyCreateOrgEditPlugin_2", BOS_FORM_BUSINESS, new Object[0])), "3"));
				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u6309\u7ec4\u7ec7\u81ea\u7531\u5206\u914d", "BdCtrlStrtgyCreateOrgEditPlugin_3", BOS_FORM_BUSINESS, new Object[0])), "4"));
			}else if(newValue.equals("S")) {
				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5168\u5c40\u5171\u4eab", "BdCtrlStrtgyCreateOrgEditPlugin_4", BOS_FORM_BUSINESS, new Object[0])), "5"));
				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u7ba1\u63a7\u5355\u4f4d\u5171\u4eab", "BdCtrlStrtgyCreateOrgEditPlugin_5", BOS_FORM_BUSINESS, new Object[0])), "6"));
			}
			ctrlstrategy.setComboItems(comboItems);
		}
	}

	/**
	 * 新增数据后初始化创建组织过滤
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
	    super.afterCreateNewData(e);
	    this.initCreateOrgFilter();
	}
	
	/**
	 * 初始创建组织字段过滤
	 */
	private void initCreateOrgFilter() {
		
		// 上下文组织
		String orgId = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
		
		// 所有创建组织
		String createOrgIds = (String) this.getView().getFormShowParameter().getCustomParam("createOrgIds");
		
		// createOrgIds must be passed by the opener; splitting yields string ids, which is why
		// membership is checked with getString below.
		List<String> createOrgList = Arrays.asList(createOrgIds.split(","));
		
		BasedataEdit orgEdit = (BasedataEdit) this.getControl(CREATEORG);
		
		// Loads the context org only to read its fiscontrolunit flag and id.
		DynamicObject selectedOrg = QueryServiceHelper.queryOne("bos_org", "id, fiscontrolunit", new QFilter[]{new QFilter("id","=",orgId)});
		 
		// 判断组织是否是管控单元，如果是则查询该管控单元的直接下级组织，再获取这些下级组织下的所有组织
		if (selectedOrg.getBoolean("fiscontrolunit")) {
    		ORM ormOV = ORM.create();
    		//选定组织的直接下级非管控单元组织
    		List<Long> directSubOrgIds = new ArrayList<Long>();
    		// Together these filters select direct children of orgId in tree type "01" that are
    		// not themselves control units.
    		QFilter f2 = new QFilter("ftreetype", "=", "01");
    		QFilter f3 = new QFilter("entryentity.forgid.fiscontrolunit", "=", "0"); //排除管控单元
    		QFilter f4 = new QFilter("entryentity.fparentid.id", "=", orgId);
    		try(DataSet ds = ormOV.queryDataSet(OrgServiceHelper.class.getName(), "bos_orgviewdata", "entryentity.forgid.id",new QFilter[]{f2,f3,f4})){
    			Iterator<Row> iter = ds.iterator();
    			while (iter.hasNext()) {
    				Row row = iter.next();
    				// Children already listed are dropped with their whole subtree; for example,
    				// createOrgIds "100,200" excludes child 200 and everything under it.
    				if(row.getLong("entryentity.forgid.id")!=null && !createOrgList.contains(row.getString("entryentity.forgid.id"))) {
    					directSubOrgIds.add(row.getLong("entryentity.forgid.id"));
    				}
    			}
    		}
    		List<Long> allSubOrgIds = new ArrayList<>();
    		// Each remaining direct child is expanded into its subordinate organizations, and the
    		// results are concatenated.
    		for (long directOrgId : directSubOrgIds) {
    			//直接下级组织的所有下级组织
    			List<Long> subOrgIds = OrgServiceHelper.getAllSubordinateOrgs(directOrgId, true);
    			allSubOrgIds.addAll(subOrgIds);
    		}
    		// The context org itself is always selectable when it is a control unit.
    		allSubOrgIds.add(selectedOrg.getLong("id"));
    		orgEdit.setQFilter(new QFilter("id", "in", allSubOrgIds));
    		
		}else {
			// An empty in-list means the picker offers no organization at all.
			orgEdit.setQFilter(new QFilter("id", "in", new ArrayList<>()));
		}
	}
	
	/**
	 * 监听按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		if ("btnok".equalsIgnoreCase(btn.getKey())) {
			if(checkData()) {
				returnRowDataToParent();
			}
		}
	}
	
	private void returnRowDataToParent() {
		Map<String,Object> map = new HashMap<>();
		DynamicObject createorg = (DynamicObject) this.getModel().getValue(CREATEORG);
		// Only the org's primary key is returned; ctrltype and ctrlstrategy are passed as raw
		// model values.
		map.put(CREATEORG, createorg.getPkValue());
		map.put(CTRLTYPE, this.getModel().getValue(CTRLTYPE));
		map.put(CTRLSTRATEGY, this.getModel().getValue(CTRLSTRATEGY));
		this.getView().returnDataToParent(map);
		this.getView().close();
	}
	
	private boolean checkData() {
		// ctrltype is not checked here; only createorg and strategy must be filled before
		// returning.
		if (this.getModel().getValue(CREATEORG) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("\u521b\u5efa\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a", "BdCtrlStrtgyCreateOrgEditPlugin_6", BOS_FORM_BUSINESS, new Object[0]));
			return false;
		}
		if (this.getModel().getValue(CTRLSTRATEGY) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("\u63a7\u5236\u7b56\u7565\u4e0d\u80fd\u4e3a\u7a7a", "BdCtrlStrtgyCreateOrgEditPlugin_7", BOS_FORM_BUSINESS, new Object[0]));
			return false;
		}
		
		return true;
	}
}
