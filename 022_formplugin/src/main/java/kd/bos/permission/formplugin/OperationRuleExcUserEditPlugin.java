/*
 * Edits the exception users and exception user groups of one operation rule object, whose id
 * arrives as the custom parameter CustParam_OperationRuleObjId. When the form is created, stored
 * perm_exceptuser and perm_exceptusrgrp records are loaded into two entries, and each user's
 * position and department are looked up in bos_user. Users are picked through the userref field,
 * and a change to it rebuilds the user entry. Groups are picked in a list form whose close
 * callback rebuilds the group entry. On OK, each save compares the stored records with the entry
 * rows by the hidden id columns infoid and infoid_usrgrp, then deletes, inserts and updates in one
 * transaction, writes new ids back and clears the permission caches.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 *
 * Description: 特殊数据权限-例外用户类 界面插件
 *
 */
public class OperationRuleExcUserEditPlugin extends AbstractFormPlugin {
	/**
	 * Resource project key passed to every ResManager.loadKDString call in this plugin.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	private Log logger = LogFactory.getLog(OperationRuleExcUserEditPlugin.class);

	/**
	 * 注册事件监听器
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);// 先调父类方法

		// 例外用户F7显示外部用户
		MulBasedataEdit userEdit = (MulBasedataEdit) getControl("userref");
		if (userEdit != null) {
			userEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

				@Override
				public void beforeF7Select(BeforeF7SelectEvent evt) {
					// The parameter goes on the show parameter of the list the picker opens, so
					// that list receives externalUserType=all.
					evt.getFormShowParameter().setCustomParam("externalUserType", "all");
				}
			});
		}
	}

	/**
	 * 初始化：给各按钮添加事件处理的监听器；
	 */
	@Override
	public void initialize() {
		super.initialize();

		// click only acts on btnok and btncancel; the four new and delete keys are matched in
		// itemClick, which receives them as items of the two toolbars registered below.
		String[] clickIds = { "btnnew", "btndel", "btnok", "btncancel", "btnnew_usrgrp", "btndel_usrgrp" };
		this.addClickListeners(clickIds);

		String[] itemClickIds = { "advcontoolbarap", "advcontoolbarap_usrgrp" };
		this.addItemClickListeners(itemClickIds);
	}

