/*
 * Static helpers that permission form plugins share for working with data models, grids, trees,
 * metadata and platform services. Model writes and reads go through setData, setDataIfChange and
 * loadBaseDataIdObj, and the grid helpers turn selected or all entry rows into id sets.
 * getOpInfoList reads an entity's operations, and getOperationInfoMap and getOperationTypeInfoMap
 * reshape that list into maps keyed by code or by type. Other helpers run SQL on the metadata
 * route, load business data, resolve extension apps, write operation logs, and read license and
 * blacklist settings. The only state kept is a static logger; no method relies on another being
 * called first.
 */
package kd.bos.permission.formplugin.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.license.api.ILicenseService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 公共工具方法
 * 
 *
 */
public class PermFormCommonUtil {

	/**
	 * Used only by getRuntimeFormName, which logs a lookup failure before falling back to the form
	 * number.
	 */
	private static Log logger = LogFactory.getLog(PermFormCommonUtil.class);
	/**
	 * Message for the IllegalArgumentException that each model helper below throws when it is
	 * given a null model.
	 */
	private static final String MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL = "IDataModel can not be null";

	/**
	 * 把内容更新到表头对象或者表体中
	 * 
	 * @param propName 属性名称
	 * @param rowIndex 更新到表体中的指定行，若小于0，则表示更新到表头对象中
	 * @param iDataModel IDataModel接口，用于更新属性值的接口
	 * @param value 要更新的值
	 * */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setData(String propName, int rowIndex, IDataModel iDataModel, Object value) {
		// Failing here gives the caller an argument error up front, before any setValue call is
		// made.
		if (iDataModel == null) {
			throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
		}

		// Any negative index, not just -1, writes to the header object; zero and above address a
		// row of the entry.
		if (rowIndex < 0) {
			iDataModel.setValue(propName, value);
		
		} else {
			iDataModel.setValue(propName, value, rowIndex);
		}
	}

	/**
	 * 将值设置到表头对象中或者表体中去。如果值不同，才进行设置
	 * 
	 * @param propName
	 *            属性名称
	 * @param rowIndex
	 *            设置的行索引，如果该值为-1，则表示更新到模型的表头对象中； 否则根据该值，更新到表体对象中
	 * @param iDataModel
	 * */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setDataIfChange(String propName, int rowIndex, IDataModel iDataModel, Object value) {
		if (iDataModel == null) {
			throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
		}

		// 获取原值
		Object oldValue = null;

		// Only -1 reads the header value; any other index is read from that entry row.
		if (rowIndex == -1) {
			oldValue = iDataModel.getValue(propName);
			
		} else {
			oldValue = iDataModel.getValue(propName, rowIndex);
		}

		// The identity test covers both-null and same-reference values, and equals covers distinct
		// but equal objects, so Long 5 against another Long 5 skips the write. A null old value
		// with a non-null new value goes on to the write, and so does Integer 5 against Long 5,
		// because the two are not equal.
		if (oldValue == value || (oldValue != null && oldValue.equals(value))) {
			return;

		} else {
			// Delegating keeps the header-or-row routing in one place.
			setData(propName, rowIndex, iDataModel, value);
		}
	}

	/**
	 * 根据给定的属性名称，加载对应的基础资料字段的ID值
	 * 
	 * @param propName
	 * @param rowIndex
	 * @return
	 * */
	@SuppressWarnings({ "unchecked" })
	public static String loadBaseDataId(final String propName, final int rowIndex, final IDataModel iDataModel) {
		if (iDataModel == null) {
			throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
		}

		// 获取属性值对应的基础资料的ID值
		Object id = loadBaseDataIdObj(propName, rowIndex, iDataModel);
		// A Long zero counts as unset and gives null, the same as a missing value: 0L gives null
		// and 1001L gives "1001". An Integer zero is caught too, because loadBaseDataIdObj has
		// already widened it to Long.
		return (id == null || id.equals(Long.valueOf(0))) ? null : id.toString();
	}

