/*
 * Dialog plugin that adds one base data row to the parent form's "entry_basedata" entry. During
 * initialize, the basedata picker is limited to entity numbers that already have a default control
 * strategy record, minus the numbers passed in the "entitys" custom parameter. Picking a base data
 * item runs a metadata SQL query to fill appsys, and copies datatype and ctrlview from the
 * matching default strategy. On OK the selection is validated against the parent's existing rows.
 * Then every same-named property is copied into a new parent row, "refreshTree" is set in the
 * parent's page cache, the action is sent to the parent and the dialog closes.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BdCtrlStrtgyBdViewAddFormPlugin  extends AbstractFormPlugin{

	/**
	 * 确定按钮
	 */
	public static final String BTN_OK="btnok"; 
	
	/**
	 * Entity holding default control strategies; its basedataid values are matched against entity
	 * numbers both when building the picker filter and when prefilling datatype and ctrlview.
	 */
	public static final String DEFAULTCTRLSTRATEGY_ENTITYID = "bd_bddefctrlstrtgy";
	
    public static final String PIC_UPDATEBDVIEWENTRY = "updatebdviewentry";
    /**
     * 当前行号
     */
    public static final String ENTRY_ROW_INDEX = "EntryRowIndex";
    
    
    public static final String ENTITY_BASEDATAVIEW = "bd_basedataview";
    
    public static final String PROP_BASEDATA = "basedata";
    
    public static final String PROP_CTRLVIEW = "ctrlview";
    
    public static final String PROP_APPSYS = "appsys";
    
    public static final String PROP_DATATYPE = "datatype";
    
    public static final String PROP_ID = "id";
    
    public static final String PROP_NUMBER = "number";
    
    public static final String BOS_FORM_BUSINESS = "bos-form-business";
	
	@Override
	public void initialize() {
		super.initialize();
		// Registering the OK key here is what routes its clicks into click; without it the dialog
		// never writes back to the parent.
		this.addClickListeners(new String[] {BTN_OK});
		
		
		ORM orm = ORM.create();
    	// A null filter loads every default strategy record, of which only basedataid is read
    	// below.
    	DynamicObjectCollection defaultCtrlStrategy = orm.query(DEFAULTCTRLSTRATEGY_ENTITYID, "id, basedataid", null);
    	
    	// 自定义参数  需排除的单据id(number)集合
		String entitys = (String) this.getView().getFormShowParameter().getCustomParam("entitys");
    	
    	// This list becomes the allowed numbers; for example, strategies for A, B and C with
    	// entitys "B,C" leave only A.
    	List<String> dataIds = new LinkedList<>();
    	// 遍历获取所有已有默认控制策略的单据id
		for (DynamicObject obj : defaultCtrlStrategy) {
			// 基础资料id
			String basedata = obj.getString("basedataid");
			dataIds.add(basedata);
		}
		
		// When the custom parameter is absent, nothing is excluded.
		if (entitys != null) {
			String[] split = entitys.split(",");
			for (String number : split) {
				if (dataIds.contains(number)) {
					dataIds.remove(number);
				}
			}
		}
    	
    	// 过滤条件  开发者中心对象标识在dataIds中的
    	QFilter qf = new QFilter("number", "in", dataIds);

		// The filter applies to the picker's number field, so an empty list leaves nothing to
		// pick.
		BasedataEdit bde = (BasedataEdit) this.getControl("basedata");
		bde.setQFilter(qf);
	}
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // initF7 runs during listener registration so the before-select listener is attached
        // before the picker can open.
        initF7();
    }
	
	
	private void initF7() {
		BasedataEdit baseDataF7= (BasedataEdit) getControl(PROP_BASEDATA);
        baseDataF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter param =  beforeF7SelectEvent.getFormShowParameter();
            // Only the caption of the selection list is set here; which rows it shows comes from
            // the filter set in initialize.
            param.setCaption(ResManager.loadKDString("\u53d7\u63a7\u57fa\u7840\u6570\u636e\u5217\u8868", "BdCtrlStrtgyBdViewAddFormPlugin_0", BOS_FORM_BUSINESS, new Object[0]));
        });
	}
	
	 @Override
	public void click(EventObject evt) {
		 super.click(evt);
		 String key = ((Control) evt.getSource()).getKey();
		 switch (key) {
		 case BTN_OK:
		 {
			 // validateData shows its own notification, so a failed check just leaves the dialog
			 // open with its values.
			 boolean validateResult = this.validateData();
			 if(!validateResult) {
				 return;
			 }
			 
			 // The parent page id comes from the show parameter, so this dialog must be opened
			 // from a parent form whose model holds "entry_basedata".
			 IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			 IDataModel parentModel = parentView.getModel();
			 
			 DataEntityPropertyCollection entryProps = parentModel.getEntryEntity("entry_basedata").getDynamicObjectType().getProperties();
			 DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
			 // The row is created before copying so each setValue below targets the same new
			 // rowIndex.
			 int rowIndex = parentModel.createNewEntryRow("entry_basedata");
			 for (IDataEntityProperty property : properties) {
				 String propertyName = property.getName(); 
				 
				 // Dialog properties with no same-named field in the parent entry are skipped.
				 if (entryProps.get(propertyName) == null) {
					continue;
				 }
				 // 基础数据字段比较特殊做单独处理，其他保持原样
				 if (propertyName.equals(PROP_BASEDATA)) {
					 DynamicObject baseData = (DynamicObject) this.getModel().getValue(propertyName);
					 if (baseData != null) {
						 // The basedata field is written as its id, not as the object; when it is
						 // empty, the cell is left unset.
						 parentModel.setValue(propertyName,baseData.get("id"), rowIndex);
					 }
				 } else {
					 parentModel.setValue(propertyName, this.getModel().getValue(propertyName), rowIndex);
				 }
			 }
			 
			 IPageCache parentCache = (IPageCache) parentModel.getService(IPageCache.class);
			 // The flag goes into the parent's page cache, where the parent can read "refreshTree"
			 // after the action is sent.
			 parentCache.put("refreshTree", "true");
			 
			 // Sending the action before closing pushes the parent's new row and cache flag to its
			 // client.
			 this.getView().sendFormAction(parentView);
			 this.getView().close();
			 break;
		 }
		 }
	 }
	 
	 private boolean validateData() {
		 IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		 IDataModel parentModel = parentView.getModel();
		 DynamicObject baseData = (DynamicObject) this.getModel().getValue(PROP_BASEDATA);
		 DynamicObject ctrlView = (DynamicObject) this.getModel().getValue(PROP_CTRLVIEW);

		 // Checks run in order (basedata, then ctrlview, then duplicates), and the first failure
		 // shows its message and returns false.
		 if(baseData == null){
			 this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u57fa\u7840\u6570\u636e", "BdCtrlStrtgyBdViewAddFormPlugin_1",BOS_FORM_BUSINESS, new Object[0]));
			 return false;
		 }
		 if(ctrlView == null){
			 this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7ba1\u63a7\u89c6\u56fe", "BdCtrlStrtgyBdViewAddFormPlugin_2",BOS_FORM_BUSINESS, new Object[0]));
			 return false;
		 }
		 String baseDataId = baseData.getString("id");
		 DynamicObjectCollection doc = parentModel.getEntryEntity("entry_basedata");
		 // A duplicate is any parent row whose basedata id equals the picked id; picking an id
		 // already in some row blocks the add.
		 for (DynamicObject dObj : doc) {
			 String curBaseDataId = (String)((DynamicObject) dObj.get(PROP_BASEDATA)).get("id");
			 if (baseDataId.equals(curBaseDataId)) {
				 this.getView().showErrorNotification(ResManager.loadKDString("\u57fa\u7840\u6570\u636e\u5df2\u5b58\u5728", "BdCtrlStrtgyBdViewAddFormPlugin_3", BOS_FORM_BUSINESS, new Object[0]));
				 return false;
			 }
		 }
		 
		 return true;
	 }
			 
	 @Override
		public void propertyChanged(PropertyChangedArgs e) {
	       super.propertyChanged(e);
	       ChangeData[] valueSet = e.getChangeSet();
	       // Only the first change is read; for basedata it is the newly selected object, or null
	       // when the field is cleared.
	       Object propValue = valueSet[0].getNewValue();
	       String propName =e.getProperty().getName();
	       switch (propName) {
			case PROP_BASEDATA: {
				// 根据选择的基础资料设置应用系统
				StringBuilder sql=new StringBuilder();
	            // Joins entity design to its app and the app's localized name, fixed to the zh_CN
	            // locale, matching the entity number bound below.
	            sql.append("SELECT                   ");
	            sql.append( "\tc.FNAME APPNAME       ");
	            sql.append("FROM                     ");
	            sql.append("\tt_meta_entitydesign a,");
	            sql.append("\tt_meta_bizapp b,      ");
	            sql.append("\tt_meta_bizapp_l c     ");
	            sql.append("WHERE                    ");
	            sql.append("\ta.fbizappid = b.fid   ");
	            sql.append("AND b.fid = c.FID        ");
	            sql.append("AND c.flocaleid = 'zh_CN'");
	            sql.append("AND a.fnumber = ?        ");
	            SqlParameter[] params = new SqlParameter[1];
	            // number stays null when the field is cleared, and both lookups below then run
	            // with null.
	            String number = null;
	            if (propValue != null) {
	            	number = (String) ((DynamicObject)propValue).get("number");
				}
	            params[0] = new SqlParameter(":fnumber", 12, number);
	            // The handler reads at most the first row, so the list holds zero or one app name.
	            List<String> list = DB.query(DBRoute.meta, sql.toString(), params, new ResultSetHandler<List<String>>() {
					@Override
					public List<String> handle(ResultSet rs) throws Exception {
						List<String> list = new ArrayList<>();
						if (rs.next()) {
							String appName = rs.getString("APPNAME");
							list.add(appName);
						}
						return list;
					}
				});
	            // appsys is only overwritten when a name was found; otherwise it keeps its
	            // previous value.
	            if (list != null && list.size() > 0) {
	            	this.getModel().setValue(PROP_APPSYS, list.get(0));
				}
	            
	            // 更新数据类型,先查询默认控制策略里有的值
	            String selFields = PROP_DATATYPE + "," + PROP_CTRLVIEW;
	            // Loads only datatype and ctrlview of the default strategy whose basedataid equals
	            // the selected number.
	            DynamicObject obj = BusinessDataServiceHelper.loadSingle(DEFAULTCTRLSTRATEGY_ENTITYID, selFields
	            								, new QFilter[]{new QFilter("basedataid", "=", number)});
	            
	            // Without a matching strategy, both fields keep their current values.
	            if (obj != null) {
	            	this.getModel().setValue(PROP_DATATYPE, obj.get(PROP_DATATYPE));
	            	this.getModel().setValue(PROP_CTRLVIEW, obj.get(PROP_CTRLVIEW));
	            }
	            
			}
			
				break;
			}
	 }
	
}
