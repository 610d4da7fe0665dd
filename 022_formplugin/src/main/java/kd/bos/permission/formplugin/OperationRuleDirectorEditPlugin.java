/*
 * Edits the directors of one operation rule object and the organizations each one is responsible
 * for, all in a popup entry grid. When the form's data is created, it loads the perm_director
 * records for the rule object ID passed as a custom parameter and groups them into one row per
 * director. Choosing users in the userref picker adds rows for new users, filling their position
 * and orgs, and removes rows for users who were deselected. The OK button deletes every stored
 * record for the rule object, saves one record per director-and-org pair, clears the rule caches
 * and closes the form.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class OperationRuleDirectorEditPlugin extends AbstractFormPlugin {
	
	/**
	 * Resource project name passed to ResManager for every localized message in this plugin.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	/**
	 * Used only to record errors from saveDirectorInfo.
	 */
	private Log logger = LogFactory.getLog(OperationRuleDirectorEditPlugin.class);
	
	@Override
	public void initialize() {
		super.initialize();
		// These keys are the only buttons that reach click().
		addClickListeners("btnnew","btndel","btnok","btncancel");
	}

	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Super users and admin users skip the parent-form check, and super users are checked
		// first.
		boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
		if(isSuperUser){//超级用户无限制权限
			return;
		}
		boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		if(isAdminUser){//管理员-所有菜单
			return;
		}
		
		String formId = e.getFormShowParameter().getParentFormId();
		// Any other user may open the form only from one of these two parent forms; a null parent
		// form ID cancels the open as well.
		if(formId == null || !(formId.equals("perm_operationruleassign") || formId.equals("ide_formdesigner"))) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "ExceptRoleEditPlugin_0", SYSTEM_TYPE, new Object[0]));
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		//选人控件只显示启用的用户
		MulBasedataEdit userRef = (MulBasedataEdit)this.getView().getControl("userref");
		// The enable = true filter replaces the list filter each time the picker opens, so only
		// enabled users can be chosen.
		userRef.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				List<QFilter> qList = new ArrayList<>();
				
				QFilter enableFilter = new QFilter("enable","=",Boolean.TRUE);
				qList.add(enableFilter);
				
				ListShowParameter listShow = (ListShowParameter)evt.getFormShowParameter();
				listShow.setListFilterParameter(new ListFilterParameter(qList, null));
			}
		});

	}
	
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if(source instanceof Button){
			Button btn = (Button) source;
			String key = btn.getKey();
			if(key.equals("btnnew")){//选人
				MulBasedataEdit userRef = (MulBasedataEdit)this.getView().getControl("userref");
				// Loads the directors already in the grid into userref, so the picker starts with
				// them selected and fillDirector only has to diff against the existing rows.
				Set<Long> rowIdSet = PermFormCommonUtil.getAllLongIdSet(this.getModel(), "entryentity", "name");
				this.getModel().setValue("userref", rowIdSet.toArray());
				userRef.click();
				
			}else if(key.equals("btndel")){//删除所选行
				IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
				// Indexes come from the client grid state; when no row is selected, nothing is
				// deleted.
				int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
				if(rowIndexs.length > 0 ){
					this.getModel().deleteEntryRows("entryentity", rowIndexs);
				}
			}else if(key.equals("btnok")){//确定
				saveDirectorInfo();
			}else if(key.equals("btncancel")){//取消
				this.getView().close();
			}
		}
	}
	
	/**
	 * 保存前的检查：entryentity数据不能为空
	 * @return
	 */
	private boolean validate() {
		DynamicObjectCollection newDoc = this.getModel()
				.getEntryEntity("entryentity");
		// Stops at the first row with no director or no departments and shows one tip for 2000 ms.
		// An empty grid passes, and saving it then deletes every record for the rule object.
		for (int i = 0; i < newDoc.size(); i++) {
			DynamicObject newDObj = newDoc.get(i);
			Object director = newDObj.get("name");
			DynamicObjectCollection dept = newDObj.getDynamicObjectCollection("dept");
			if (director == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("主管信息不能为空。", "OperationRuleDirectorEditPlugin_0", SYSTEM_TYPE, new Object[0]),
								2000);
				return false;
			}
			if (dept == null || dept.size() == 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("指定负责部门不能为空。", "OperationRuleDirectorEditPlugin_1", SYSTEM_TYPE, new Object[0]),
								2000);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 删除旧的主管信息后，按当前分录重新保存 perm_director
	 */
	private void saveDirectorInfo() {
		// When validation fails the save is abandoned and the view stays open for the user to
		// correct the rows.
		if(!validate()){
			return;
		}
		try{
			//获取该权限项下的主管信息
			StringBuilder sb = new StringBuilder("id").append(", ").append("operationruleobj")
					.append(", ").append("director").append(", ").append("org");
			String selectedFields = sb.toString();
			// The rule object ID is the same custom parameter that loadDirectorInfo reads, so load
			// and save address the same perm_director records.
			String opRuleObjId = (String)this.getView().getFormShowParameter()
					.getCustomParam("CustParam_OperationRuleObjId");
			DynamicObject[] oldDoc = BusinessDataServiceHelper.load(
					"perm_director", selectedFields, 
					new QFilter[]{new QFilter("operationruleobj", "=", opRuleObjId)});
			
			//当前弹出窗口页面数据
			DynamicObjectCollection newDoc = this.getModel().getEntryEntity("entryentity");

			MainEntityType met = EntityMetadataCache.getDataEntityType("perm_director");
				
			//需要删除的数据id，直接删除数据库中的旧数据
			ArrayList<String> forDeleteIds = new ArrayList<String>();
			// Every stored record is deleted rather than diffed against the grid, and the grid is
			// rebuilt in full below.
			for(DynamicObject oldDObj : oldDoc){
				String oldId = oldDObj.getString("id");
				forDeleteIds.add(oldId);
			}
			
			//执行删除动作
			boolean hasDel = false;//是否有删除数据
			if(forDeleteIds != null && forDeleteIds.size() != 0 ){
				DeleteServiceHelper.delete(met, forDeleteIds.toArray());
				hasDel = true;
			}
			
			//需要保存的数据
			boolean needSave = false;
			ArrayList<DynamicObject> listForSaveObj = new ArrayList<DynamicObject>();
			// Creates one record per row and department pair. For example, director A with
			// departments X and Y plus director B with Z gives three records. The value
			// fbasedataid_id is the org ID inside the multi-basedata entry.
			for(int i=0;i<newDoc.size();i++){
				DynamicObject newDObj = newDoc.get(i);
				DynamicObjectCollection deptDoc = newDObj.getDynamicObjectCollection("dept");
				//每个负责部门新建一个实体
				for(int j=0;j<deptDoc.size();j++){
					DynamicObject forSaveObj = BusinessDataServiceHelper.newDynamicObject("perm_director");
					forSaveObj.set("operationruleobj", opRuleObjId);
					forSaveObj.set("director",newDObj.getDynamicObject("name").get("id"));
					forSaveObj.set("org",deptDoc.get(j).get("fbasedataid_id"));
					listForSaveObj.add(forSaveObj);
					needSave = true;
				}
			}
			
			// 保存主管信息
			SaveServiceHelper.save(listForSaveObj.toArray(new DynamicObject[0]));
			
			// The window closes without a message when nothing was deleted and nothing was
			// built. Any other outcome shows success, clears both rule caches so the new
			// directors take effect, and closes the window. An error leaves it open.
			if((!hasDel) && (!needSave)){
				this.getView().close();
			}else{
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OperationRuleDirectorEditPlugin_2", SYSTEM_TYPE, new Object[0]),3000);
				//特殊数据权限项-主管设置 清空缓存
				CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
				// 清空缓存
				CacheMrg.clearCache(CacheMrg.getType4OperationRule());
				this.getView().close();
			}
			
		}catch(Exception e){
			// Only the exception message is logged, and the same text is shown to the user after
			// the localized prefix.
			logger.error("特殊数据权限-指定主管 保存出错：" + e.getMessage());
			this.getView().showErrorNotification(ResManager.loadKDString("保存出错：", "OperationRuleDirectorEditPlugin_3", SYSTEM_TYPE, new Object[0]) + e.getMessage());
		}
		
	}
	
	/**
	 * 按主管把已保存数据的id回填到分录中没有id的行
	 * @param listSavedObj
	 */
	private void updateIdToModel(ArrayList<DynamicObject> listSavedObj){
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < entry.size(); i++) {
			DynamicObject row = entry.get(i);
			String rowId = row.getString("infoid");
			// Handles only rows whose infoid is empty or "0". Such a row takes the ID of the first
			// saved record with the same director ID, so a director saved with several orgs gets
			// only the first record's ID.
			if (!StringUtils.isNotEmpty(rowId) || "0".equals(rowId)) {
				for (DynamicObject savedObj : listSavedObj) {
					String savedId = savedObj.getString("id");
					//用主管匹配已保存的数据，取第一条
					Long savedDirectorId = savedObj.getDynamicObject("director").getLong("id");
					Long rowDirectorId = row.getDynamicObject("name").getLong("id");
					if(savedDirectorId.equals(rowDirectorId)){
						getModel().setValue("infoid", savedId, i);
						break;
					}
				}
			}
		}
		getView().updateView("entryentity");
	}
	
	// 选中的主管变化时，同步增删分录行
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if (propName.equals("userref")) {// 指定主管
			// Reads the first change only; its new value holds the picked users, each under
			// FBasedataId.
			DynamicObjectCollection doc = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
			fillDirector(doc);
		}
	}

	/**
	 * 填充新的主管信息
	 * @param pNewData
	 */
	private void fillDirector(DynamicObjectCollection pNewData) {
		// First pass: adds a row for each picked user who has no row yet. The entry collection is
		// read again for each user because rows may have been added.
		for (int i = 0; i < pNewData.size(); i++) {
			DynamicObject dObj = pNewData.get(i);
			DynamicObject director = dObj.getDynamicObject("FBasedataId");
			Long newDirectorId = director.getLong("id");
			boolean ifFound = false;
			DynamicObjectCollection curList = this.getModel().getEntryEntity("entryentity");
			for (int j = 0; j < curList.size(); j++) {
				DynamicObject curRow = curList.get(j);
				DynamicObject curDirector = curRow.getDynamicObject("name");
				// Rows without a director are never matched here and are skipped by the removal
				// pass below, so they stay in the grid.
				if(curDirector == null){
					continue;
				}
				Long curRowId = curDirector.getLong("id");
				if (newDirectorId.equals(curRowId)) {
					ifFound = true;
					// 找到后不需要处理
					break;
				}
			}
			// 找不到就新建
			if (!ifFound) {
				int newRowIndex = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("name", newDirectorId, newRowIndex);
				String[] arrPosition = queryPosition(newDirectorId);
				// queryPosition returns two elements only when the user is found, so an unknown
				// user gets a row with only the name filled in.
				if (arrPosition != null && arrPosition.length == 2) {
					this.getModel().setValue("position", arrPosition[0],
							newRowIndex);
					// 新增后设置主管的负责组织信息
					List<Long> inChargeOrgIds = UserServiceHelper.getInchargeOrgs(newDirectorId, false);
					// Falls back to the user's main org when the user is in charge of no org. A
					// main org ID of 0 leaves dept empty, and validate then blocks the save.
					if(inChargeOrgIds == null || inChargeOrgIds.size() == 0)
					// 用户现在没有负责组织，就去获取主组织
					{
						long mainOrgId = UserServiceHelper.getUserMainOrgId(newDirectorId);
						if(mainOrgId != 0){
							inChargeOrgIds = new ArrayList<Long>();
							inChargeOrgIds.add(mainOrgId);
						}
					}
					if (inChargeOrgIds != null && inChargeOrgIds.size() > 0) {
						this.getModel().setValue("dept", inChargeOrgIds.toArray(),newRowIndex);
					}
				}
			}
		}

		// 删除不再选中的主管行，倒序删除以免下标错位
		DynamicObjectCollection curList = this.getModel().getEntryEntity("entryentity");
		// For example, with rows [A, B, C] and only A still picked, index 2 is removed and then
		// index 1, and A stays at index 0.
		for (int i = curList.size() - 1; i >= 0; i--) {
			DynamicObject curRow = curList.get(i);
			DynamicObject curDirector = curRow.getDynamicObject("name");
			if(curDirector == null){
				continue;
			}
			Long curRowId = curDirector.getLong("id");
			boolean ifFound = false;
			for (int j = 0; j < pNewData.size(); j++) {
				DynamicObject newDObj = pNewData.get(j);
				DynamicObject newDirector = newDObj.getDynamicObject("FBasedataId");
				Long newDirectorId = newDirector.getLong("id");
				if (newDirectorId.equals(curRowId)) {
					ifFound = true;
					break;
				}
			}
			if (!ifFound) {
				this.getModel().deleteEntryRow("entryentity", i);
			}
		}
	}

	private String[] queryPosition(Long userId) {
		// Sorting by ispartjob ascending puts false first, so doc.get(0) takes the user's primary
		// job before any part-time one.
		DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "bos_user",
				"id, entryentity.position posName", new QFilter[] { new QFilter("id", "=", userId) },
				"entryentity.ispartjob asc");
		if (doc != null && doc.size() > 0) {
			DynamicObject dObj = doc.get(0);
			String posName = dObj.getString("posName");
			String positionName = dObj.getString("posName");
			// Both elements hold the same position name, and callers use only the first.
			return new String[] { posName, positionName };
		}
		// Returns an empty array rather than null when the user is not found, so the callers'
		// length check skips the position.
		return new String[0];
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Fills the grid once from the stored records when the form's data is created.
		loadDirectorInfo();
	}

	private void loadDirectorInfo() {
		String opRuleObjId = (String)this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
		DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(),
				"perm_director", 
				null, 
				new QFilter[]{
					new QFilter("operationruleobj", "=", opRuleObjId)}, 
				null);
		
		
		Map<Long,List<Long>> userOrgsMap = new HashMap<Long, List<Long>>();
		// Groups records by director. For example, (u1,o1), (u1,o2) and (u2,o3) become two rows:
		// u1 with [o1, o2] and u2 with [o3]. Row order follows HashMap iteration.
		for(DynamicObject dObj:doc){
			Long userId = dObj.getLong("director.id");
			Long orgId = dObj.getLong("org.id");
			userOrgsMap.computeIfAbsent(userId, k->new ArrayList<Long>()).add(orgId);
		}
		for(Map.Entry<Long,List<Long>> entry:userOrgsMap.entrySet()){
			int curRowIndex = this.getModel().createNewEntryRow("entryentity");
			this.getModel().setEntryCurrentRowIndex("entryentity", curRowIndex);
			Long userId = entry.getKey();
			//设置岗位信息
			String[] posInfo = queryPosition(userId);
			// The position is set only when the user is found, but name and dept are set either
			// way.
			if(posInfo != null && posInfo.length == 2){
				this.getModel().setValue("position", posInfo[0], curRowIndex);
			}
			//设置主管信息
			this.getModel().setValue("name",userId, curRowIndex);
			//设置主管负责的组织信息
			this.getModel().setValue("dept", userOrgsMap.get(userId).toArray(), curRowIndex);
		}
	}

}
