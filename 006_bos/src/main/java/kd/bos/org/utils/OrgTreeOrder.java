/*
 * Arranges a flat list of organization nodes, each a map with "id" and "parentId", into a tree in
 * one pass, with no need for parents to come before their children. order() links each node to a
 * parent already seen. It also parks each node under its parentId, so a parent that arrives later
 * can adopt it. The static find/findChildren/findChildrenId methods then walk the "children" maps
 * that order() adds to the caller's own node maps.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 组织树按照上下级排序。
 * 调用流程参考示例：
 * OrgTreeOrder orderOfOrgTree = new OrgTreeOrder(exeParameter);<br/>
 * Map<Object, Map<String, Object>> orderOfNodes = orderOfOrgTree.order();<br/>
 * for(Map<String, Object> nodeMap : orderOfNodes.values())<br/>
 * {<br/>
 *	&nbsp;&nbsp;Map<String, Object> foundNode = OrgTreeOrder.find(nodeMap, 10000L);<br/>
 * }<br/>
 *
 */
public class OrgTreeOrder {
	private static final Log log = LogFactory.getLog(OrgTreeOrder.class);
	
	/**
	 * 执行按照上下级排序的参数列表
	 */
	private List<Map<String, Object>> param;

	/**
	 * 所有组织IDs
	 */
	private List<Long> ids;

	/**
	 * 
	 * @param param 执行按照上下级排序的参数列表</br>
	 * 	          属性以key value形式存储：id组织ID，parentId上级ID，
	 * 	          eg: {id:123, parentId:0}<br/>
	 * 如果有其他属性也会带到结果中
	 */
	public OrgTreeOrder(List<Map<String, Object>> param) {
		// The list is kept by reference and its maps are changed in place: order() adds a
		// "children" entry to every node that gets a child.
		this.param = param;
		if (this.param == null) {
			this.ids = new ArrayList<>(0);
		}else {
			// Holds each input id as a Long, in input order, once order() has run.
			this.ids = new ArrayList<>(param.size());
		}
	}

	/**
	 * <b>按照上下级排序。</b><br/>
	 * 
	 * @return Map<Object, Map<String, Object>>  其中key为组织ID，value为组织节点属性对象
	 * 程序内部会为分组节点添加“children”属性，值为这个分组子节点的对象映射。key为组织ID，value为组织节点属性对象
	 */
	public Map<Object, Map<String, Object>> order() {
		log.info("组织树执行按照上下级排序的参数是：" + this.param);
		if (CollectionUtils.isEmpty(this.param)) {
			return new HashMap<>(0);
		}

		// 组织节点（上级为根）映射集合。即值为组织（或子组织）ID，属性为组织节点属性映射
		// 注意：key必须是组织ID，不能是组织number，多组织树情况下number可能会出现重复
		int count = this.param.size();
		// LinkedHashMap keeps roots in input order, and the result is returned in that order.
		Map<Object, Map<String, Object>> orgLevelMap = new LinkedHashMap<>(count);
		// 所有组织节点映射集合。即key值为组织（或子组织）ID，值为组织节点属性映射
		Map<Object, Map<String, Object>> allNodeMap = new HashMap<>(count);
		// 父级节点映射集合。key值为组织ID，值为没有挂上父级节点组织节点属性映射集合
		Map<Object, List<Map<String, Object>>> parentNodeMap = new HashMap<>(count);

		// Example [{id:2,parentId:1},{id:1,parentId:0}]: node 2 finds no parent yet, so it becomes
		// a root and is parked under 1. Node 1 becomes a root and adopts node 2, which is dropped
		// from the roots, leaving {1:{...,children:{2:...}}}.
		for (Map<String, Object> orgMap : this.param) {
			Object id = orgMap.get("id");
			// A blank id fails the whole call with a business exception. A non-numeric id fails at
			// Long.valueOf on the next line.
			if (StringUtils.isBlank(id)) {
				throw new KDBizException(
						BaseMessage.getMessage("M00015", ResManager.loadKDString("组织(id)", "OrgTreeOrder_0",
								"bos-org-common", new Object[0])));
			}
			// 所有组织ID集合
			this.ids.add(Long.valueOf(id.toString()));

			Object parentId = orgMap.get("parentId");
			if (parentId == null) {
				throw new KDBizException(
						BaseMessage.getMessage("M00015", ResManager.loadKDString("上级组织(parentId)", "OrgTreeOrder_1",
								"bos-org-common", new Object[0])));
			}
			// A blank parentId becomes "0" or 0L, matching its own type, because keys are compared
			// with equals(). A Long id and an Integer parentId of the same number never link.
			if (StringUtils.isBlank(parentId)) {
				if (parentId instanceof String) {
					parentId = "0";
				} else {
					parentId = 0L;
				}
			}
			// allNodeMap only holds nodes met earlier in the list, so a parent that comes later is
			// handled by acceptChildren instead.
			Map<String, Object> parentMap = allNodeMap.get(parentId);
			if (parentMap == null) {
				orgLevelMap.put(id, orgMap);
			} else {
				addChild(parentMap, orgMap);
			}
			// 调整上级节点映射
			acceptChildren(orgLevelMap, orgMap, parentNodeMap);
			// 新增节点映射
			allNodeMap.put(id, orgMap);
		}
		log.info("组织树执行按照上下级排序的结果是：" + orgLevelMap);
		return orgLevelMap;
	}

