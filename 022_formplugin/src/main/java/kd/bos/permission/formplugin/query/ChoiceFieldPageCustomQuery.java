/*
 * Builds the list of fields a user can pick for an entity, each field as a map with field_id,
 * field_name and, in base-data mode, field_entityNum. executeQuery resolves a form number to its
 * entity type and hands it to parseProperty, which walks the properties and recurses into entry
 * and join properties. During the walk, propertyStack holds the path of properties being visited,
 * and the fields isMainEntity, joinEntityName and joinEntityNum describe the join being walked.
 * Flags in the shared formViewCustomParam map tell nested calls whether they are inside a query
 * entity, an entry or a join, and these flags decide how field ids are prefixed. A top-level call
 * can then add fields from runtime metadata, drop blacklisted and key fields, and apply a filter
 * expression through an in-memory dataset.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.util.StringUtils;

/**
 * 
 * <pre>
 * 选择字段辅助功能
 * 该类用于查询报表运维平台 选择字段的时候，根据entityType获取不同的查询报表字段，嵌套字段查询
 * </pre>
 */
public class ChoiceFieldPageCustomQuery {

	private static Log logger = LogFactory.getLog(ChoiceFieldPageCustomQuery.class);

	/**
	 * The deque is used as a stack: the last element is the property being examined, and the
	 * elements before it are the entry or join properties enclosing it.
	 */
	public ChoiceFieldPageCustomQuery() {
		propertyStack = new LinkedBlockingDeque<>();
	}

	/**
	 * entityNum is a form number. Its form config supplies the entity type id, and that type is
	 * parsed with no check list, no custom parameters and no filter, so every field that survives
	 * the built-in rules is returned.
	 */
	public List<Map<String, String>> executeQuery(String entityNum) {

		MainEntityType mainEntityType = null;

		FormConfig formconfig = FormMetadataCache.getFormConfig(entityNum);
		entityNum = formconfig.getEntityTypeId();

		mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);

