/*
 * Drives an organization-picker list whose tree follows a view type chosen in a combo. At creation
 * it sets the include-sub-organizations checkbox and fills the combo from enabled, visible base
 * business types when it has no value. It then defaults the combo, hides it when islockfunc is
 * set, and builds the filter-container title. A combo change calls changeViewType behind a loading
 * message, which swaps the view type, rebuilds the tree root and refreshes the title. The page
 * cache carries state between calls: the title under pageId + ".orgF7Title", the view property
 * name, and the last view type under "titleChangeView". The chosen type is also written to the
 * parent page's cache.
 */
package kd.bos.orgview.orgf7treelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.org.utils.GalaOrBSLicenseJudgeUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orgview.OrgViewTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 根据组织多视图选择组织
 * 
 *
 */
public class OrgF7ViewListFormPlugin extends OrgViewTreeListPlugin {
    //组织多视图视图类型挂件
    public static final String ORGVIEW_COMLISTID = "cmborgtypelst";
    //选择组织多视图当前视图类型
    public static final String KEY_FUN_PARENTPAGECACHE = "orgF7SelViewTreeType";
    //是否显示行政组织视图类型
    public static final String PARAM_SHOW_ADMIN_ORG_VIEW_TYPE = "showAdminOrgViewType";
    //是否包含所有子组织
    public static final String PARAM_IS_INCLUDE_ALL_SUB = "isIncludeAllSub";
    /**
     * Filter-container key shared by afterCreateNewData, afterBindData and both title-updating
     * methods.
     */
    private static final String FILTER_CONTAINER_AP = "filtercontainerap";
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cast requires the form to be opened with a ListShowParameter, or a
        // ClassCastException follows.
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        Map<String,Object> customParams = listShowParameter.getCustomParams();
        //包含所有子组织
        enableIncludeSubOrgButton(customParams);
        
        // The combo is filled and defaulted only while it holds no value, so once a view type is
        // set these steps are skipped.
        if (this.getModel().getValue(ORGVIEW_COMLISTID) == null) {
            //设置业务视图下拉列表值
            setOrgBizComboEdit(getOrgBizList(customParams));
            //设置默认视图
            this.setComDefaultValue();
        }
        //是否显示组织类型下拉框
        if(isLockDutyCombo(listShowParameter)){
        	this.getView().setVisible(Boolean.FALSE, new String[]{ORGVIEW_COMLISTID});
        }
        