	/**
	 * Returns the live list filled by order(); it stays empty until order() has run.
	 */
	public List<Long> getIds() {
		return this.ids;
	}

	/**
	 * 在节点及其所有子节点中查找指定组织ID的节点。查找子组织时调用此方法，必须先调用order()方法
	 * 
	 * @param orgDataMap 组织节点，调用流程参考类说明中的示例
	 * @param orgId 组织ID
	 * @return Map<String, Object> 找到的组织节点属性的副本，未找到时返回空映射
	 */
	public static Map<String, Object> find(Map<String, Object> orgDataMap, long orgId) {
		// 返回数据
		Map<String, Object> dataMap = new HashMap<>(orgDataMap == null ? 0 : orgDataMap.size());
		if (orgDataMap == null) {
			return dataMap;
		}
		// The cast needs "id" to be a Long; another numeric type throws ClassCastException.
		Long id = (Long) orgDataMap.get("id");
		if (id == null) {
			return dataMap;
		}
		if (id.longValue() == orgId) {
			// The copy is shallow, so its "children" value is the same map the tree uses.
			dataMap.putAll(orgDataMap);
			return dataMap;
		}
		@SuppressWarnings("unchecked")
		Map<Object, Map<String, Object>> childrenMap = (Map<Object, Map<String, Object>>) orgDataMap.get("children");

		// 当前节点下面没有子节点，不需要继续查找
		if (CollectionUtils.isEmpty(childrenMap)) {
			return dataMap;
		}
		// Depth-first search in child insertion order; the first non-empty match stops the loop.
		for (Map<String, Object> map : childrenMap.values()) {
			dataMap = find(map, orgId);
			if (!dataMap.isEmpty())
				break;
		}
		return dataMap;
	}

	/**
	 * 获取子节点以及子节点子节点列表。查找子组织时调用此方法，必须先调用order()方法
	 * 
	 * @param orgDataMap 组织节点 调用流程参考{@code OrgTreeOrder.find(..)}方法
	 * @param children 结果集合，结果是以{@code List<Map<String, Object>>}返回。
	 * 程序内部会为分组节点添加“children”属性，值为这个分组子节点的对象映射。key为组织ID，value为组织节点属性对象
	 * @param findAll 是否包含所有子组织。true包含下级组织的下级组织，包含所有子组织；false只包含下级组织
	 */
	public static void findChildren(Map<String, Object> orgDataMap, List<Map<String, Object>> children,
			boolean findAll) {
		if ((orgDataMap == null) || (children == null)) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<Object, Map<String, Object>> childrenMap = (Map<Object, Map<String, Object>>) orgDataMap.get("children");
		// 当前节点下面没有子节点，不需要继续查找
		if (CollectionUtils.isEmpty(childrenMap)) {
			return;
		}
		// Adds in pre-order: each child is added, then, when findAll is set, its whole subtree
		// before the next sibling.
		for (Map<String, Object> subOrg : childrenMap.values()) {
			children.add(subOrg);
			if (findAll) {
				findChildren(subOrg, children, findAll);
			}
		}
	}

