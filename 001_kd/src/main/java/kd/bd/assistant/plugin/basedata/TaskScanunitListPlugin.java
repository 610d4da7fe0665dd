/*
 * Shows records of the bos_sscunitlist entity in the left list "billlistap" and, in the grid
 * "entryentity", the users linked to whichever record is selected. Each time a record becomes
 * current (after binding, on a row click, or after a New, Delete or Modify operation), its primary
 * key is cached under "sscUnitId". Its entry rows are then read through getUserList, resolved to
 * named users sorted by name, and written into the grid by setListPerson. Clicking "imageap" asks
 * for confirmation, and deleteRightUser then removes the current grid row's entry from the stored
 * record, saves it and refills the grid. The cached "sscUnitId" must be set before that delete
 * path runs.
 */
package kd.bd.assistant.plugin.basedata;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Listeners are registered in initialize. Only click acts on a control key, and it reacts to
 * "imageap" alone; itemClick, entryRowClick and entryRowDoubleClick add nothing beyond the base
 * behaviour.
 */
public class TaskScanunitListPlugin extends AbstractListPlugin
		implements ClickListener, ItemClickListener, RowClickEventListener {
	
	@Override
	public void initialize() {
		super.initialize();
		BillList list = this.getControl("billlistap");
		// Newest-modified first, so selectRows(0) in afterBindData and afterDoOperation picks the
		// most recently modified record.
		list.setOrderBy("modifytime desc");
		this.addItemClickListeners("toolbarap");
		// "labelapdel" is registered, but click has no branch for its key, so clicking it only
		// runs super.click.
		this.addClickListeners("labelapdel");
		this.addClickListeners("imageap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		if ("imageap".equalsIgnoreCase(key)) {
			// The callback id "imageap" is what confirmCallBack matches, so the two strings must
			// stay equal.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("imageap", this);
			this.getView()
					.showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "TaskSscunitListPlugin_0",
							"bos-bd-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, confirmCallBacks);

		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Deletion runs only for this callback id with a Yes result; any other result leaves the
		// data untouched.
		if ("imageap".equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			deleteRightUser();

		}

	}

	/**
	 * 删除人员关联
	 */
	private void deleteRightUser() {
		IDataModel model = this.getModel();

		// Set by init, listRowClick or initRightPage; with nothing cached, Long.parseLong(null)
		// throws NumberFormatException.
		String sscUnitIdStr = this.getPageCache().get("sscUnitId");
		Long sscUnitId = Long.parseLong(sscUnitIdStr);
		int entryIndex = model.getEntryCurrentRowIndex("entryentity");
		// "entryid" is the hidden grid column that setListPerson fills with the stored entry's id,
		// so this is the id of the row to delete.
		Long selectedEntryId = Long.valueOf(model.getValue("entryid", entryIndex) + "");

		model.getValue("entryentity", entryIndex);
		// The delete is saved before getUserList runs, so the reload no longer contains the
		// removed user.
		deleteUserEntry(sscUnitId, selectedEntryId);

		List<Map<String, Object>> userList = getUserList(sscUnitId);
		List<Long> userIds = new ArrayList<>(userList.size());// 人id
		List<Long> entryIds = new ArrayList<>(userList.size());// 行id
		for (int i = 0; i < userList.size(); i++) {
			long userId = (long) userList.get(i).get("userId");
			long entryId = (long) userList.get(i).get("entryId");
			userIds.add(userId);
			entryIds.add(entryId);

		}

		// Once the last linked user is gone, the grid is emptied instead of refilled.
		if (userList.size() > 0) {
			setListPerson(userIds, entryIds, userList);
			this.getView().updateView("entryentity");
		} else {
			// 如果联系的集合为0删除数据
			this.getModel().deleteEntryData("entryentity");
		}
	}

	/**
	 * Loads the record with only its ids and seq values, drops the entry whose id matches,
	 * renumbers seq from 1 and saves the whole record. Example: entries with seq 1, 2, 3 and the
	 * second removed leave two entries with seq 1, 2.
	 */
	private void deleteUserEntry(Long sscUnitId, Long entryid) {
		QFilter sscUnitIdQfilter = new QFilter("id", "=", sscUnitId);
		DynamicObject[] sscUnitColl = BusinessDataServiceHelper.load("bos_sscunitlist",
				"id,seq," + "entryentity.id,entryentity.seq", sscUnitIdQfilter.toArray());

		for (DynamicObject dynamicObject : sscUnitColl) {
			DynamicObjectCollection col = (DynamicObjectCollection) dynamicObject.get("entryentity");
			for (int i = 0; i < col.size(); i++) {
				long id = (long) col.get(i).get("id");
				if (id == entryid.longValue()) {
					col.remove(i);
				}

			}
			for (int i = 0; i < col.size(); i++) {
				DynamicObject dyn = col.get(i);
				dyn.set("seq", i + 1);
			}
		}
		// If no record matches sscUnitId, an empty array is passed to save.
		SaveServiceHelper.save(sscUnitColl);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList list = this.getControl("billlistap");
		// Up to 1000 records per page, so the first-row selection works over a large page.
		list.setPageRow(1000);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		BillList entryentity = this.getControl("billlistap");
		// Checks the whole entity without a filter, not the rows the list currently shows.
		boolean isExistData = isExistData();
		if (!isExistData) {
			// With no records, only the empty-state panel is shown; the other two panels are not
			// touched.
			this.getView().setVisible(Boolean.TRUE, "nodata_flexpanel");
			return;
		}
		this.getView().setVisible(Boolean.TRUE, "usercard_flexpanel");
		this.getView().setVisible(Boolean.TRUE, "sscunitgroup_flexpanel");
		this.getView().setVisible(Boolean.FALSE, "nodata_flexpanel");
		// The old selection is cleared before the first row is selected, so the highlighted row
		// matches the record init loads.
		entryentity.clearSelection();
		entryentity.selectRows(0);
		init();
	}

	private boolean isExistData() {

		// An empty filter array selects every record; one row is enough for true.
		DynamicObjectCollection scanPointColl = QueryServiceHelper.query("bos_sscunitlist", "id", new QFilter[] {});
		if (scanPointColl == null || scanPointColl.size() == 0) {
			return false;
		}
		return true;
	}

	private void init() {
		// Works from all rows of the current list page, not from the selection.
		ListSelectedRowCollection currentListAllRowCollection = ((IListView) this.getView()).getCurrentListAllRowCollection();
		if (currentListAllRowCollection == null || currentListAllRowCollection.size()<=0
				|| "".equals(Arrays.toString(currentListAllRowCollection.getPrimaryKeyValues()))) {
			return;
		}
		
		// Takes the first row's key, which is the newest-modified record given the sort set in
		// initialize. Example: key 1001 is cached as "1001" and parsed back to 1001.
		Object[] primaryKeyValues = currentListAllRowCollection.getPrimaryKeyValues();
		String idFirst =primaryKeyValues[0]+ "";
		this.getPageCache().put("sscUnitId", idFirst);
		Long id = Long.parseLong(idFirst);
		
		List<Map<String, Object>> userList = getUserList(id);
		List<Long> userIds = new ArrayList<>(userList.size());// 人id
		List<Long> entryIds = new ArrayList<>(userList.size());// 行id
		for (int i = 0; i < userList.size(); i++) {
			long userId = (long) userList.get(i).get("userId");
			long entryId = (long) userList.get(i).get("entryId");
			userIds.add(userId);
			entryIds.add(entryId);

		}
		if (userList.size() > 0) {
			setListPerson(userIds, entryIds, userList);
			this.getView().updateView("entryentity");
		} else {
			// 如果联系的集合为0删除数据
			this.getModel().deleteEntryData("entryentity");
		}

	}

	/**
	 * 填充右侧用户
	 * 
	 * @param userIds
	 * @param entryIds
	 */
	private void setListPerson(List<Long> userIds, List<Long> entryIds, List<Map<String, Object>> userList) {
		// 删除分录中原来的行
		this.getModel().deleteEntryData("entryentity");

		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter tvs = new TableValueSetter();
		tvs.addField("userfield", new Object[0]);
		tvs.addField("dptname", new Object[0]);
		tvs.addField("entryid", new Object[0]);
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_user");
		// Users come back as a map keyed by id, so a user linked in two entries yields one row,
		// and rows follow the map's iteration order.
		Map<Object, DynamicObject> mapObjects = BusinessDataReader.loadFromCache(userIds.toArray(), type, false);
		for (Map.Entry<Object, DynamicObject> entry : mapObjects.entrySet()) {
			Long userId = (Long) entry.getValue().get("id");
			// The dptname column receives a department id as a Long, 0 when getDptNameByUserId
			// finds none.
			Long userDpt = getDptNameByUserId(userId);
			// The first entry in userList for this user supplies the entry id that deleteRightUser
			// later removes.
			Long entryId = getRightEntryIdByUserId(userId, userList);
			tvs.addRow(new Object[] { userId, userDpt, entryId });
		}
		model.batchCreateNewEntryRow("entryentity", tvs);
		model.endInit();
		this.getView().updateView("entryentity");

	}

	/**
	 * Linear scan of userList; returns null when the user is absent.
	 */
	private Long getRightEntryIdByUserId(Long userId, List<Map<String, Object>> userList) {
		for (Map<String, Object> map : userList) {
			Long userId1 = (Long) map.get("userId");
			if (userId1.equals(userId)) {
				return (Long) map.get("entryId");

			}
		}
		return null;

	}

	/**
	 * The query returns one row per entry of the record, with the entry id and the user id stored
	 * in the entry's "displayname" field. Each user is looked up in bos_user one query at a time;
	 * users not found there are dropped; the rest are sorted by name.
	 */
	private List<Map<String, Object>> getUserList(Long id) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		QFilter filter = new QFilter("id", "=", id);
		String selectFields = "id,entryentity.id entryid,entryentity.displayname displayname";
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_sscunitlist", selectFields, filter.toArray());
		if (coll.size() > 0) {
			Map<String, Object> map = null;
			for (DynamicObject dynamicObject : coll) {
				map = new HashMap<String, Object>();
				Long userId = (Long) dynamicObject.get("displayname");
				Long entryId = (Long) dynamicObject.get("entryid");
				DynamicObject bosUserById = getBosUserById(userId);
				if (bosUserById != null) {
					// Concatenation turns a null name into the text "null", so names in these maps
					// are never null.
					String name = bosUserById.get("name") + "";
					map.put("userId", userId);
					map.put("name", name);
					map.put("entryId", entryId);
					list.add(map);
				}
			}

		}
		sortUserIdByName(list);
		return list;
	}

	/**
	 * Returns the first matching bos_user with only "name" loaded, or null when none matches.
	 */
	private DynamicObject getBosUserById(Long bosUserId) {
		DynamicObject bosUserInfo = null;
		QFilter userIdFilter = new QFilter("id", "=", bosUserId);
		DynamicObject[] bosUserInfos = BusinessDataServiceHelper.load("bos_user", "name",
				new QFilter[] { userIdFilter });
		if (bosUserInfos.length < 1) {
			return bosUserInfo;
		}
		bosUserInfo = bosUserInfos[0];
		return bosUserInfo;
	}

	/**
	 * Sorts in place by Chinese-locale collation of "name"; a new Collator is obtained for each
	 * comparison.
	 */
	private void sortUserIdByName(List<Map<String, Object>> maps) {
		Collections.sort(maps, new Comparator<Map<String, Object>>() {

			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				String name1 = (String) o1.get("name");
				String name2 = (String) o2.get("name");
				if (name1 == null && name2 == null) {
					return 0;
				}
				Collator instance = Collator.getInstance(Locale.CHINA);
				return instance.compare(name1, name2);
			}

		});

	}

	/**
	 * Reads only the first row of the user's flattened entry query. It returns that row's
	 * department when ispartjob is false, and 0 when the row is a part-time job or no rows come
	 * back. Example: first row dpt 55 with ispartjob false gives 55; with true it gives 0.
	 */
	private Long getDptNameByUserId(Long userId) {
		Long userDpt = (long) 0;
		QFilter idFilter = new QFilter("id", "=", userId);
		String selectField = "id,entryentity.dpt,entryentity.ispartjob ";
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_user", selectField, idFilter.toArray());
		if (coll.size() > 0) {
			boolean ispartjob = (boolean) coll.get(0).get("entryentity.ispartjob");
			if (!ispartjob) {
				userDpt = (Long) coll.get(0).get("entryentity.dpt");
			}
		}
		return userDpt;

	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
	}
	
	/**
	 * Uses the first selected row only. setListPerson refreshes the grid itself, so no extra
	 * updateView is needed here.
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		ListSelectedRowCollection listCol = evt.getListSelectedRowCollection();
		if(listCol.size()>0) {
			ListSelectedRow listRow = listCol.get(0);
			this.getPageCache().put("sscUnitId", listRow.getPrimaryKeyValue() + "");
			List<Map<String, Object>> userList = getUserList(Long.valueOf(listRow.getPrimaryKeyValue() + ""));
			List<Long> userIds = new ArrayList<>(userList.size());// 人id
			List<Long> entryIds = new ArrayList<>(userList.size());// 行id
			for (int i = 0; i < userList.size(); i++) {
				long userId = (long) userList.get(i).get("userId");
				long entryId = (long) userList.get(i).get("entryId");
				userIds.add(userId);
				entryIds.add(entryId);
			}
			if (userList.size() > 0) {
				setListPerson(userIds, entryIds, userList);
			} else {
				this.getModel().deleteEntryData("entryentity");
			}
		}
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
	}
	
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Map<String, List<Object>>>> map = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customlist = map.get("customfilter");
		// A new search empties the grid; it fills again when a row is clicked or an operation
		// reselects one.
		this.getModel().deleteEntryData("entryentity");
	}
	
	/**
	 * Picks the action by the operation's class name. New and a successful Delete reselect the
	 * first row and reload through init. Modify keeps the current selection and reloads through
	 * initRightPage.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	    if (afterDoOperationEventArgs.getSource().getClass().getName().equals("kd.bos.entity.operate.New")) {
	      BillList entryentity = getControl("billlistap");
			entryentity.selectRows(0);
			init();
	    } else if (afterDoOperationEventArgs.getSource().getClass().getName().equals("kd.bos.entity.operate.Delete")
	      && afterDoOperationEventArgs.getOperationResult() != null) {
	      OperationResult result = afterDoOperationEventArgs.getOperationResult();
	      if (result.isSuccess() && 
	        result.isSuccess()) {
	    	  BillList entryentity = this.getControl("billlistap");
	        	entryentity.selectRows(0);
				this.init();
	      } 
	    } else if (afterDoOperationEventArgs.getSource().getClass().getName().equals("kd.bos.form.operate.Modify")) {
          // 刷新界面右侧
          this.initRightPage();
        }
	}

	/**
	 * Reloads the grid for the first selected list row; get(0) requires at least one selected row.
	 */
	private void initRightPage() {
      // 获取选中数据
      BillList billList =  this.getControl("billlistap");
      ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
      Long primaryKey = (Long) listSelectedRows.get(0).getPrimaryKeyValue();
      this.getPageCache().put("sscUnitId", primaryKey + "");
      // 实体分录中的数据
      List<Map<String, Object>> userList = getUserList(primaryKey);
      List<Long> userIds = new ArrayList<>(userList.size());// 人id
      List<Long> entryIds = new ArrayList<>(userList.size());// 行id
      for (int i = 0; i < userList.size(); i++) {
        long userId = (long) userList.get(i).get("userId");
        long entryId = (long) userList.get(i).get("entryId");
        userIds.add(userId);
        entryIds.add(entryId);
      }
      if (userList.size() > 0) {
        setListPerson(userIds, entryIds, userList);
      } else {
        this.getModel().deleteEntryData("entryentity");
      }
	}
}