        updateOrgViewAndTitle();
		//清除过滤容器提示
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		// The container's tips are cleared after the title is set, so only the title remains.
		proxy.setFieldProperty(FILTER_CONTAINER_AP, "tips", null);
    }
    
    private boolean isLockDutyCombo(FormShowParameter formShowParameter) {
	    Object islockfuncObj = formShowParameter.getCustomParam("islockfunc");
	    // Boolean.parseBoolean ignores case, so "TRUE" locks the combo, while "yes" or a blank
	    // value leaves it unlocked.
	    if(StringUtils.isNotBlank(islockfuncObj) && Boolean.parseBoolean(islockfuncObj.toString())) {
	    	return true;
	    }
		return false;
	}

    private void enableIncludeSubOrgButton(Map<String, Object> customParams) {
        Object isIncludeAllSub = customParams.get(PARAM_IS_INCLUDE_ALL_SUB);
        if (isIncludeAllSub != null && Boolean.parseBoolean(isIncludeAllSub.toString())) {
            this.getView().getModel().setValue("chkincludechild", Boolean.TRUE);
            this.getView().updateView("chkincludechild");
        }
        // A Galaxy license turns the checkbox on even when isIncludeAllSub is absent or false.
        if(GalaOrBSLicenseJudgeUtils.isGalaxyLicense()) {
        	this.getView().getModel().setValue("chkincludechild", Boolean.TRUE);
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        FilterContainer filterContainer = this.getControl(FILTER_CONTAINER_AP);
        // The title is read back from the page cache because it is computed in afterCreateNewData
        // or changeViewType and must be reapplied after binding.
        String title = this.getPageCache().get(this.getView().getPageId() + ".orgF7Title");
        if (StringUtils.isNotBlank(title)){
            filterContainer.setTitle(new LocaleString(title));
        }
    }

    @Override
    public boolean isUseDefaultClickEvent() {
        return true;
    }

    /**
     * 获取组织业务视图列表
     * @return
     */
    private List<Map<String, String>> getOrgBizList(Map<String, Object> customParams){
        QFilter baseFilter = new QFilter("isbasetype", "=", true); //基础类型
        QFilter enableFilter = new QFilter("enable", "=", true); //可用
        QFilter visiableFilter = new QFilter("visiable", "=", true); //显示
        // Category "1" is the base filter, and it may be widened below; all four filters are
        // combined with AND.
        QFilter categoryFilter = new QFilter("category", "=", "1");
        // When the parameter is absent or blank the extra record is shown; only an explicit
        // "false" removes it.
        boolean showAdminOrgViewType = true;
        Object showAdminOrgViewTypeParam = customParams.get(PARAM_SHOW_ADMIN_ORG_VIEW_TYPE);
        if (StringUtils.isNotBlank(showAdminOrgViewTypeParam)){
            showAdminOrgViewType = Boolean.parseBoolean(showAdminOrgViewTypeParam.toString());
        }
        if(showAdminOrgViewType) {
            QFilter adminFilter = new QFilter("id", "=", 1L);
            // With the OR, a record with id 1 qualifies even if its category is not "1", as long
            // as it still passes the other three filters.
            categoryFilter = categoryFilter.or(adminFilter);
        }
        
        QFilter[] filters = new QFilter[] {baseFilter, enableFilter, visiableFilter, categoryFilter};
        // The records are sorted by fnumber, and the combo gets them in the map's iteration order.
        Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "id,fnumber,fname", filters, "fnumber");
        if (bizMap == null || bizMap.isEmpty()) {
            return new ArrayList<Map<String, String>>(0);
        }

        List<Map<String, String>> bizList = new ArrayList<Map<String, String>>(bizMap.size());
        
        Map<String, String> map = null;
        DynamicObject bizObj = null;
        for (Map.Entry<Object, DynamicObject> entry : bizMap.entrySet()) {
            bizObj = entry.getValue();
            // Each business type becomes a two-entry map with keys number and name, which
            // setOrgBizComboEdit reads back.
            map = new HashMap<String, String>(2);
            map.put("number", bizObj.getString("fnumber"));
            map.put("name", bizObj.getString("fname"));
            bizList.add(map);
        }
        return bizList;
    }
    
    /**
     * 设置下拉列表可选项
     * @param bizList
     */
    private void setOrgBizComboEdit(List<Map<String, String>> bizList) {
        // An empty list leaves the combo's existing items untouched instead of clearing them.
        if (Utils.isListEmpty(bizList)){
            return;
        }

        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(ORGVIEW_COMLISTID);
        List<ComboItem> comboItems = new ArrayList<ComboItem>(bizList.size());
        ComboItem item = null;
        for (Map<String, String> map : bizList) {
            item = new ComboItem();
            item.setValue(map.get("number"));
            item.setCaption(new LocaleString(map.get("name")));
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 设置默认值
     */
    private void setComDefaultValue() {
        String orgFuncId = getOrgViewType();
        // For type "15" the combo is left without a value, so a later afterCreateNewData call
        // would fill it again.
        if ("15".equals(orgFuncId)){
        	return;
        }
        this.getView().getModel().setValue(ORGVIEW_COMLISTID, orgFuncId);
        this.getView().updateView(ORGVIEW_COMLISTID);
    }

    /**
     * 业务视图下拉框切换
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (ORGVIEW_COMLISTID.equals(propertyName)) {
            // The rebuild runs inside showLoading, so the user sees message M00140 while the tree
            // reloads.
            BaseMessageUtils.showLoading(this.getView(), OrgMessage.getMessage("M00140"), () -> changeViewType());
        }
    }
    
    private void changeViewType(){
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // A cleared combo falls back to view type "15".
        String orgFuncId = "15";
        Object orgFuncObj = this.getView().getModel().getValue(ORGVIEW_COMLISTID);
        if(StringUtils.isNotBlank(orgFuncObj)) {
        	orgFuncId = orgFuncObj.toString();
        }
        // The old type is read before it is overwritten, so the check below can detect a switch
        // into or out of "01".
        String oldOrgFuncId = getOrgViewType();
        setOrgViewType(orgFuncId);
        // The disabled-organization display is reset only when "01" is involved: "02" to "01" or
        // "01" to "03" triggers it, but "02" to "03" does not.
        if ("01".equals(orgFuncId)||"01".equals(oldOrgFuncId)){
            showDisabledOrg(listShowParameter, orgFuncId);
        }
        String title = updateOrgViewAndGetTitle();
        TreeNode rootNode = initRootNode();
        // With no root node the tree is refreshed in place; otherwise all nodes are replaced by
        // the new root, and clicking it loads that root's list.
        if (rootNode == null){
        	this.treeListView.refreshTreeView();
        }else{
			this.treeListView.getTreeView().deleteAllNodes();//删除全部节点
        	TreeView treeView=getControl("treeview");
        	treeView.addNode(rootNode);
			treeView.treeNodeClick("",rootNode.getId());
        }
        
        // A blank title means the view type is unchanged, so the cached and shown title stay as
        // they are.
        if (StringUtils.isNotBlank(title)){
            this.getPageCache().put(this.getView().getPageId() + ".orgF7Title", title);
            FilterContainer filterap = this.getControl(FILTER_CONTAINER_AP);
            filterap.setTitle(new LocaleString(title));
            this.getView().updateView(FILTER_CONTAINER_AP);
        }
    }

    private void updateOrgViewAndTitle() {
        String title = updateOrgViewAndGetTitle();
        if (StringUtils.isNotBlank(title)){
            this.getPageCache().put(this.getView().getPageId() + ".orgF7Title", title);
            FilterContainer filterap = this.getControl(FILTER_CONTAINER_AP);
            filterap.setTitle(new LocaleString(title));
            this.getView().updateView(FILTER_CONTAINER_AP);
        }
    }
    
    
    private String updateOrgViewAndGetTitle() {
        String orgFuncId = getOrgViewType();
        //将当前视图类型写入父页面缓存
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The chosen type is shared with the opener through its page cache under
        // orgF7SelViewTreeType; a page with no parent skips this step.
        if (formShowParameter.getParentPageId() != null){
            IPageCache parentPageCache = new PageCache(formShowParameter.getParentPageId());
            parentPageCache.put(KEY_FUN_PARENTPAGECACHE, orgFuncId);
        }

        //获取业务单元名称
        String name = ResManager.loadKDString("业务单元", "OrgF7ViewListFormPlugin_0", "bos-org-formplugin");
        if(StringUtils.isNotBlank(orgFuncId)) {
        	QFilter numberFilter = new QFilter("treetype", "=", orgFuncId);
            QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
        	QFilter[] filters=new QFilter[]{numberFilter,defaultFilter};
            // The lookup loads the default view schema for the current tree type.
            DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "id,number,treetypeid", filters);
            if(viewObj!=null) {
            	// When locked, the view number preset by the subclass, such as "01", is kept
            	// instead of the schema's number.
            	if(!isLockDutyCombo(formShowParameter)) {
	            	String viewNum = viewObj.getString("number");
	            	setOrgViewNumber(viewNum);
            	}
            	DynamicObject bizObj=viewObj.getDynamicObject("treetypeid");
            	if(bizObj!=null) {
	            	name = bizObj.getString("fname");
	                String propertyName = bizObj.getString("propertyname");
	                // The business type's property name is cached per page for later use.
	                this.getPageCache().put(this.getView().getPageId() + ".orgViewPropertyName", propertyName);
            	}
            }
        }
        
        // The title is returned only when the type differs from the last call. On the first call,
        // "15" gives "" while "02" gives the name; a repeated "02" gives "" and a switch to "03"
        // gives the name again.
        boolean isChangeTitle = true;
        String cacheTitleChangeView = this.getPageCache().get("titleChangeView");
        if(StringUtils.isBlank(cacheTitleChangeView)) {
        	if("15".equals(orgFuncId)) {
        		isChangeTitle = false;
            }
        }else {
        	if(cacheTitleChangeView.equals(orgFuncId)) {
        		isChangeTitle = false;
        	}
        }
        // The last type is stored on every call, so each comparison is made against the call just
        // before it.
        this.getPageCache().put("titleChangeView", orgFuncId);
        return isChangeTitle ? name : "";
    }

	
}