	/**
	 * 展现前：校验当前用户是否可以进入页面
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 判断是否是超级用户和管理员用户，是否可以进入页面
		boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
		// A super user skips the parent-form check below, and so does an admin user two lines
		// down.
		if (isSuperUser)	return;

		boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		if (isAdminUser)	return;

		String formId = e.getFormShowParameter().getParentFormId();
		// Other users may open the page only from perm_operationruleassign or ide_formdesigner; a
		// missing parent form id is refused too, so the page cannot be opened on its own.
		if (formId == null || (!formId.equals("perm_operationruleassign") && !formId.equals("ide_formdesigner"))) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "ExceptRoleEditPlugin_0", SYSTEM_TYPE));
		}
	}

	/**
	 * click：发生点击事件时
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Button) { // 按钮
			Button btn = (Button) source;
			String key = btn.getKey();
			// Users are saved before user groups. Each save method shows its own errors and
			// rethrows them, so a failed save skips the success notice and close.
			if (key.equals("btnok")) {	// 保存事件处理
				try {
					saveExcUserInfo();
					saveExcUserGroupInfo();
					this.getView().showSuccessNotification(
							ResManager.loadKDString("保存成功。", "OperationRuleExcUserEditPlugin_2", SYSTEM_TYPE), 3000);
					this.getView().close();
				} catch (Exception e) {
					// The failing save method has already logged the cause and shown an error
					// notification, so only a summary line is logged here and the view stays open.
					logger.error("保存例外用户和用户组时出现异常");
				}
			} else if (key.equals("btncancel")) {	// 取消按钮关闭界面
				this.getView().close();
			}
		}
	}

	/**
	 * itemClick：发生菜单项点击事件时
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (itemKey.equals("btnnew")) {	// 例外用户的新建按钮
			MulBasedataEdit userRef = (MulBasedataEdit) this.getView().getControl("userref");
			// Ids of users already in the entry are collected as strings and converted to Long, so
			// the picker opens with them preselected.
			Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(this.getModel(), "entryentity", "name");
			this.getModel().setValue("userref", rowIdSet.stream().map(Long::valueOf).distinct().toArray());
			// The user's choice comes back through propertyChanged on userref, which replaces
			// every row of the user entry.
			userRef.click();

		} else if (itemKey.equals("btnnew_usrgrp")) {	//例外用户组新建按钮
			ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_usergroup", true);
			lsp.getListFilterParameter().getQFilters()
					.add(new QFilter("usergrouptypeid", "=", Long.valueOf(1153540503615065088L)));
			Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(this.getModel(), "entryentity_usrgrp",
					"usergroup");
			lsp.setSelectedRows(rowIdSet.toArray());
			// The action id btnnew_usrgrp lets closedCallBack recognise the rows returned from
			// this list.
			lsp.setCloseCallBack(new CloseCallBack(this, "btnnew_usrgrp"));
			this.getView().showForm(lsp);
		} else if (itemKey.equals("btndel")) {	// 删除例外用户
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			// Only rows selected on the client are removed, and nothing happens when none is
			// selected; the matching stored records are deleted only when OK saves.
			int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
			if (rowIndexs.length > 0) {
				this.getModel().deleteEntryRows("entryentity", rowIndexs);
			}
		} else if (itemKey.equals("btndel_usrgrp")) {	// 删除例外用户组
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			int[] rowIndexs = proxy.getEntryState("entryentity_usrgrp").getSelectedRows();
			if (rowIndexs.length > 0)
				this.getModel().deleteEntryRows("entryentity_usrgrp", rowIndexs);
		}
	}

	/**
	 * Persists the group entry for the current rule object in three steps: stored records with no
	 * matching row are deleted, rows with no stored id are inserted, and rows matching a stored id
	 * are updated. Any failure shows a notification and throws, so click stops before saving shows
	 * success.
	 */
	private void saveExcUserGroupInfo() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("id").append(", ").append("operationruleobj").append(", ").append("usergroup");
			String selectedFields = sb.toString();

			String opRuleObjId = (String) this.getView().getFormShowParameter()
					.getCustomParam("CustParam_OperationRuleObjId");
			DynamicObject[] oldDoc = BusinessDataServiceHelper.load("perm_exceptusrgrp", selectedFields,
					new QFilter[] { new QFilter("operationruleobj", "=", opRuleObjId) });

			DynamicObjectCollection newDoc = this.getModel().getEntryEntity("entryentity_usrgrp");

			MainEntityType met = EntityMetadataCache.getDataEntityType("perm_exceptusrgrp");
			List<String> forDeleteIds = new ArrayList<String>();
			// A stored record survives only if some row's infoid_usrgrp equals its id; rows with
			// an empty id never match. Example: stored ids A and B, rows carrying A and an empty
			// id, so B is deleted.
			for (DynamicObject oldDObj : oldDoc) {
				/** 获取旧值的主键 **/
				String oldId = oldDObj.getString("id");
				boolean found = false;
				for (DynamicObject newDObj : newDoc) {
					String newId = newDObj.getString("infoid_usrgrp");

					if (!StringUtils.isEmpty(newId) && oldId.equals(newId)) {
						found = true;
						break;
					}
				}
				/** 如果旧值在新值界面中没有找到，则删除旧值 **/
				if (found == false) {
					forDeleteIds.add(oldId);
				}
			}
			// Ids that were loaded but no longer appear in any group row are deleted in the save
			// transaction below, before any insert or update runs.