	/**
	 * 加载基础资料的ID值
	 * 
	 * @param propName
	 *            基础资料属性名称
	 * @param rowIndex
	 *            基础资料属性所在的行索引，如果该值小于0，则认为propName的值表头基础资料；
	 *            如果该值大于等于0，则表示精确获取到指定行的对于基础资料ID值
	 * @return
	 * */
	@SuppressWarnings("unchecked")
	public static <T> T loadBaseDataIdObj(final String propName, final int rowIndex, final IDataModel iDataModel) {
		if (iDataModel == null) {
			throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
		}

		// 基础资料ID值
		Object idObj = null;

		// 如果rowIndex < 0，表示直接获取表头对象的基础资料值
		if (rowIndex < 0) {
			// The key of a base data field is read under its property name plus "_id", so "org" is
			// read as "org_id".
			idObj = iDataModel.getValue(propName + "_id");
		} else {
			idObj = iDataModel.getValue(propName + "_id", rowIndex);
		}
		
		// Integer ids are widened to Long, so callers such as the zero check in loadBaseDataId
		// always compare Long values; every other type is returned unchanged behind an unchecked
		// cast.
		if (Integer.class.isInstance(idObj)) {
			return (T) Long.valueOf(Integer.class.cast(idObj));
		
		} else {
			return (T) idObj;
		}
	}

	/**
	 * 从实体中获取属性，type：int / long / String / boolean
	 * 
	 * @param entity
	 * @param propertyName
	 * @return
	 * */
	@SuppressWarnings("unchecked")
	public static <PROPERTY_TYPE> PROPERTY_TYPE getEntityProperty(final DynamicObject entity,
			final String propertyName) {
		// The first dot splits the path into a head property and the rest, which a recursive call
		// resolves on the sub-object. For example, "org.name" calls getDynamicObject("org") and
		// then get("name").
		int firstPointIndex = propertyName.trim().indexOf('.');
		
		if (firstPointIndex < 0) {
			// With no dot left this is the last segment; it is read directly and cast, unchecked,
			// to the type the caller expects.
			return (PROPERTY_TYPE) entity.get(propertyName);
		}
		
		String subPropertyName = propertyName.substring(0, firstPointIndex);
		DynamicObject subEntity = entity.getDynamicObject(subPropertyName);
		// Every intermediate object on the path must be non-null, because the recursive call reads
		// from it.
		return getEntityProperty(subEntity, propertyName.trim().substring(firstPointIndex + 1));
	}

	/**
	 * 根据实体类型和属性名称，获取该属性的显示名称
	 * 
	 * @param dynamicObjectType
	 * @param propertyName
	 * @return
	 */
	public static String getEntityPropertyDisplayName(DynamicObjectType dynamicObjectType, String propertyName) {
		DynamicObjectType currentType = dynamicObjectType;
		// Used as an ordered queue: each display name is appended at the tail and read back in
		// path order.
		BlockingDeque<String> displayNameStack = new LinkedBlockingDeque<String>();
		// Splits on runs of dots with any whitespace around them, so "entry . name" and
		// "entry..name" both give ["entry", "name"].
		String[] propertyNameArray = propertyName.split("\\s*[.]+\\s*");
		
		for (String subPropertyName : propertyNameArray) {
			// Each segment is looked up on the type reached so far, which starts as the given
			// type.
			final DynamicProperty subProperty = currentType.getProperty(subPropertyName);
			final LocaleString subPropertyLocaleDisplayName = subProperty.getDisplayName();
			// A property without a display name adds an empty segment, so the joined result still
			// has one part per path segment.
			final String subPropertyDisplayName = subPropertyLocaleDisplayName == null ? ""
					: subPropertyLocaleDisplayName.toString();

			displayNameStack.offerLast(subPropertyDisplayName);

			// Only an entry property moves the lookup into its row type; after any other property,
			// the next segment is looked up on the same type.
			if (EntryProp.class.isInstance(subProperty)) {
				EntryProp entryProp = EntryProp.class.cast(subProperty);
				EntryType entryType = (EntryType) entryProp.getItemType();
				currentType = entryType;
			}
		}

		// Joins the names with '.' between them and none at the end, so ["Entry", "Name"] gives
		// "Entry.Name".
		Iterator<String> displayNameIterator = displayNameStack.iterator();
		StringBuilder displayNameBuffer = new StringBuilder();

		while (displayNameIterator.hasNext()) {
			displayNameBuffer.append(displayNameIterator.next());

			if (displayNameIterator.hasNext()) {
				displayNameBuffer.append('.');
			}
		}

		return displayNameBuffer.toString();
	}

