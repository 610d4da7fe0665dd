/*
 * Reports whether an organization is on the from or to side of an organization relation whose type
 * on that side belongs to one of the given default view schemes. batchCheckBizClear first calls
 * getTreetypeList, which returns the schemes' tree types and fills viewtypeNameMap with each
 * type's display name. The relation query then filters on that list, and the map supplies the view
 * name for the message.
 */
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 * 检查组织关系类型中是否引用组织
 * 
 *
 */
public class OrgRelationDutyChecker implements IOrgBizChecker {

	/**
	 * Rebuilt by each getTreetypeList call that finds schemes and read right afterwards in
	 * batchCheckBizClear, so it holds names from the latest scheme list.
	 */
	private Map<String, String> viewtypeNameMap = null;

	/**
	 * 检查组织关系类型中是否引用组织
	 * 
	 * @param orgId 组织标识
	 * @param viewNumberList 组织视图方案标识列表
	 * @return 校验不通过的错误信息
	 */
	public String batchCheckBizClear(long orgId, List<String> viewNumberList) {
		// 获取组织视图方案关联的视图类型标识列表
		List<String> treetypeList = getTreetypeList(viewNumberList);
		// When no default scheme matches, the map is not rebuilt, and returning here keeps an old
		// map from being read.
		if (treetypeList.isEmpty())
			return "";

		// 检查
		String selectFields = "typerelation.name,typerelation.fromtype,typerelation.totype, ";
		QFilter fromOrgFilter = new QFilter("fromorg", QCP.equals, orgId);
		QFilter fromTypeFilter = new QFilter("typerelation.fromtype", QCP.in, treetypeList);
		fromOrgFilter = fromOrgFilter.and(fromTypeFilter);

		QFilter toOrgFilter = new QFilter("toorg", QCP.equals, orgId);
		QFilter toTypeFilter = new QFilter("typerelation.totype", QCP.in, treetypeList);
		toOrgFilter = toOrgFilter.and(toTypeFilter);

		// Either side is enough: the organization as fromorg with a listed from type, or as toorg
		// with a listed to type.
		QFilter filter = fromOrgFilter.or(toOrgFilter);

		QFilter[] filters = new QFilter[] { filter };

		DynamicObject relationObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_orgrelation",
				selectFields, filters);
		if (relationObj == null)
			return "";

		String fromtype = relationObj.getString("typerelation.fromtype");
		String totype = relationObj.getString("typerelation.totype");
		String existsViewName = "";
		// The from type is preferred for the name. If both types are listed, the from type's view
		// name is shown even when the match came from the to side.
		if (treetypeList.contains(fromtype)) {
			existsViewName = viewtypeNameMap.get(fromtype);
		} else if (treetypeList.contains(totype)) {
			existsViewName = viewtypeNameMap.get(totype);
		}

		return OrgMessage.getMessage("M00111", new Object[] { existsViewName, relationObj.get("typerelation.name") });
	}

	// 获取组织视图方案关联的视图类型列表
	private List<String> getTreetypeList(List<String> viewNumberList) {
		QFilter defaultFilter = new QFilter("isdefault", QCP.equals, true);
		QFilter numberFilter = new QFilter("number", QCP.in, viewNumberList);
		QFilter[] filters = new QFilter[] { defaultFilter, numberFilter };
		String selectFields = "name,treetype,treetypeid";
		Map<Object, DynamicObject> viewObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema",
				selectFields, filters);
		if (CollectionUtils.isEmpty(viewObjMap))
			return new ArrayList<String>(0);

		int count = viewObjMap.size();
		List<String> treetypeList = new ArrayList<String>(count);
		viewtypeNameMap = new HashMap<String, String>(count);
		for (Map.Entry<Object, DynamicObject> viewEntry : viewObjMap.entrySet()) {
			DynamicObject viewObj = viewEntry.getValue();
			// A scheme linked to a tree type record takes its type number and name from that
			// record; otherwise it uses its own treetype and name fields. A repeated type appears
			// twice in the list, while the map keeps the last name.
			DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
			String treetype = "";
			String name = "";
			if (bizObj == null) {
				treetype = viewObj.getString("treetype");
				name = viewObj.getString("name");
			} else {
				treetype = bizObj.getString("fnumber");
				name = bizObj.getString("fname");
			}
			treetypeList.add(treetype);
			viewtypeNameMap.put(treetype, name);
		}
		return treetypeList;
	}
}