			List<DynamicObject> listForInsertObj = new ArrayList<DynamicObject>();
			List<DynamicObject> listForUpdateObj = new ArrayList<DynamicObject>();
			// Each row gets its save object from the loop below. A row with an empty id gets a new
			// object. A row whose id equals a loaded record reuses that record, so saving updates
			// it. A row whose id matches no loaded record leaves forSaveObj null and is skipped.
			for (int i = 0; i < newDoc.size(); i++) {
				DynamicObject newDObj = newDoc.get(i);

				/** 获取当前行的Id **/
				String newId = newDObj.getString("infoid_usrgrp");

				DynamicObject forSaveObj = null;
				// When nothing is stored for the rule, every row becomes a new object, even one
				// that carries an id.
				if (oldDoc.length != 0) {
					for (DynamicObject oldDObj : oldDoc) {
						String oldId = oldDObj.getString("id");

						if (StringUtils.isEmpty(newId)) {
							/** 如果新值中没有ID，说明是一条新建的数据，这时候实例化一个新对象用于保存 **/
							forSaveObj = new DynamicObject(met, null);
							break;
						}
						/** 此时说明新值中已经有ID了，说明刚从数据库中读取到这条数据，此时要把旧值(从数据库中读出)付给保存中的对象 **/

						if (newId.equals(oldId) == false) {
							/** 当前行与这条旧值不相等 **/
							forSaveObj = null;
						} else if (newId.equals(oldId) == true) {
							/** 找到了对应的旧值和相同的Id，将其赋值给保存用的对象 **/
							forSaveObj = oldDObj;
							break;
						}
					}
				} else {
					/** 表单中明细行中有数据，但是原始数据为空，直接创建一个新对象用于保存 **/
					forSaveObj = new DynamicObject(met, null);
				}

				if (forSaveObj != null) {
					/** 给新对象中赋值operationruleobj **/
					forSaveObj.set("operationruleobj", opRuleObjId);

					/** 给新对象中赋值usergroup **/
					forSaveObj.set("usergroup", newDObj.getDynamicObject("usergroup").getPkValue());
					String curId = forSaveObj.getString("id");

					/** 如果curId为0 或 为空字符串 或为null，框架在保存时(SaveServiceHelper.save方法)采用插入的方式，对主键进行生成新值 **/
					if (!StringUtils.isEmpty(curId) && !("0".equals(curId))) {
						listForUpdateObj.add(forSaveObj);
					} else {
						listForInsertObj.add(forSaveObj);
					}
				}
			}