	/***
	 * 获取当前列表控件选中的行索引数组
	 * 
	 * @param iFormView
	 *            主页面的IFormView对象
	 * @param iDataModel
	 *            主页面IDataModel对象
	 * @param listKey
	 *            列表控件的属性名称
	 * @return
	 */
	public static int[] getSelectedRowIndexArray(IFormView iFormView, IDataModel iDataModel, String listKey) {
		// 加载列表控件
		Control listControl = iFormView.getControl(listKey);

		// 如果是非EntryGrid控件，则获取当前行即为选中的行
		if (!EntryGrid.class.isInstance(listControl)) {
			// A control that is not an EntryGrid has no multi-row selection, so the entry's
			// current row is returned as the only selected row.
			return new int[] { iDataModel.getEntryCurrentRowIndex(listKey) };
		}

		// 如果列表控件是EntryGrid，则获取其选中的行索引数组
		EntryGrid entryGrid = EntryGrid.class.cast(listControl);
		// The grid state holds the selection the client reported for this grid.
		AbstractGrid.GridState gridState = entryGrid.getEntryState();
		int[] selectedRowIndexArray = gridState.getSelectedRows();

		// 如果EntryGrid选择行索引数组为空，则默认为当前行选择
		if (selectedRowIndexArray == null || selectedRowIndexArray.length == 0) {
			// 如果为空，则默认行为当前行
			return new int[] { iDataModel.getEntryCurrentRowIndex(listKey) };
		}

		// A non-empty selection is returned exactly as the grid state holds it.
		return selectedRowIndexArray;
	}

	/**
	 * 获取当前列表控件选中行的ID集合
	 * 
	 * @param iFormView
	 *            主页面的IFormView对象
	 * @param iDataModel
	 *            主页面IDataModel对象
	 * @param listKey
	 *            列表控件的属性名称
	 * @param idPropertyName
	 *            ID属性名称
	 * @return 返回选中的ID集合
	 */
	public static Set<String> getSelectedIdSet(IFormView iFormView, IDataModel iDataModel, String listKey,
			String idPropertyName) {
		// 获取选中的行索引数组
		int[] selectedListIndexArray = getSelectedRowIndexArray(iFormView, iDataModel, listKey);

		// An empty selection returns an immutable empty set, so callers must not add to the
		// result.
		if (selectedListIndexArray == null || selectedListIndexArray.length == 0) {
			return Collections.emptySet();
		}

		// 加载选中行的id
		Set<String> idSet = new HashSet<String>(selectedListIndexArray.length);

		for (int selectedListIndex : selectedListIndexArray) {
			// Negative indexes, such as an entry with no current row, are skipped rather than
			// passed to getValue.
			if (selectedListIndex >= 0) {
				// The id property must hold a String, or this cast fails.
				String id = (String) iDataModel.getValue(idPropertyName, selectedListIndex);

				// Empty ids are dropped, and ids repeated across rows appear once in the set.
				if (!StringUtils.isEmpty(id)) {
					idSet.add(id);
				}
			}
		}

		return idSet;
	}

	/**
	 * 获取列表控件中，ID属性的所有值
	 * 
	 * @param iDataModel
	 *            主页面IDataModel对象
	 * @param listKey
	 *            列表控件的属性名称
	 * @param idPropertyName
	 *            ID属性名称
	 * @return 返回该属性为特定类型的集合
	 */
	public static Set<String> getAllListIdSet(IDataModel iDataModel, String listKey, String idPropertyName) {
		Set<String> idSet = new HashSet<String>();
		
		// Rows are counted through the model but read from the entry collection, so both must
		// describe the same rows.
		int listRowCount = iDataModel.getEntryRowCount(listKey);
		String id = null;
		DynamicObjectCollection entryEntity = iDataModel.getEntryEntity(listKey);

		for (int index = 0; index < listRowCount; index++) {
			// Three value shapes give an id: a String as it is, a base data object by its primary
			// key, and a Long as its decimal text.
			Object value = entryEntity.get(index).get(idPropertyName);

			if (value instanceof String) {
				id = (String) value;
			
			} else if (value instanceof DynamicObject) {
				id = ((DynamicObject) value).getPkValue().toString();
				
			} else if (value instanceof Long) {
				id = value.toString();
			}

			// Empty strings are not added, and the set removes duplicates across rows.
			if (!StringUtils.isEmpty(id)) {
				idSet.add(id);
			}
		}

		return idSet;
	}
	
