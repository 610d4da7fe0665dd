/*
 * Backs the user-group edit form by keeping the tree fields of a group and its neighbours in step.
 * When a new group opens, the level and parent come from the form's show parameters. After
 * binding, the parent picker hides the group's own subtree. Before a save, the stored parent id
 * goes into the page cache. After a successful save, the record is reloaded and its longnumber is
 * rebuilt from the parent's, then the change is carried to every descendant. The new parent is
 * marked non-leaf and the old parent, once childless, is marked leaf. This relies on
 * beforeDoOperation running before afterDoOperation on the same page, so the cached old parent is
 * there to read.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组编辑插件
 * 
 * @deprecated
 */
@Deprecated
public class UserGroupEditPlugin extends AbstractFormPlugin {

	public static final String FIELD_PARENT = "parent";

	public static final String FIELD_LONGNUMBER = "longnumber";
	public static final String ENTITY_USERGROUP = "bos_usergroup";

	public static final String FIELD_ISLEAF = "isleaf";

	/**
	 * Page-cache key shared by beforeDoOperation, which writes the old parent id as a string, and
	 * afterDoOperation, which reads it and then removes it.
	 */
	public static final String PGCACHE_OLD_PARENTID = "OldParentId";

	/**
	 * 当新建单据或者清空时，构造添加参数
	 * 
	 * @param e 事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Without a "level" parameter the form was not opened with tree context, so neither level
		// nor parent is pre-filled.
		Object objLevel = this.getView().getFormShowParameter().getCustomParam("level");
		if (objLevel == null) {
			return;
		}
		int level = (Integer) objLevel;
		// 设置层次
		this.getModel().setValue("level", level);
		// 设置上级
		Object objParentId = this.getView().getFormShowParameter().getCustomParam(FIELD_PARENT);
		long parentId = -1;
		// The parameter's boxed type follows the level: level 1 is read as an Integer and deeper
		// levels as a Long, and any other type throws ClassCastException.
		if (level == 1) {
			parentId = (Integer) objParentId;
		} else {
			parentId = (Long) objParentId;
		}
		// A parent id of 0 leaves the parent field empty, which the save path treats as a root
		// group.
		if (!(parentId == 0)) {
			this.getModel().setValue(FIELD_PARENT, parentId);
		}
	}

	/**
	 * 在数据绑定完成
	 * 
	 * @param e 事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		// 上级不能为自己的下级
		// 获得当前数据的编码
		String curLongNum = (String) this.getModel().getValue(FIELD_LONGNUMBER);
		if (StringUtils.isNotEmpty(curLongNum)) {
			ParentBasedataEdit parentEdit =
					(ParentBasedataEdit) this.getControl(FIELD_PARENT);
			// A prefix filter on the longnumber: with "01.02" as the current longnumber, "01.02"
			// itself and "01.02.05" are hidden, so a group cannot be moved under itself or one of
			// its descendants.
			parentEdit.setQFilter(new QFilter(FIELD_LONGNUMBER, "not like", curLongNum + "%"));
		}
		// 设置为数据未改变
		this.getModel().setDataChanged(false);
	}

	/**
	 * 在操作完成后
	 * 
	 * @param e 事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// 如果是保存操作
		if ("save".equals(e.getOperateKey())) {
			// 如果操作失败，直接返回
			if (!e.getOperationResult().isSuccess()) {
				return;
			}
			List<Object> ids = e.getOperationResult().getSuccessPkIds();
			if (ids == null || ids.isEmpty()) {
				return;
			}
			// Only the first saved primary key is handled, so the steps below assume a
			// single-record save.
			Long pkId = (Long) ids.get(0);
			// 修改本单据的longnumber为父节点的longnumber加 . 加原本的number
			DynamicObject dObj = BusinessDataServiceHelper.loadSingle(pkId, ENTITY_USERGROUP);
			// 获取父节点
			DynamicObject parentObj = dObj.getDynamicObject(FIELD_PARENT);
			String number = dObj.getString("number");
			if (parentObj != null) {
				Long parentId = (Long) parentObj.getPkValue();
				// A parent id of 0 returns early, which skips the longnumber rebuild and also
				// skips closing the view.
				if (parentId == null || parentId == 0) {
					return;
				}
				// 更新父节点不是叶子节点
				DynamicObject[] objects = BusinessDataServiceHelper.load(ENTITY_USERGROUP,
						FIELD_ISLEAF, new QFilter[] { new QFilter("id", "=", parentId) });
				// The load selects only isleaf, so just that one field of the new parent is
				// changed to 0 (non-leaf) and saved.
				if (objects != null && objects.length > 0) {
					if (objects[0] != null) {
						objects[0].set(FIELD_ISLEAF, 0);
						SaveServiceHelper.save(objects[0].getDynamicObjectType(), objects);
					}
				}
				// 拼接新的longnumber
				DynamicObject qParentObj = QueryServiceHelper.queryOne(ENTITY_USERGROUP,
						FIELD_LONGNUMBER, new QFilter[] {new QFilter("id", "=", parentId)});
				String parentLongNum = qParentObj.getString(FIELD_LONGNUMBER);
				// For example, parent longnumber "01" and number "0105" give "01.0105".
				String newLongNum = parentLongNum + "." + number;
				String oldLongNum = dObj.getString(FIELD_LONGNUMBER);
				// 保存当前节点
				dObj.set(FIELD_LONGNUMBER, newLongNum);
				BusinessDataServiceHelper.save(dObj.getDataEntityType(), new Object[] {dObj});
				// Descendants are rewritten only after this node is saved, using the old and new
				// prefixes it had just before.
				updateChildLongNumber(oldLongNum, newLongNum);
				// 更新原有父节点
				String oldParentId = this.getPageCache().get(PGCACHE_OLD_PARENTID);
				boolean ifExistParentId = QueryServiceHelper.exists(ENTITY_USERGROUP,
						new QFilter[] {new QFilter(FIELD_PARENT, "=", oldParentId)});

				// If any group still points at the old parent, that parent keeps its leaf flag.
				// This return also skips clearing the cache and closing the view.
				if (ifExistParentId) {
					return;
				}
				// 更新原有父节点的是否叶子节点字段为“是”
				DynamicObject oldParent =
						BusinessDataServiceHelper.loadSingle(ENTITY_USERGROUP, FIELD_ISLEAF,
								new QFilter[] {new QFilter("id", "=", oldParentId)});
				if (oldParent != null) {
					oldParent.set(FIELD_ISLEAF, "1");
					SaveServiceHelper.save(oldParent.getDataEntityType(),
							new Object[] {oldParent});
				}
				// 使用完才移除缓存
				this.getPageCache().remove(PGCACHE_OLD_PARENTID);
			} else {
				String oldLongNum = dObj.getString(FIELD_LONGNUMBER);
				// A root group's longnumber is just its own number.
				dObj.set(FIELD_LONGNUMBER, number);
				BusinessDataServiceHelper.save(dObj.getDataEntityType(), new Object[] {dObj});
				updateChildLongNumber(oldLongNum, number);
			}
			// The form closes only on save paths that did not return early.
			this.getView().close();
		}
	}

	/**
	 * 操作之前
	 * 
	 * @param evt 操作之前
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		Object source = evt.getSource();
		if (!(source instanceof Save)) {
			// 如果不是保存，直接返回
			return;
		}

		// 如果是保存，缓存原有的父节点id
		Long userId = (Long) this.getModel().getDataEntity().getPkValue();
		// A new, unsaved record has no stored parent to remember, so nothing is cached.
		if (userId == null || userId == 0) {
			return;
		}
		DynamicObject dObj = BusinessDataServiceHelper.loadSingle(ENTITY_USERGROUP, FIELD_PARENT,
				new QFilter[] {new QFilter("id", "=", userId)});
		if (dObj.getDynamicObject(FIELD_PARENT) == null) {
			return;
		}
		// The parent is read from the database rather than the form model, so the value cached is
		// the one before the user's edit.
		Long oldParentId = dObj.getDynamicObject(FIELD_PARENT).getLong("id");

		// 设置缓存老数据中的父节点
		this.getPageCache().put(PGCACHE_OLD_PARENTID, String.valueOf(oldParentId));
	}

	/**
	 * 更新下级节点的longnumber
	 */
	private void updateChildLongNumber(String oldLongNum, String newLongNum) {
		// Nothing is done when there was no old longnumber or it did not change.
		if (oldLongNum == null || oldLongNum.isEmpty() || oldLongNum.equals(newLongNum)) {
			return;
		}
		DynamicObject[] children = BusinessDataServiceHelper.load(ENTITY_USERGROUP, FIELD_LONGNUMBER,
				new QFilter[] {new QFilter(FIELD_LONGNUMBER, "like", oldLongNum + ".%")});
		if (children == null || children.length == 0) {
			return;
		}
		for (DynamicObject child : children) {
			String childLongNum = child.getString(FIELD_LONGNUMBER);
			// For example, old "01.02", new "03.02" and child "01.02.07": substring(5) gives
			// ".07", so the child becomes "03.02.07".
			child.set(FIELD_LONGNUMBER, newLongNum + childLongNum.substring(oldLongNum.length()));
		}
		// All matched descendants are saved in one batch, using the first child's entity type.
		SaveServiceHelper.save(children[0].getDynamicObjectType(), children);
	}
}
