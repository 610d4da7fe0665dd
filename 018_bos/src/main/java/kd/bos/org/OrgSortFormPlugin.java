/*
 * Lets a user reorder the organizations directly under one parent in an organization view and
 * saves that order. On new data the form reads the view and parent custom parameters, adjusts the
 * title or checkbox caption, then fills entryentity with that parent's bos_org_structure rows.
 * Toolbar items move rows to top or bottom, and toggling isshowdisabled reloads the rows. Pressing
 * btnok turns row positions into sort codes, saves the matching structures, returns "save" to the
 * parent view and closes.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgSortFormPlugin extends AbstractFormPlugin{

	private static final String IS_SHOW_DISABLED = "isshowdisabled";
	
	private static final String KEY_BUTTON_SET_TOP = "btnsettop";
	
	private static final String KEY_BUTTON_SET_BOTTOM = "btnsetbottom";
	
	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners(new String[] { "advcontoolbarap" });
		addClickListeners(new String[] { "btnok" });
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		initByViewParam();
		
		initOrgEntryEntity();
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		
		if(IS_SHOW_DISABLED.equals(propName)) {
			// The current rows are cleared first because initOrgEntryEntity creates new rows and
			// then writes data from index 0 of the whole collection.
			getModel().deleteEntryData("entryentity");
			
			initOrgEntryEntity();
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// The key is lowercased so it matches the lowercase item key constants whatever case the
		// client sends.
		switch (key.toLowerCase()) {
			case KEY_BUTTON_SET_TOP:
				setTop();
				break;
				
			case KEY_BUTTON_SET_BOTTOM:
				setBottom();
				break;
			default:
				break;
		} 
	}
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control)evt.getSource();
		String itemKey = control.getKey().toLowerCase();		
		switch(itemKey){
		case "btnok":
			save();
			break;
		default:break;
		}			
	}
	
	/**
	 * Returns the view custom parameter parsed as a Long, or null when it is absent; text that is
	 * not a number makes Long.valueOf throw NumberFormatException.
	 */
	protected Long getCustomViewId()
	{
		Long viewId = null;
	  	Object viewIdParam = getView().getFormShowParameter().getCustomParam("view");
	  	if (viewIdParam != null) {
	  		viewId = Long.valueOf(Long.valueOf(viewIdParam.toString()).longValue());
	  	}
	  	return viewId;
	}
	
	/**
	 * A missing view parameter or a value of 0 falls back to view 15, so getOrgFilters always has
	 * a view id.
	 */
	private long getViewId()
	{
		Long viewId = getCustomViewId();
	    if ((viewId == null) || (viewId.longValue() == 0L)) {
	        viewId = Long.valueOf(15L);
	    }
	    return viewId.longValue();
	}
	
	/**
	 * Row position 1..n becomes the sort number of that row's org: rows with orgs A, B, C give
	 * A=1, B=2, C=3. Without a view parameter the structures are found by org id plus tree type
	 * category 1; with one they are found by structure id. Both are limited to the current parent.
	 * An empty entry or an empty load returns early and leaves the form open.
	 */
	private void save()
	{
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		if (CollectionUtils.isEmpty(entryEntity)) {
			return;
		}
		
		int count = entryEntity.size();
		List<Object> ids = new ArrayList(count);
		Map<Object, Integer> orgSortMap = new HashMap(count);
		
		int sort = 1;
		
		Long customViewId = getCustomViewId();
		
		for (DynamicObject entryObj : entryEntity)
		{
			Object orgId = entryObj.get("org");
			
			Object structureId = entryObj.get("structure");
			
			orgSortMap.put(orgId, Integer.valueOf(sort++));
			if (customViewId == null) {
				ids.add(orgId);
			} else {
				ids.add(structureId);
			}
		}
		
		QFilter filter = new QFilter("parent", "=", getParentId());

		if (customViewId == null) {
			filter = filter.and(new QFilter("org", "in", ids));
			filter = filter.and(new QFilter("view.treetypeid.category", "=", "1"));
		} else {
			filter = filter.and(new QFilter("id", "in", ids));
		}
		QFilter[] filters = { filter };
		DynamicObject[] structObjArr = BusinessDataServiceHelper.load("bos_org_structure", "id,org,level,sortcode", filters);
		if ((structObjArr == null) || (structObjArr.length == 0)) {
			return;
		}  
		for (DynamicObject structObj : structObjArr)
		{
			DynamicObject orgObj = structObj.getDynamicObject("org");
			if (orgObj != null)
			{
				// The lookup key is the org's primary key, which is what initOrgEntryEntity stored
				// in the org column; a structure whose org is not in the map gets sort 1.
				Integer newSort = orgSortMap.get(orgObj.getPkValue());
				if (newSort == null) {
					newSort = Integer.valueOf(1);
				}
				structObj.set("sortcode", OrgViewUtils.getOrgSortCode(structObj.getInt("level"), newSort.intValue()));
			}
		}
		SaveServiceHelper.save(structObjArr);
		getView().returnDataToParent("save");
		getView().close();
	}
	
	private void setTop()
	{
		SetEntryTop setEntryTop = new SetEntryTop("entryentity", getView());
		setEntryTop.invokeOperation();
	}
	
	private void setBottom() {
		SetEntryBottom setEntryBottom = new SetEntryBottom("entryentity", getView());
		setEntryBottom.invokeOperation();
	}
	
	/**
	 * Loads the structures of the current view and parent, ordered by sortcode. Each structure is
	 * copied into one new entry row: org id, number, name and enable come from the referenced org,
	 * and structure id, fullname and isfreeze come from the structure. An empty result adds no
	 * rows.
	 */
	private void initOrgEntryEntity() {
		QFilter[] filters = getOrgFilters();
		String selectFields = "id,fullname,isfreeze,org";
		@SuppressWarnings("unchecked")
		Map<Object, DynamicObject> structObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters, "sortcode");
		if ((structObjMap == null) || (structObjMap.isEmpty())) {
			return;
		}
		int count = structObjMap.size();
		
		IDataModel model = getModel();
		
		// Exactly as many rows are created as structures were loaded, so rowIndex stays within the
		// collection.
		model.batchCreateNewEntryRow("entryentity", count);
		
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		
		int rowIndex = 0;
		for (Map.Entry<Object, DynamicObject> orgEntry : structObjMap.entrySet())
		{
			DynamicObject structObj = orgEntry.getValue();
			DynamicObject row = entryEntity.get(rowIndex);
			
			DynamicObject orgObj = structObj.getDynamicObject("org");
			// A structure without an org still gets a row, filled only with the structure fields.
			if (orgObj != null)
			{
				row.set("org", orgObj.getPkValue());
				
				row.set("number", orgObj.get("number"));
				row.set("name", orgObj.get("name"));
				
				row.set("enable", orgObj.get("enable"));
			}
			row.set("structure", structObj.getPkValue());
			
			row.set("fullname", structObj.get("fullname"));
			row.set("isfreeze", structObj.get("isfreeze"));
			
			rowIndex++;
		}
		
		getView().updateView("entryentity");
	}
	
	/**
	 * Builds two filters: one for the chosen view and one for the current parent. While
	 * isshowdisabled is unchecked, frozen structures and structures whose org is disabled are also
	 * excluded.
	 */
	private QFilter[] getOrgFilters()
	{
		QFilter filter = new QFilter("view", "=", Long.valueOf(getViewId()));
		QFilter orgFilter = new QFilter("parent", "=", getParentId());

		if (!((Boolean)getModel().getValue("isshowdisabled")).booleanValue())
		{
			orgFilter = orgFilter.and(new QFilter("isfreeze", "=", Boolean.valueOf(false)));

			orgFilter = orgFilter.and(new QFilter("org.enable", "=", Boolean.valueOf(true)));
		}
		return new QFilter[] { filter, orgFilter };
	}
	
	private Long getParentId() {
		// A blank parent parameter leaves the default 100000; otherwise the parameter is parsed as
		// a long.
		Long parentId = Long.valueOf(100000L);
	  	Object parentIdParam = getView().getFormShowParameter().getCustomParam("parent");
	  	if (StringUtils.isNotBlank(parentIdParam)) {
	  		parentId = Long.valueOf(Long.valueOf(parentIdParam.toString()).longValue());
	  	}
	  	return parentId;
	}
	
	/**
	 * Stores the view parameter in the view field, which may be null. No view or view 15 changes
	 * nothing. View 1 gives the isshowdisabled checkbox a different localized caption. Any other
	 * view titles the form after its bos_org_viewschema record.
	 */
	private void initByViewParam()
	{
		Long customViewId = getCustomViewId();		
		getModel().setValue("view", customViewId);
		
	    if ((customViewId == null) || (customViewId.longValue() == 15L)) {
	        return;
	    }
	    if (customViewId.longValue() == 1L) {
	    	FieldEdit isShowDisabledCkb = (FieldEdit)getControl("isshowdisabled");
	      	isShowDisabledCkb.setCaption(new LocaleString(ResManager.loadKDString("显示封存","OrgSortFormPlugin_0", "bos-org-formplugin", new Object[0])));
	    } else {
	    	DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(customViewId, "bos_org_viewschema");
	    	if (viewObj == null) {
	    		return;
	    	}
	    	String title = "";
		    // A default schema is titled with its tree type's fname when a tree type is linked,
		    // and otherwise with its own name.
		    if (viewObj.getBoolean("isdefault"))
		    {
		    	DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
		      	if (bizObj == null) {
		        	title = viewObj.getString("name");
		      	} else {
		        	title = bizObj.getString("fname");
		      	}
		    }
		    else {
		     	title = viewObj.getString("name");
		    }
		    getView().setFormTitle(new LocaleString(title));
	    }
	}
}