	/**
	 * 获取分录中，指定属性的所有Long类型ID值
	 * 
	 * @param dataModel
	 *            主页面IDataModel对象
	 * @param entryKey
	 *            分录的属性名称
	 * @param propertyNum
	 *            ID属性名称
	 * @return 返回该属性为特定类型的集合
	 */
	public static Set<Long> getAllLongIdSet(IDataModel dataModel, String entryKey, String propertyNum) {
		int rowCount = dataModel.getEntryRowCount(entryKey);
		// An entry with no rows returns a new mutable empty set.
		if (rowCount <= 0) {
			return new HashSet<Long>(0);
		}
		Set<Long> idSet = new HashSet<Long>(rowCount);
		for (int index = 0; index < rowCount; index++) {
			Long id = null;
			Object value = dataModel.getValue(propertyNum, index);
			if (value instanceof DynamicObject) {
				// The primary key of the referenced object must be a Long for this cast to
				// succeed.
				id = (Long) ((DynamicObject) dataModel.getValue(propertyNum, index)).getPkValue();
			} else if (value instanceof Long) {
				id = (Long) value;
			}
			// Rows whose value is null or of another type give no id and are skipped.
			if (id != null) {
				idSet.add(id);
			}
		}
		return idSet;
	}
	
	/**
	 * 创建一个TreeNode
	 * 
	 * @param nodeId
	 * @param nodeText
	 * @param customParams
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static TreeNode createTreeNode(String nodeId, String nodeText, Object... customParams) {
		// The varargs are positional: [0] is the parent id, [1] is the isParent flag (true by
		// default) and [2] is the node data. For example, createTreeNode("n1", "Text", "root")
		// makes a parent node under "root" with null data.
		String parentId = customParams != null && customParams.length > 0 ? (String) customParams[0] : null;
		boolean isParent = customParams != null && customParams.length > 1 ? (Boolean) customParams[1] : true;
		Object data = customParams != null && customParams.length > 2 ? customParams[2] : null;
		return new TreeNode(parentId, nodeId, nodeText, isParent, data);
	}
	
	/**
	 * 获取树节点的选中id
	 * @param iFormView
	 * @param treeKey
	 * @return
	 */
	public static String getSelectedTreeNodeId(IFormView iFormView, String treeKey) {
		// The control under treeKey must be a TreeView; the result is the focused node id from the
		// tree state.
		TreeView fieldPermTreeView =  iFormView.getControl(treeKey);
		TreeView.TreeState fieldPermTreeViewState = fieldPermTreeView.getTreeState();
		return fieldPermTreeViewState.getFocusNodeId();
	}

	/**
	 * 从下拉框中获取DynamicObject对象
	 * 
	 * @param mulDynamicObject
	 * @return
	 */
	public static DynamicObject getDynamicObjectFromMul(DynamicObject mulDynamicObject) {
		// Rows of a multi-select base data field hold the referenced object under "FBasedataId".
		return mulDynamicObject.getDynamicObject("FBasedataId");
	}

	@SuppressWarnings("rawtypes")
	public static boolean isCollectionEmpty(Collection collection) {
		// A null collection counts as empty.
		return collection == null || collection.isEmpty();
	}
	
	@SuppressWarnings("rawtypes")
	public static boolean isMapEmpty(Map map) {
		// A null map counts as empty.
		return map == null || map.isEmpty();
	}
	
	/**
     * 获取操作的名称
     * 
     * @param bizObjectId
     *            第一个key，格式名称，这个在个人展示权限上会用到，其他情况都是默认值"bos_billtpl"
     * 
     * @return 第一个Map的key为操作Code，value为操作名称
     */
	public static Map<String, String> getOperationInfoMap(String bizObjectId) {
        // A null form number falls back to "bos_billtpl".
        if (bizObjectId == null) {
            bizObjectId = "bos_billtpl";
        }

        List<Map<String, String>> operationInfoList = getOpInfoList(bizObjectId);
        Map<String, String> operationInfoMap = new HashMap<String, String>(operationInfoList.size());

        for (Map<String, String> operationInfo : operationInfoList) {
            String operationCode = operationInfo.get("operation_code");
            String oneOperationName = operationInfo.get("operation_name");
            // If two operations share a code, the one later in the list replaces the earlier one.
            operationInfoMap.put(operationCode, oneOperationName);
        }

        return operationInfoMap;
    }
	