		return this.parseProperty(mainEntityType);
	}

	/** 当前是否处于主实体中（遍历关联实体时为false） */
	boolean isMainEntity = true;
	/** 记录关联字段名称 */
	private String joinEntityName = "";
	/** 记录关联字段编码 */
	private String joinEntityNum = "";

	/**
	 * Looks up the form metadata id of the entity by its number. parseProperty uses this id to
	 * read the runtime entity metadata.
	 */
	private String getIdByNumber(String number, MetaCategory category) {
		MetadataReader reader = new MetadataReader();
		return reader.loadIdByNumber(number, category);
	}

	/**
	 * 
	 * @param sCheckID       全限定名称||显示名称
	 */
	public List<Map<String, String>> parseProperty(IDataEntityType dataEntityType, List<String> sCheckID,
			Map<String, Object> formViewCustomParam, String filter) {

		// sCheckID, when non-empty, keeps only fields whose "key||name" string it contains. filter
		// is a dataset filter expression, and null or "1=1" means no filtering. In single-org
		// mode, only org properties whose org function is "01" are listed.
		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg();

		// A map is always present from here on, so nested calls can share and change the flags. A
		// map passed in by the caller is changed in place.
		if (null == formViewCustomParam) {
			formViewCustomParam = new HashMap<String, Object>(16);
		}

		if (dataEntityType == null) {
			return Collections.emptyList();
		}

		// This flag is never removed in this method. It therefore stays set for every nested call,
		// and those calls skip the runtime-metadata supplement below.
		if (dataEntityType instanceof QueryEntityType) {
			// 报表区分此字段是查询报表类型
			formViewCustomParam.put(ChoiceFieldPageCustomQuery.QUERY_ENTITYTYPE_FLAG, "true");
		}

		DataEntityPropertyCollection propertyCollection = dataEntityType.getProperties();
		if (propertyCollection == null || propertyCollection.isEmpty()) {
			return Collections.emptyList();
		}

		List<Map<String, String>> result = new ArrayList<Map<String, String>>(propertyCollection.size());
		// 记录已经收集的FieldKey 避免重复添加实体属性
		List<String> propertyfielddKeys = new ArrayList<String>(20);
		String entityNum = dataEntityType.getName();

		Iterator<IDataEntityProperty> iter = propertyCollection.iterator();

		while (iter.hasNext()) {

			IDataEntityProperty property = iter.next();
			// The property is pushed before any check so that getPropertyName sees it as the
			// current path end. Every exit from the loop body pops it again, which keeps the stack
			// balanced across recursion.
			propertyStack.offerLast(property);

			if (shouldSkip(property, formViewCustomParam)) {
				propertyStack.pollLast();
				continue;
			}
			// 记录已经收集的FieldKey 避免重复添加实体属性
			propertyfielddKeys.add(property.getName());

			if (isSingleOrg && property instanceof OrgProp) {
				String orgFunc = ((OrgProp) property).getOrgFunc();
				if (!"01".equalsIgnoreCase(orgFunc)) {
					propertyStack.pollLast();
					continue;
				}
			}

			if (property instanceof EntryProp) {

				EntryProp entryProp = (EntryProp) property;
				EntryType entryType = (EntryType) entryProp.getItemType();
				// put returns the earlier value, and the flag is removed only if this call set it.
				// An enclosing entry's flag therefore survives nested entries.
				Object prevEntryFlag = formViewCustomParam.put(ChoiceFieldPageCustomQuery.ENTITYPROP_FLAG, "true");
				List<Map<String, String>> subResult = this.parseProperty(entryType, sCheckID, formViewCustomParam, null);
				result.addAll(subResult);
				if (prevEntryFlag == null) {
					formViewCustomParam.remove(ChoiceFieldPageCustomQuery.ENTITYPROP_FLAG, "true");
				}

			} else if (property instanceof JoinProperty) {

				JoinProperty joinProp = (JoinProperty) property;
				IDataEntityType joinEntityType = joinProp.getComplexType();
				// These instance fields are read by the nested call when it builds prefixed keys
				// and join display names, and they are reset once the call returns.
				joinEntityNum = joinEntityType.getName();
				joinEntityName = joinEntityType.getDisplayName().toString();

				formViewCustomParam.put(ChoiceFieldPageCustomQuery.JOINPROP_FLAG, "true");
				isMainEntity = false;
				List<Map<String, String>> subResult = this.parseProperty(joinEntityType, sCheckID, formViewCustomParam,
						null);
				result.addAll(subResult);

				joinEntityName = "";
				joinEntityNum = "";
				isMainEntity = true;
				formViewCustomParam.remove(ChoiceFieldPageCustomQuery.JOINPROP_FLAG, "true");

			} else {

				Map<String, String> properties = new HashMap<String, String>(2);
				boolean isJoinProp = formViewCustomParam.get(ChoiceFieldPageCustomQuery.JOINPROP_FLAG) != null;
				// key is the simple name of the current property, the last segment of the stack
				// path. name joins the display names of the whole path with '.', for example
				// "Details.Quantity" for the stack [entryentity, qty].
				String key = getPropertyName(false, true, isJoinProp);
				String name = getPropertyName(true, true, isJoinProp);

				if (StringUtils.isEmpty(name)) {
					propertyStack.pollLast();
					continue;
				}

				// For example, with sCheckID ["qty||Details.Quantity"], only the field whose key
				// and display path match exactly is kept.
				if (sCheckID != null && !sCheckID.isEmpty() && !sCheckID.contains(key + "||" + name)) {
					propertyStack.pollLast();
					continue;
				}

				// entityNum here is the name of the type being parsed, such as the entry or the
				// joined entity. Inside a join within a query entity's entry, joinEntityNum "mat",
				// entry "entryentity" and field "qty" give "mat.entryentity.qty". Elsewhere in a
				// join the result is "entryentity.qty". In the main entity, only query-entity
				// entry fields get a prefix.
				if (!isMainEntity) {

					if (formViewCustomParam.get(ChoiceFieldPageCustomQuery.QUERY_ENTITYTYPE_FLAG) != null
							&& formViewCustomParam.get(ChoiceFieldPageCustomQuery.ENTITYPROP_FLAG) != null) {
						key = joinEntityNum + '.' + entityNum + "." + key;
					} else {
						key = entityNum + "." + key;
					}

				} else {
					if (formViewCustomParam.get(ChoiceFieldPageCustomQuery.QUERY_ENTITYTYPE_FLAG) != null
							&& formViewCustomParam.get(ChoiceFieldPageCustomQuery.ENTITYPROP_FLAG) != null) {
						key = entityNum + "." + key;
					}
				}

				properties.put("field_id", key);
				properties.put("field_name", name);

				// In this mode shouldSkip has already dropped properties that are neither
				// BasedataProp nor EntryProp. Entry properties take the branch above, and only
				// here is the cast made.
				if (ifShowBaseDataProp(formViewCustomParam)) {
					properties.put("field_entityNum", ((BasedataProp) property).getBaseEntityId());
				}

				result.add(properties);
			}

			propertyStack.pollLast();

		}

		if (result.isEmpty()) {
			return result;
		}

		// Holds the prefixed ids already emitted, so metadata items with the same key are not
		// added twice.
		List<String> fielddKeys = new ArrayList<String>(result.size());
		for (Map<String, String> map : result) {
			fielddKeys.add(map.get("field_id"));
		}

		// Only non-query entities get the supplement. Items are read from runtime metadata,
		// keeping Field items whose key matches neither an emitted id nor a property name seen at
		// this level. Early returns here also skip the blacklist, key-field and filter steps.
		if (formViewCustomParam.get(ChoiceFieldPageCustomQuery.QUERY_ENTITYTYPE_FLAG) == null) {

			// 从运行时元数据补充实体属性中未包含的字段
			String metadataId = getIdByNumber(entityNum, MetaCategory.Form);
			if (StringUtils.isEmpty(metadataId)) {
				return result;
			}

			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(metadataId, MetaCategory.Entity);
			if (entityMetadata == null || entityMetadata.getItems() == null) {
				return result;
			}

			if (!ifShowBaseDataProp(formViewCustomParam)) {

				List<EntityItem<?>> items = entityMetadata.getItems();

				for (EntityItem<?> entityField : items) {

					Map<String, String> properties = new HashMap<String, String>(2);
					if (!(entityField instanceof Field)) {
						continue;
					}

					String key = entityField.getKey();
					final String name = entityField.getName().toString();

					if (fielddKeys.contains(key)) {
						continue;
					}

					if (propertyfielddKeys.contains(key)) {
						continue;
					}

					if (null == sCheckID || sCheckID.isEmpty() || sCheckID.contains(key + "||" + name)) {

						properties.put("field_id", key);
						properties.put("field_name", name);
						result.add(properties);

						// 针对基础资料字段取辅助字段显示
						if (entityField instanceof BasedataPropField) {

							// A base-data property field also yields a second entry keyed by its
							// referenced base-data field key plus the display property, such as
							// "material.name", with the same name. The continue statements skip
							// only this extra entry.
							properties = new HashMap<String, String>(2);
							BasedataPropField basedataPropField = (BasedataPropField) entityField;
							String refBaseFieldId = basedataPropField.getRefBaseFieldId();
							BasedataField basedataField = (BasedataField) entityMetadata.getFieldById(refBaseFieldId);

							key = basedataField.getKey() + '.' + basedataPropField.getRefDisplayProp();

							if (fielddKeys.contains(key)) {
								continue;
							}

							if (propertyfielddKeys.contains(key)) {
								continue;
							}

							if (null == sCheckID || sCheckID.isEmpty() || sCheckID.contains(key + "||" + name)) {
								properties.put("field_id", key);
								properties.put("field_name", name);
								result.add(properties);
								fielddKeys.add(key);
							}
						}
					}
				}
			}
		}

		// Levels flagged as inside an entry skip the blacklist and key-field removal. Their
		// results are filtered by the enclosing call, which receives them through addAll.
		if (formViewCustomParam.get(ChoiceFieldPageCustomQuery.ENTITYPROP_FLAG) == null) {
			// 过滤标准黑名单中定义的字段
			filterPropByStdBlackList(entityNum, result);
		}
		if (formViewCustomParam.get(ChoiceFieldPageCustomQuery.ENTITYPROP_FLAG) == null) {

			MainEntityType mainEntityType = (MainEntityType) dataEntityType;
			// Entries whose field_id is a key of the entity's key-field map are removed. Matching
			// is exact on the emitted id.
			Map<String, String> keyFieldMap = EntityTypeUtil.getKeyFields(mainEntityType);
			if (!CollectionUtils.isEmpty(keyFieldMap)) {
				Iterator<Map<String, String>> it = result.iterator();
				while (it.hasNext()) {
					Map<String, String> data = it.next();
					if (keyFieldMap.containsKey(data.get("field_id"))) {
						it.remove();
					}
				}
			}

		}

		// Recursive calls always pass a null filter, so only the outermost call filters. The
		// filter expression must use the dataset column names fieldid, fieldnumber (which holds
		// field_name) and fieldEntNum. Each rebuilt map has all three keys, and fieldEntNum may be
		// null.
		if (null != filter && !"1=1".equals(filter)) {

			Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
			List<kd.bos.algo.Field> permFields = new ArrayList<>(2);
			permFields.add(new kd.bos.algo.Field("fieldid", DataType.StringType));
			permFields.add(new kd.bos.algo.Field("fieldnumber", DataType.StringType));
			permFields.add(new kd.bos.algo.Field("fieldEntNum", DataType.StringType));
			RowMeta rowMeta = new RowMeta(permFields.toArray(new kd.bos.algo.Field[0]));

			DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
			for (Map<String, String> map : result) {
				builder.append(new Object[] { map.get("field_id"), map.get("field_name"), map.get("field_entityNum") });
			}
			DataSet dataset = builder.build();

			// 做过滤
			dataset = dataset.filter(filter);
			// The old entries are cleared only after the filtered dataset exists, and the list is
			// rebuilt from its rows.
			result.clear();
			for (Row row : dataset) {
				String fieldId = row.getString("fieldid");
				String fieldNum = row.getString("fieldnumber");
				String fieldEntNum = row.getString("fieldEntNum");
				Map<String, String> map = new HashMap<String, String>(2);
				map.put("field_id", fieldId);
				map.put("field_name", fieldNum);
				map.put("field_entityNum", fieldEntNum);
				result.add(map);
			}
		}

		return result;
	}

	/**
	 * Removes entries whose field_id exactly equals a blacklisted key. A prefixed id such as
	 * "entryentity.qty" matches only if the blacklist holds that same form.
	 */
	private void filterPropByStdBlackList(String entityNum, List<Map<String, String>> fieldInfos) {
		List<String> fieldKeysFromStdBlackList = PermFormCommonUtil.getFieldKeysFromStdBlackList(entityNum);
		Iterator<Map<String, String>> iter = fieldInfos.iterator();
		while (iter.hasNext()) {
			Map<String, String> fieldInfo = iter.next();
			String fieldKey = fieldInfo.get("field_id");
			if (fieldKeysFromStdBlackList.contains(fieldKey)) {
				iter.remove();
			}
		}
	}

	/**
	 * Same as the full overload with no custom parameters and no filter, so a fresh flag map is
	 * created.
	 */
	public List<Map<String, String>> parseProperty(IDataEntityType dataEntityType, List<String> sCheckID) {
		return this.parseProperty(dataEntityType, sCheckID, null, null);
	}

	public List<Map<String, String>> parseProperty(IDataEntityType dataEntityType) {
		return this.parseProperty(dataEntityType, null);
	}

	/**
	 * Every element on the stack has passed shouldSkip, because skipped properties are popped at
	 * once. This is what lets getPropertyName cast each element to DynamicProperty.
	 */
	private BlockingDeque<IDataEntityProperty> propertyStack;

	/**
	 * Keys of the flags kept in formViewCustomParam. Presence is what counts, and the stored value
	 * is always "true".
	 */
	private static final String QUERY_ENTITYTYPE_FLAG = "isQueryEntityType";
	private static final String JOINPROP_FLAG = "isJoinProp";
	private static final String ENTITYPROP_FLAG = "isEntityProp";

	/**
	 * 是否展示基础资料的子字段和单据体字段
	 */
	private boolean ifShowBaseDataProp(Map<String, Object> formViewCustomParam) {
		// Only the exact string "true" under param_ifShowBaseDataProp turns base-data mode on. Any
		// other value or a null map turns it off.
		if (formViewCustomParam != null && "true".equals(formViewCustomParam.get("param_ifShowBaseDataProp"))) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 跳过不需要为数据字段
	 */
	private boolean shouldSkip(IDataEntityProperty property, Map<String, Object> formViewCustomParam) {
		// Non-dynamic properties, primary keys, seq and treeentryentity are always skipped,
		// whatever the mode.
		boolean result = !DynamicProperty.class.isInstance(property) || PKFieldProp.class.isInstance(property)
				|| "seq".equals(property.getName()) || "treeentryentity".equals(property.getName());

		if (result) {
			return true;
		}

		// 仅显示基础资料类型和单据体字段
		if (ifShowBaseDataProp(formViewCustomParam)) {
			if (!(property instanceof BasedataProp) && (!(property instanceof EntryProp))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Walks the stack from the outermost property inward, joining either names or display names
	 * with '.'. A null display name becomes empty, except at index 0 inside a join, where
	 * joinEntityName is used instead. getSimpleId trims only name paths to their last segment, so
	 * [entryentity, qty] gives "qty".
	 */
	private String getPropertyName(boolean displayName, boolean getSimpleId, boolean isJoinProp) {
		Iterator<IDataEntityProperty> iter = propertyStack.iterator();
		StringBuilder propertyNameBuffer = new StringBuilder();

		int index = 0;
		while (iter.hasNext()) {
			DynamicProperty property = (DynamicProperty) iter.next();
			String propertyName;
			if (displayName) {
				LocaleString propertyLocaleDisplayName = property.getDisplayName();
				if (propertyLocaleDisplayName == null) {
					if (isJoinProp && index == 0) {
						propertyName = joinEntityName;
					} else {
						propertyName = "";
					}

				} else
					propertyName = propertyLocaleDisplayName.toString();
			} else {
				propertyName = property.getName();
			}
			propertyNameBuffer.append(propertyName);
			if (iter.hasNext()) {
				propertyNameBuffer.append('.');
			}
			index++;
		}

		String strPropertyName = propertyNameBuffer.toString();

		if (!displayName && getSimpleId) {
			final int lastIndex = strPropertyName.lastIndexOf('.');
			if (lastIndex != -1) {
				strPropertyName = strPropertyName.substring(lastIndex + 1, strPropertyName.length());
			}
		}

		return strPropertyName;

	}
}