			// The delete and both saves share one transaction. markRollback undoes all of them
			// when any step fails, and the exception is rethrown to the outer catch.
			try (TXHandle h = TX.required()) {
				try {
					if (!CollectionUtils.isEmpty(forDeleteIds)) {
						DeleteServiceHelper.delete(met, forDeleteIds.toArray());
					}
					SaveServiceHelper.save(listForInsertObj.toArray(new DynamicObject[0]));
					SaveServiceHelper.save(listForUpdateObj.toArray(new DynamicObject[0]));
					/** 这时候实体已经保存了数据库，并且给主键Id赋了相应的值了，需要把Id传播到界面中去 **/
					updateIdToUserGroupModel(listForInsertObj);
					
					// Both caches are cleared only after the saves succeed, so cached operation
					// rule data is read again with the new exceptions.
					CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
					CacheMrg.clearCache(CacheMrg.getType4OperationRule());
				} catch (Exception e) {
					logger.error("例外用户组 保存出错：", e);
					h.markRollback();
					throw e;
				}
			}
		} catch (Exception e) {
			logger.error("特殊数据权限-例外用户组 保存出错：", e);
			this.getView().showErrorNotification(
					ResManager.loadKDString("保存出错：", "OperationRuleExcUserEditPlugin_1", SYSTEM_TYPE) + e.getMessage());
			// The cause is wrapped in a RuntimeException, so click receives an unchecked exception
			// even when the cause is checked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uses the same delete, insert and update steps as saveExcUserInfo's group counterpart,
	 * applied to perm_exceptuser and the user entry, whose id column is infoid.
	 */
	private void saveExcUserInfo() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("id").append(", ").append("operationruleobj").append(", ").append("user");
			String selectedFields = sb.toString();

			String opRuleObjId = (String) this.getView().getFormShowParameter()
					.getCustomParam("CustParam_OperationRuleObjId");
			DynamicObject[] oldDoc = BusinessDataServiceHelper.load("perm_exceptuser", selectedFields,
					new QFilter[] { new QFilter("operationruleobj", "=", opRuleObjId) });
			
			DynamicObjectCollection newDoc = this.getModel().getEntryEntity("entryentity");

			MainEntityType met = EntityMetadataCache.getDataEntityType("perm_exceptuser");
			List<String> forDeleteIds = new ArrayList<String>();
			// Example: stored ids A and B and rows carrying B and an empty id, so A is deleted and
			// the empty row is inserted.
			for (DynamicObject oldDObj : oldDoc) {
				/** 获取旧值的主键 **/
				String oldId = oldDObj.getString("id");
				boolean found = false;
				for (DynamicObject newDObj : newDoc) {
					String newId = newDObj.getString("infoid");
					if (!StringUtils.isEmpty(newId) && oldId.equals(newId)) {
						found = true;
						break;
					}
				}
				/** 如果旧值在新值界面中没有找到，则删除旧值 **/
				if (found == false) {
					forDeleteIds.add(oldId);
				}
			}

			List<DynamicObject> listForInsertObj = new ArrayList<DynamicObject>();
			List<DynamicObject> listForUpdateObj = new ArrayList<DynamicObject>();
			for (int i = 0; i < newDoc.size(); i++) {
				DynamicObject newDObj = newDoc.get(i);

				String newId = newDObj.getString("infoid");
				DynamicObject forSaveObj = null;
				if (oldDoc.length != 0) {
					for (DynamicObject oldDObj : oldDoc) {
						String oldId = oldDObj.getString("id");
						if (StringUtils.isEmpty(newId)) {
							/** 如果新值中没有ID，说明是一条新建的数据，这时候实例化一个新对象用于保存 **/
							forSaveObj = new DynamicObject(met, null);
							break;
						}
						/** 此时说明新值中已经有ID了，说明刚从数据库中读取到这条数据，此时要把旧值(从数据库中读出)付给保存中的对象 **/
						if (newId.equals(oldId) == false) {
							/** 当前行与这条旧值不相等 **/
							forSaveObj = null;
						} else if (newId.equals(oldId) == true) {
							/** 找到了对应的旧值和相同的Id，将其赋值给保存用的对象 **/
							forSaveObj = oldDObj;
							break;
						}
					}
				} else {
					// With no stored records, every row is inserted, whatever its infoid holds.
					forSaveObj = new DynamicObject(met, null);
				}

				if (forSaveObj != null) {
					forSaveObj.set("operationruleobj", opRuleObjId);
					// The row's name value is the selected user, and it is stored directly as the
					// record's user reference.
					forSaveObj.set("user", newDObj.get("name"));
					String curId = forSaveObj.getString("id");
					// Only an empty id string sends the object to the insert list; any other id
					// goes to the update list.
					if (StringUtils.isEmpty(curId)) {
						listForInsertObj.add(forSaveObj);
					} else {
						listForUpdateObj.add(forSaveObj);
					}
				}
			}

			try (TXHandle h = TX.required()) {
				try {
					if (forDeleteIds != null && forDeleteIds.size() != 0) {
						DeleteServiceHelper.delete(met, forDeleteIds.toArray());
					}
					SaveServiceHelper.save(listForInsertObj.toArray(new DynamicObject[0]));
					SaveServiceHelper.save(listForUpdateObj.toArray(new DynamicObject[0]));
					/** 这时候实体已经保存了数据库，并且给主键Id赋了相应的值了，需要把Id传播到界面中去 **/
					updateIdToModel(listForInsertObj);
					
					CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
					CacheMrg.clearCache(CacheMrg.getType4OperationRule());
				} catch (Exception e) {
					logger.error("例外用户 保存出错：", e);
					h.markRollback();
					throw e;
				}
			}
		} catch (Exception e) {
			logger.error("特殊数据权限-例外用户 保存出错：", e);
			this.getView().showErrorNotification(
					ResManager.loadKDString("保存出错：", "OperationRuleExcUserEditPlugin_1", SYSTEM_TYPE) + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * 将已保存过的对象的ID写入到界面中去
	 * @param listSavedObj
	 */
	private void updateIdToModel(List<DynamicObject> listSavedObj) {
		// Writes the ids of newly inserted records into rows whose infoid is empty or "0". A row
		// is matched to the first saved object whose user id equals the row's user id. Example:
		// saved record 900 for user 42 sets infoid 900 on the row showing user 42.
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < entry.size(); i++) {
			DynamicObject row = entry.get(i);
			String rowId = row.getString("infoid");

			if ((!StringUtils.isNotEmpty(rowId)) || "0".equals(rowId)) {
				for (DynamicObject savedObj : listSavedObj) {
					String savedId = savedObj.getString("id");
					Long savedDirectorId = savedObj.getDynamicObject("user").getLong("id");
					Long rowExcUserId = row.getDynamicObject("name").getLong("id");
					if (savedDirectorId.equals(rowExcUserId)) {
						this.getModel().setValue("infoid", savedId, i);
						break;
					}
				}
			}
		}
		// The ids were written into the model, so the entry is refreshed to show them on the
		// client.
		this.getView().updateView("entryentity");
	}

	/**
	 * Group counterpart of updateIdToModel: matches saved objects to rows with an empty or "0"
	 * infoid_usrgrp by group id and writes the new record id into the row.
	 */
	private void updateIdToUserGroupModel(List<DynamicObject> listSavedObj) {
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity_usrgrp");
		for (int i = 0; i < entry.size(); i++) {
			DynamicObject row = entry.get(i);
			String rowId = row.getString("infoid_usrgrp");

			if (!StringUtils.isNotEmpty(rowId) || "0".equals(rowId)) {
				for (DynamicObject savedObj : listSavedObj) {
					String savedId = savedObj.getString("id");
					Long savedUserGroupId = savedObj.getLong("usergroup");
					Long rowExcUserGroupId = row.getDynamicObject("usergroup").getLong("id");
					if (savedUserGroupId.equals(rowExcUserGroupId)) {
						this.getModel().setValue("infoid_usrgrp", savedId, i);
						break;
					}
				}
			}
		}
		this.getView().updateView("entryentity_usrgrp");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String propName = e.getProperty().getName();
		// Only userref changes are handled. The first change's new value is the full selection, so
		// the whole entry is rebuilt from it.
		if (propName.equals("userref")) {
			DynamicObjectCollection doc = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
			this.fillList(doc);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();

		// 来自于用户组的返回值
		if ("btnnew_usrgrp".equals(actionId) && returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
			List<String> allNewIds = new ArrayList<String>();
			for (ListSelectedRow lsr : lsrc) {
				// Each primary key is cast to Long and passed on as a string, which the usergroup
				// column receives as the group id.
				Long pkStr = (Long) lsr.getPrimaryKeyValue();
				allNewIds.add(String.valueOf(pkStr));
			}
			fillList(allNewIds);
		}
	}

	// 来源于选择用户组返回值时的填值
	private void fillList(List<String> allNewIds) {
		/** 删除所有行 **/
		this.getModel().deleteEntryData("entryentity_usrgrp");

		// Clears the group entry, then creates one row per group in a single batch between
		// beginInit and endInit, and refreshes the client view afterwards.
		this.getModel().beginInit();
		// Only usergroup is filled, so infoid_usrgrp stays empty. On save, every stored group
		// record of the rule is deleted and each chosen group is inserted again.
		TableValueSetter vs = new TableValueSetter(new String[] { "usergroup" });
		for (String newUserId : allNewIds) {
			vs.addRow(new Object[] { newUserId });
		}

		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity_usrgrp", vs);
		this.getModel().endInit();

		this.getView().updateView("entryentity_usrgrp");
	}

	/**
	 * Rebuilds the user entry from the userref selection. Each element holds its selected user
	 * under FBasedataId, and rows get the user plus the looked-up position and department but no
	 * infoid. On save, stored user records are therefore deleted and the users inserted again.
	 */
	private void fillList(DynamicObjectCollection pNewData) {
		/** 删除所有行 **/
		this.getModel().deleteEntryData("entryentity");

		this.getModel().beginInit();
		TableValueSetter vs = new TableValueSetter(new String[] { "name", "position", "dept" });
		for (DynamicObject dObj : pNewData) {
			DynamicObject user = dObj.getDynamicObject("FBasedataId");
			Long newUserId = user.getLong("id");

			String[] arrPosition = queryPosition(newUserId);
			// queryPosition returns either two values or none; a user with no bos_user entry row
			// gets empty position and department.
			if (arrPosition.length == 2) {
				vs.addRow(new Object[] { newUserId, arrPosition[0], arrPosition[1] });
			} else {
				vs.addRow(new Object[] { newUserId, "", "" });
			}
		}

		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
		this.getModel().endInit();

		this.getView().updateView("entryentity");
	}

	/**
	 * Returns {position, department id} as strings from the first bos_user entry row of the user,
	 * with rows ordered by ispartjob ascending. Returns an empty array when the query finds no
	 * row.
	 */
	private String[] queryPosition(Long userId) {
		// 查询部门
		DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "bos_user",
				"id, entryentity.position posName, entryentity.dpt" + " deptid",
				new QFilter[] { new QFilter("id", "=", userId) }, "entryentity.ispartjob asc");
		if (doc != null && doc.size() > 0) {
			DynamicObject dObj = doc.get(0);
			String position = dObj.getString("posName");
			String deptid = dObj.getString("deptid");

			return new String[] { position, deptid };
		} else {
			return new String[] {};
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new form starts with both entries filled from the records stored for the rule object,
		// with users loaded before groups.
		loadExcUserInfo();
		loadExcUserGroupInfo();
	}

	/**
	 * 加载当前规则对应的例外用户信息
	 */
	private void loadExcUserInfo() {
		String opRuleObjId = (String) this.getView().getFormShowParameter()
				.getCustomParam("CustParam_OperationRuleObjId");
		// A null field list is passed, and afterwards only id and user.id are read from each
		// record.
		DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_exceptuser", null,
				new QFilter[] { new QFilter("operationruleobj", "=", opRuleObjId) }, null);

		this.getModel().beginInit();
		// Column order here must match the addRow order below: position, dept, infoid, name.
		TableValueSetter vs = new TableValueSetter(new String[] { "position", "dept", "infoid", "name" });
		for (DynamicObject dObj : doc) {
			Long userId = dObj.getLong("user.id");
			String[] posInfo = queryPosition(userId);

			if (posInfo != null && posInfo.length == 2) {
				// Rows carry the stored record id in infoid, so a later save matches them and
				// updates them instead of deleting them.
				vs.addRow(new Object[] { posInfo[0], posInfo[1], dObj.get("id"), userId });
			} else {
				vs.addRow(new Object[] { "", "", dObj.get("id"), userId });
			}
		}

		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
		this.getModel().endInit();

		this.getView().updateView("entryentity");
	}

	/**
	 * 加载当前规则对应的例外用户组信息
	 */
	private void loadExcUserGroupInfo() {
		String opRuleObjId = (String) this.getView().getFormShowParameter()
				.getCustomParam("CustParam_OperationRuleObjId");
		// Each stored group record becomes a row holding its record id and group id, so saving
		// matches it by infoid_usrgrp.
		DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_exceptusrgrp",
				"id,usergroup,operationruleobj", new QFilter[] { new QFilter("operationruleobj", "=", opRuleObjId) },
				null);

		this.getModel().beginInit();
		TableValueSetter vs = new TableValueSetter(new String[] { "infoid_usrgrp", "usergroup" });
		for (DynamicObject dObj : doc) {
			vs.addRow(new Object[] { dObj.get("id"), dObj.getLong("usergroup") });
		}

		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity_usrgrp", vs);
		this.getModel().endInit();

		this.getView().updateView("entryentity_usrgrp");
	}

}