	/**
     * 获取操作分类成返回
     * 
     * @param bizObjectId
     *            第一个key，格式名称，这个在个人展示权限上会用到，其他情况都是默认值"bos_billtpl"
     * 
     * @return 第一个Map的key为操作Type，value为操作Name
     */
	public static Map<String, String> getOperationTypeInfoMap(String bizObjectId) {
        if (bizObjectId == null) {
            bizObjectId = "bos_billtpl";
        }

        List<Map<String, String>> operationInfoList = getOpInfoList(bizObjectId);
        Map<String, String> operationTypeInfoMap = new HashMap<String, String>(operationInfoList.size());

        for (Map<String, String> operationInfo : operationInfoList) {
            String operationType = operationInfo.get("operation_type");
            String oneOperationName = operationInfo.get("operation_name");
            // Keyed by type, so operations that share a type collapse into one entry, and the last
            // one in the list supplies the name.
            operationTypeInfoMap.put(operationType, oneOperationName);
        }

        return operationTypeInfoMap;
    }
	
	/**
	 * 获取所有实体信息，key为实体id，value为数组
	 * 数组，0为元素实体编码，1为实体名称
	 * @param langStr
	 * @return
	 */
	public static Map<String, String[]> getEntityInfoMap(String langStr) {
		final Map<String, String[]> entityIdNumMap = new HashMap<String, String[]>();
		// Joins entity designs with their localized name rows and keeps only the locale given as
		// the bound parameter.
		String sql = new StringBuilder()
				.append("SELECT                     ")
				.append("\tt.fid     id,           ")
				.append("\tt.fnumber number,       ")
				.append("\tl.fname   name          ")
				.append("FROM                       ")
				.append("\tt_meta_entitydesign t,  ")
				.append("\tt_meta_entitydesign_l l ")
				.append("WHERE                      ")
				.append("\tt.fid = l.fid           ")
				.append("AND l.flocaleid = ? ")
				.toString();
		Object[] params = new Object[]{langStr};
		// The handler fills the outer map, and that same map is returned; the value DB.query
		// returns is not used.
		DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Map<String, String[]>>() {
			@Override
			public Map<String, String[]> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					// Keyed by entity id; element 0 of the array is the number and element 1 is
					// the name.
					entityIdNumMap.put(rs.getString("id"), new String[]{rs.getString("number"), rs.getString("name")});
				}
				return entityIdNumMap;
			}
		});
		return entityIdNumMap;
	}
	
	public static <T> List<T> changeArrayToList(T[] arrStr) {
		List<T> resultList = null;
		// A null or empty array gives null, not an empty list, so callers must check for null.
		if (arrStr != null && arrStr.length > 0) {
			int arrStrLength = arrStr.length;
			resultList = new ArrayList<T>(arrStrLength);
			for (int i = 0; i < arrStrLength; i++) {
				resultList.add(arrStr[i]);
			}
		}
		return resultList;
	}

	/**
	 * 为保存后的新的treeNode更新到根树中
	 */
	public static void updateTreeNode(TreeNode tree, TreeNode updateTreeNode) {
		// The replacement is located by this node's parent id and own id.
		String parentId = updateTreeNode.getParentid();
		String id = updateTreeNode.getId();
		if (StringUtils.isEmpty(parentId)) {
			return;
		}
		// The parent is searched down to one level below PermTreeLevel.FIFTH, so nodes nested
		// deeper are not found. A node with a missing or empty parent id is a root and is left
		// unchanged.
		TreeNode parentNode = tree.getTreeNode(parentId, PermTreeLevel.FIFTH.getIntLevel() + 1);
		// Only the first child with a matching id is replaced, in place, so its position among
		// siblings is kept; if no child matches, the tree is left as it was.
		List<TreeNode> childList = parentNode.getChildren();
		for (int i = 0; i < childList.size(); i++) {
			TreeNode tn = childList.get(i);
			if (tn.getId().equals(id)) {
				childList.set(i, updateTreeNode);
				parentNode.setChildren(childList);
				break;
			}
		}
	}
	
	/**
	 * 关闭当前页面
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public static void closeClientForm(IFormView fv) {
		FormShowParameter param = fv.getFormShowParameter();
		//新页签打开时，从父页面查找子页签容器
		if (param.getOpenStyle().getShowType().equals(ShowType.NewTabPage)) {
			IFormView mainview = fv.getMainView();
			if (mainview != null) {
				//原本的parent在这里
				IFormView parentView = fv.getView(fv.getFormShowParameter().getParentPageId());
				if(param.getOpenStyle().getShowType() != ShowType.Modal){
					Control c = parentView == null?null :  parentView.getControl("_submaintab_");
					// If the parent holds a Tab under "_submaintab_", the open style targets that
					// tab and the parent becomes the main view.
					if (c instanceof Tab) {
						param.getOpenStyle().setTargetKey("_submaintab_");
						mainview = parentView;
					}else if (c == null) {
						IPageCache pageCache = mainview.getService(IPageCache.class);
						String _submaintab_count_ = pageCache.get("_submaintab_count_");
						// When the parent has no such control, the counter in the main view's page
						// cache goes down by one: absent becomes 3 and is stored as "2", and "5"
						// is stored as "4". A stored value that is not a number makes parseInt
						// throw.
						int count = _submaintab_count_ == null ? 3 : Integer.parseInt(_submaintab_count_);
						pageCache.put("_submaintab_count_", (Integer.toString(--count) + ""));
					}
				}
			}
		}
		
		Map<String, Object> arg = new HashMap<String, Object>();
        arg.put("pageId", fv.getPageId());
        // Queues a client action that closes the window with this page id.
        fv.getService(IClientViewProxy.class).addAction("closeWindow", arg);
        
        IFormView parentView = fv.getParentView();
        // The close callback runs only when a parent view exists and a callback was registered.
        // The parent's controller handles it, and sendFormAction is then called with the parent
        // view.
        if(parentView != null && fv.getFormShowParameter().getCloseCallBack() != null) {
            IFormController srv = parentView.getService(IFormController.class);
            srv.formClosedCallBack(fv);
            fv.sendFormAction(parentView);
        }
	}
	
	/** 取得所有的组织信息
	 * @param orgIds 组织id
	 * @return 数组0为number，1为name
	 */
	public static Map<Long, String[]> getOrgInfo(List<Long> orgIds) {
		// The fields to load are "id,number,name".
		String selFields = new StringBuilder("id")
				.append(',')
				.append("number")
				.append(',')
				.append("name").toString();
		DynamicObject[] arrDObj = 
				BusinessDataServiceHelper.load("bos_org", selFields, new QFilter[] {
						new QFilter("id", "in", orgIds) });
		Map<Long, String[]> result = new HashMap<Long, String[]>(arrDObj.length);
		for (DynamicObject dObj : arrDObj) {
			Long orgId = dObj.getLong("id");
			String orgNumber = dObj.getString("number");
			String orgName = dObj.getString("name");
			// Element 0 of the array is the org number and element 1 is its name.
			result.put(orgId, new String[]{orgNumber, orgName});
		}
		return result;
	}
	
	public static List<Map<String, String>> getOpInfoList(String entityNum) {
		// The form number is replaced by its entity type id, because the operations are read from
		// the entity metadata.
		entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        List<Map<String, Object>> operationList = EntityMetadataCache.getDataEntityOperate(entityNum);

        List<Map<String, String>> result = new ArrayList<Map<String, String>>(operationList.size());
        for (Map<String, Object> operationInfo : operationList) {
            // The raw name map is serialized to JSON and read back as a LocaleString, whose
            // toString then supplies the operation name.
            Map operationNameMap = (Map) operationInfo.get("name");
            LocaleString operationLocaleName =
                    SerializationUtils.fromJsonString(SerializationUtils.toJsonString(operationNameMap),
                            LocaleString.class);

            String operationName = operationLocaleName.toString();
            String operationKey = (String) operationInfo.get("key");
            String operationType = (String) operationInfo.get("type");

            boolean isEntityOperation = OperationTypeCache.isEntityOperation(operationType);
            // 只获取实体操作以及view、modify的操作
            if (isEntityOperation || "view".equalsIgnoreCase(operationType)
                    || "modify".equalsIgnoreCase(operationType)) {
                Map<String, String> oneOfResult = new HashMap<String, String>();
                // The map is added to the result before it is filled; the list holds the same
                // reference, so the puts below still show up in it.
                result.add(oneOfResult);
                oneOfResult.put("operation_code", operationKey);
                oneOfResult.put("operation_name", operationName);
                oneOfResult.put("operation_type", operationType);
            }
        }
        return result;
    }

	public static void setFilterGridAddBtnVisible(IFormView fv, String filterGridKey, boolean visible) {
		IClientViewProxy clientViewProxy = fv.getService(IClientViewProxy.class);
		// The flag sent to the client is the inverse of visible: true sends false to
		// setAddBtnStatus.
		clientViewProxy.invokeControlMethod(filterGridKey, "setAddBtnStatus", !visible);
	}
	
	public static boolean isAdminPartnerUser(Long userId) {
		DynamicObject[] bizPartner = BusinessDataServiceHelper
				.load("bos_bizpartneruser", "isadmin",
						new QFilter[] { new QFilter("user", "=", userId) });
		// Only the first partner-user record for the user is checked; no record, or isadmin false,
		// gives false.
		if (bizPartner != null && bizPartner.length > 0) {
			boolean isAdminPartner = bizPartner[0].getBoolean("isadmin");
			if (isAdminPartner) {
				return true;
			}
		}
		return false;
	}

	public static void refreshUserAppCache(List<Object> roleIds) {
		DynamicObject[] arrUserRole = BusinessDataServiceHelper.load("perm_userrole", "user",
				new QFilter[] { new QFilter("role", "in", roleIds) });
		// Finds the users who hold any of the given roles, through their user-role records.
		if (arrUserRole != null && arrUserRole.length > 0) {
			List<Long> userIds = new ArrayList<>();
			for (DynamicObject userRoleObj : arrUserRole) {
				DynamicObject user = userRoleObj.getDynamicObject("user");
				if (user != null) {
					userIds.add(user.getLong("id"));
				}
			}
			// The caches are cleared only if at least one user was found. The app cache is cleared
			// for those users and the menu cache for all users.
			if (userIds != null && userIds.size() > 0) {
				UserAppCache.removeCache(userIds);
				UserMenuCache.removeUserMenuAllCache();
			}
		}
	}

	public static void setDataChanged(IDataModel dataModel, boolean includeEntry, boolean changed) {
		// The model's changed flag and the removed-items flag of the data entity state are set to
		// the same value.
		dataModel.setDataChanged(changed);
		dataModel.getDataEntity(includeEntry).getDataEntityState().setRemovedItems(changed);
	}

	public static String getRuntimeFormName(String formNum) {
		String name = "";
		try {
			// Two lookups: the form gives its entity type id, and that id's form config supplies
			// the caption in the current locale.
			String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
			name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
		} catch(Exception e) {
			// Any failure is logged and the form number itself is used as the name.
			logger.error(e);
			name = formNum;
		}
		return name;
	}
	
	public static Map<String, List<String>> getAllExtAppIds(final List<String> originalAppIds) {
		final Map<String, List<String>> 
			oriAppWithExtAppIdResult = new HashMap<String, List<String>>();
		final StringBuilder allExtAppIdsSbSql = 
				new StringBuilder("SELECT fid, fmasterid FROM t_meta_bizapp ")
				.append("WHERE ((fid <> fmasterid) AND (fmasterid<>' '))");
		DB.query(DBRoute.meta, allExtAppIdsSbSql.toString(), null,
				new ResultSetHandler<Void>() {
					@Override
					public Void handle(ResultSet rs) throws SQLException {
						while (rs.next()) {
							String extAppId = rs.getString("fid");
							String orignalAppId = rs.getString("fmasterid");
							// 只收集原应用在列表中、扩展应用不在列表中的情况
							if (originalAppIds.contains(orignalAppId) && !originalAppIds.contains(extAppId) &&
									!orignalAppId.isEmpty()) {
								// Extensions are grouped under their master in the order the rows
								// are returned.
								oriAppWithExtAppIdResult.computeIfAbsent(
										orignalAppId, k->new ArrayList<>()).add(extAppId);
							}
						}
						return null;
					}
				});
		return oriAppWithExtAppIdResult;
	}
	
	/**
	 * 获取所有的扩展应用标识
	 */
	public static List<String> getAllExtAppId(final String originalAppId) {
		// Selects every app whose master is the given app, leaving out the app itself.
		StringBuilder sb = new StringBuilder("select fid from t_meta_bizapp where fmasterid = ? ")
				.append(" and fid <> ? ");
		final List<String> result = new ArrayList<>();
        Object[] params = new Object[] {originalAppId, originalAppId};
        DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getString("fid"));
                }
                return null;
            }
        });
        return result;
	}
	
	public static Map<String, String> getExtAppAndOrgnlAppRel() {
		Map<String, String> map = new HashMap<>();
		// Loads every app with no filter, through the cache helper, reading only id and masterid.
		Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache(
				"bos_devportal_bizapp", "id, masterid", null);
		for (DynamicObject dObj : appInfoMap.values()) {
			String id = dObj.getString("id");
			String masterid = dObj.getString("masterid");
			// An app with an empty master maps to itself, and any other maps to its master: X with
			// master A gives X→A, and A gives A→A.
			if (StringUtils.isEmpty(masterid)) {
				map.put(id, id);
				continue;
			} else {
				map.put(id, masterid);
			}
		}
		return map;
	}
	
	/**
	 * 添加操作日志，操作时间取当前时间
	 */
	public static void addLog(String opName, String opDescription, String bizObjID) {
		// A null time makes the four-argument overload use the current server time.
		addLog(opName, opDescription, bizObjID, null);
	}
	
	/**
	 * 添加操作日志
	 */
	public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
		AppLogInfo info = new AppLogInfo();
		// User, org, client type and login IP come from the current request context.
		info.setUserID(Long.valueOf(RequestContext.get().getUserId()));
		info.setOrgID(RequestContext.get().getOrgId());
		info.setClientType(RequestContext.get().getClient());
		info.setClientIP(RequestContext.get().getLoginIP());
		info.setBizObjID(bizObjID);

		// The app id is resolved from the form number recorded as the business object.
		info.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
		info.setOpName(opName);
		info.setOpDescription(opDescription);
		if (operationTime == null) {
			info.setOpTime(TimeServiceHelper.now());
		} else {
			info.setOpTime(operationTime);
		}
		LogServiceHelper.addLog(info);
	}
	
	/**
	 * 判断当前许可是不是单组织
	 * @return
	 */
	public static boolean isSingleOrg() {
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		int modelType = licenseService.getModeType();
		// True only when the license mode type equals 1.
		boolean isSingleOrg = (modelType == 1);
		return isSingleOrg;
	}
	
	/**
	 * 是否是单组织
	 * @param curCtrlType
	 * @return
	 */
	public static boolean isSingleOrg(String curCtrlType) {
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		int modelType = licenseService.getModeType();
		// True only when the control type is "DIM_ORG" or "bos_org" and the license mode type
		// equals 1.
		boolean isSingleOrg = ("DIM_ORG".equals(curCtrlType) ||
				"bos_org".equals(curCtrlType)) && 
				modelType == 1;
		return isSingleOrg;
	}
	
	public static List<String> getCloudIdsFromStdBlackList() {
		ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
		// Reads the cloud id blacklist from the product setting service.
		return service.getCloudIdBlackList();
	}
	
	public static List<String> getAppIdsFromStdBlackList() {
		ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
		// Reads the app id blacklist from the same service.
		return service.getAppIdBlackList();
	}
	
	public static List<String> getFormNumsFromStdBlackList() {
		ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
		// Reads the form number blacklist from the same service.
		return service.getFormBlackList();
	}
	
	public static List<String> getFormNumsByAppFromStdBlackList(String appId) {
		ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
		// Reads the blacklisted form numbers for one app.
		return service.getFormBlackListByAppId(appId);
	}
	
	public static List<String> getFieldKeysFromStdBlackList(String formNum) {
		ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
		// Reads the field keys the service lists as not visitable for the form.
		return service.getFormDisVisitField(formNum);
	}

	/**
	 * 从运行模式黑名单中获取应用下的实体编码
	 * @param appId
	 * @return
	 */
	public static List<String> getEntNumByAppFromRunModeBlackList(String appId) {
		List<String> resultList = new ArrayList<>();
		String appNumber = AppMetadataCache.getAppNumberById(appId);
		// The run-mode blacklist is looked up by app number, so the app id is first turned into
		// its number.
		String entNumBlackListStr = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
		if (StringUtils.isEmpty(entNumBlackListStr)) {
			return resultList;
		}
		// The blacklist is comma-separated; each entry keeps the text between its first and last
		// single quote, so " 'bos_user' " gives bos_user.
		String[] arrEntNums = entNumBlackListStr.split(",");
		if (arrEntNums == null || arrEntNums.length == 0) {
			return resultList;
		}
		for (String entNum : arrEntNums) {
			String entNumTrim = entNum.trim();
			if (!StringUtils.isEmpty(entNumTrim)) {
				int firstIndex = entNumTrim.indexOf('\'');
				int lastIndex = entNumTrim.lastIndexOf('\'');
				// Two distinct quote positions are needed, so an entry without a pair of quotes is
				// dropped, while "''" adds an empty string.
				if (firstIndex != -1 && lastIndex != -1 && firstIndex != lastIndex) {
					resultList.add(entNumTrim.substring(firstIndex + 1, lastIndex));
				}
			}
		}
		return resultList;
	}
}