	/**
	 * 获取子节点以及子节点子节点列表的ID。查找子组织时调用此方法，必须先调用order()方法
	 * 
	 * @param orgDataMap 组织节点 调用流程参考{@code OrgTreeOrder.find(..)}方法
	 * @param orgIds 结果集合，结果是以{@code List<Long>}返回。
	 * 程序内部会为分组节点添加“children”属性，值为这个分组子节点的对象映射。key为组织ID，value为组织节点属性对象
	 * @param findAll 是否包含所有子组织。true包含下级组织的下级组织，包含所有子组织；false只包含下级组织
	 */
	public static void findChildrenId(Map<String, Object> orgDataMap, List<Long> orgIds, boolean findAll) {
		if ((orgDataMap == null) || (orgIds == null)) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<Object, Map<String, Object>> childrenMap = (Map<Object, Map<String, Object>>) orgDataMap.get("children");
		// 当前节点下面没有子节点，不需要继续查找
		if (CollectionUtils.isEmpty(childrenMap)) {
			return;
		}
		for (Map<String, Object> subOrg : childrenMap.values()) {
			Long orgId = (Long) subOrg.get("id");
			// A child with a null id is skipped along with its whole subtree, because the
			// recursion below is never reached.
			if (orgId == null) {
				continue;
			}
			orgIds.add(orgId);
			if (findAll) {
				findChildrenId(subOrg, orgIds, findAll);
			}
		}
	}

	/**
	 * 接受下级节点，如果下级节点已经在上级列表中，从上级列表中删除该下级节点
	 * 
	 * @param orgLevelMap 上级组织节点列表（就算上级是子组织，也放到列表中）
	 * @param nodeMap 当前组织节点属性映射
	 * @param parentNodeMap 父级节点映射集合。key值为组织ID，值为没有挂上父级节点组织节点属性映射集合
	 */
	private void acceptChildren(Map<Object, Map<String, Object>> orgLevelMap,
			Map<String, Object> nodeMap, Map<Object, List<Map<String, Object>>> parentNodeMap) {
		// 查找该节点的子节点列表（即下级节点可能先进来）
		List<Map<String, Object>> subNodes = parentNodeMap.remove(nodeMap.get("id"));
		// Adopts nodes that came before this one and named it as parent. They are taken off the
		// root map so each node sits in one place only.
		List<Object> subNodeIds = addChildren(nodeMap, subNodes);
		for (Object subNodeId : subNodeIds) {
			orgLevelMap.remove(subNodeId);
		}

		// Parks this node under its own parentId, even if already attached, so a node with that id
		// arriving later adopts it.
		Object parentId = nodeMap.get("parentId");
		subNodes = parentNodeMap.get(parentId);
		if (subNodes == null) {
			subNodes = new ArrayList<>();
			parentNodeMap.put(parentId, subNodes);
		}
		subNodes.add(nodeMap);
	}

	/**
	 * 加入子节点到父节点中。程序内部会为分组节点添加“children”属性，值为这个分组子节点的对象映射。key为组织ID，value为组织节点属性对象
	 * 
	 * @param nodeMap 父级节点
	 * @param childNodeMap 子节点
	 */
	private void addChild(Map<String, Object> nodeMap, Map<String, Object> childNodeMap) {
		addChildren(nodeMap, Collections.singletonList(childNodeMap));
	}

	/**
	 * 加入子节点列表到父节点中。程序内部会为分组节点添加“children”属性，值为这个分组子节点的对象映射。key为组织ID，value为组织节点属性对象
	 * 
	 * @param nodeMap 父级节点
	 * @param children 子节点
	 * @return List<Object> 返回子节点ID列表
	 */
	private List<Object> addChildren(Map<String, Object> nodeMap, List<Map<String, Object>> children) {
		if (children == null) {
			return new ArrayList<>(0);
		}
		@SuppressWarnings("unchecked")
		Map<Object, Map<String, Object>> childrenMap = (Map<Object, Map<String, Object>>) nodeMap.get("children");
		// The "children" map is created only when the first child arrives, so leaf nodes have no
		// "children" key.
		if (childrenMap == null) {
			childrenMap = new LinkedHashMap<>(children.size());
			nodeMap.put("children", childrenMap);
		}
		List<Object> ids = new ArrayList<>(children.size());
		for (Map<String, Object> childNodeMap : children) {
			Object id = childNodeMap.get("id");
			// 所有节点都要用组织ID
			childrenMap.put(id, childNodeMap);
			ids.add(id);
		}
		return ids;
	}
}
