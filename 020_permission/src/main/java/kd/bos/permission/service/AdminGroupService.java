/*
 * Builds the administrator-group tree for the current user in a TreeView and stores what the user
 * may see in the page cache. initAdminGroupTree resolves the admin scheme and loads the user's
 * group memberships in that scheme. It widens those memberships to every ancestor (exact long
 * number) and every descendant (long-number prefix), then adds one node per loaded group under a
 * virtual root. The page cache is both input and output: "adminScheme" is read first and written
 * back. Group sets, visible ids and node info are stored as JSON, and the search-state keys are
 * cleared.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员分组树服务类
 */
public class AdminGroupService {
    // 虚拟根节点id
    private static final String ROOT_NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private static final Log logger = LogFactory.getLog(AdminGroupService.class);

    /**
     * Returns the virtual root; the view is emptied and refilled as a side effect. The user must
     * have at least one group in the scheme, otherwise a KDBizException is thrown.
     */
    public static TreeNode initAdminGroupTree(TreeView tv, IPageCache pageCache) throws Exception {
        // 获取当前用户
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The scheme id is cached as a string by an earlier call of this method (see the put near
        // the end).
        String adminSchemeStr = pageCache.get("adminScheme");
        Long adminScheme = null;
        // 缓存中没有管理员方案时，查询当前启用的管理员方案
        if (StringUtils.isEmpty(adminSchemeStr)) {
            QFilter[] filters = new QFilter[]{new QFilter("enable", "=", "1")};
            DynamicObjectCollection adminSchemes = QueryServiceHelper.query("perm_adminscheme",
                    "id", filters);
            // The first row returned is taken as the scheme when no id is cached.
            adminScheme = (Long) adminSchemes.get(0).get("id");
        } else {
            adminScheme = Long.valueOf(adminSchemeStr);
        }

        QFilter filter = null;
        // 当前用户所有上级分组的长编码
        Set<String> superiorGroupLongNumberSet = new HashSet<>(16);
        // 用户所属的管理员分组
        Set<String> currentUserInGroup = new HashSet<>(16);
        // 查询用户在当前管理员方案的所属分组
        QFilter[] filters = new QFilter[]{new QFilter("user.id", "=", userId)
                .and("usergroup.adminscheme.id", "=", adminScheme)};
        DynamicObject[] userAdminGroup = BusinessDataServiceHelper.load("perm_useradmingroup",
                "user,usergroup", filters);
        Long adminType = null;
        // When the user has no membership in the scheme, index 0 fails here and the catch turns
        // that into the business exception, so the later [0] accesses only run with at least one
        // row.
        try {
            adminType = (Long) userAdminGroup[0].getDynamicObject("usergroup")
                    .get("admintype.id");
        } catch (Exception e) {
            logger.error("[AdminGroupService]获取用户所属管理员组失败：", e);
            throw new KDBizException(
                    ResManager.loadKDString("管理员组数据异常或元数据异常，请联系管理员或重新升级管理员数据。",
                            "AdminGroupService_1", "bos-mservice-permission"));
        }
        // The first membership's long number decides which node gets focus.
        String longNumberFirst = (String) userAdminGroup[0].getDynamicObject("usergroup").get(
                "longnumber");
        for (int i = 0; i < userAdminGroup.length; i++) {
            DynamicObject value = userAdminGroup[i];
            String longNumber = ((String) value.getDynamicObject("usergroup").get("longnumber"));
            currentUserInGroup.add(longNumber);
            if (i == 0) {
                // One prefix "like" filter per membership, OR-ed together, so each own group and
                // all groups below it are loaded.
                filter = new QFilter("longnumber", "like", longNumber + '%');
            } else {
                filter.or(new QFilter("longnumber", "like", longNumber + '%'));
            }
            // 为数据加上所有上级左编码，以便查出这些数据构建树
            if (StringUtils.isNotEmpty(longNumber)) {
                // Collects the group and every ancestor by cutting at the last dot, e.g.
                // "01.02.03" adds "01.02.03", then "01.02"; the loop stops at "01", which the next
                // line adds.
                while (longNumber.lastIndexOf('.') > 0) {
                    superiorGroupLongNumberSet.add(longNumber);
                    longNumber = longNumber.substring(0, longNumber.lastIndexOf('.'));
                }
                superiorGroupLongNumberSet.add(longNumber);
            }
        }

        // Ancestors match exactly, descendants by prefix. Sorting by long number puts each parent
        // before its children, since a prefix sorts first.
        QFilter filter2 = new QFilter("longnumber", "in", superiorGroupLongNumberSet);
        filter2.or(filter);
        filters = new QFilter[]{filter2};
        DynamicObject[] adminGroups = BusinessDataServiceHelper
                .load("perm_admingroup", "id, name, parent, longnumber, level", filters,
                        "longnumber,level");
        // 管理员分组id
        List<Long> adminGroupCanSee = new ArrayList<>(10);
        // 生成树节点
        tv.deleteAllNodes();
        // 生成跟节点
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(ROOT_NODE);
        root.setText(
                ResManager.loadKDString("管理员分组", "AdminGroupService_0", "bos-mservice-permission"));
        root.setIsOpened(true);
        root.setLongNumber("");
        tv.addNode(root);

        // 树节点数据：名称、id、父id
        List<String[]> treeNodeInfos = new ArrayList<>(30);

        // 上级管理员分组id集合
        List<Long> superiorGroupIds = new ArrayList<>(10);

        // 需要聚焦的节点
        TreeNode focusNode = new TreeNode();

        for (DynamicObject adminGroup : adminGroups) {
            Long id = (Long) adminGroup.get("id");
            adminGroupCanSee.add(id);
            Long parent = (Long) adminGroup.get("parent.id");
            String longNumber = (String) adminGroup.get("longnumber");
            Integer level = (Integer) adminGroup.get("level");
            TreeNode node = new TreeNode();
            // 初始化节点上下级信息，以及展示项
            if (parent == null) {
                // Top-level groups hang directly under the virtual root.
                node.setParentid(ROOT_NODE);
            } else {
                // 将父级ID带上树节点层级
                node.setParentid(parent.toString() + "_" + (level - 1));
            }
            // 将id带上树节点层级，使id唯一
            node.setId(id.toString() + "_" + level);
            // Falls back to the "GLang" value when the current locale has no name.
            ILocaleString nameLoc = (ILocaleString) adminGroup.get("name");
            String name = nameLoc.getLocaleValue();
            if (name == null) {
                name = nameLoc.get("GLang");
            }
            node.setText(name);
            node.setIsOpened(true);
            node.setLongNumber(longNumber);
            tv.addNode(node);
            // 聚焦当前用户的管理员分组
            if (longNumberFirst.equalsIgnoreCase(longNumber)) {
                focusNode = node;
            }
            // Keeps the user's own groups and their ancestors, but not groups strictly below
            // another own group. E.g. with membership "01.02", both "01" and "01.02" qualify. With
            // memberships "01" and "01.02", "01.02" starts with "01" and differs from it, so it is
            // excluded.
            if (superiorGroupLongNumberSet.contains(longNumber) && currentUserInGroup.stream()
                    .noneMatch(x -> longNumber.startsWith(x) && !longNumber.equals(x))) {
                superiorGroupIds.add(id);
            }

            // Text, id and parent id are kept so the tree can be searched later from the cache.
            String[] treeNodeInfo = new String[]{node.getText(), node.getId(), node.getParentid()};
            treeNodeInfos.add(treeNodeInfo);
        }
        // 树刷新
        tv.focusNode(focusNode);
        // Simulates a click so the focused group's dependent content loads at once.
        tv.treeNodeClick(focusNode.getParentid(), focusNode.getId());

        // Written back so the next build skips the scheme query.
        pageCache.put("adminScheme", adminScheme.toString());

        // adminType may still be null if the group's admin type field is empty.
        if (adminType != null) {
            pageCache.put("adminType", adminType.toString());
        }
        pageCache.put("currentUserInGroup",
                SerializationUtils.toJsonString(currentUserInGroup));
        pageCache.put("superiorGroupIds",
                SerializationUtils.toJsonString(superiorGroupIds));
        // 缓存可见的管理员分组id
        pageCache.put("adminGroupCanSee",
                SerializationUtils.toJsonString(adminGroupCanSee));
        // 缓存树节点信息
        pageCache.put("treeNodeInfos",
                SerializationUtils.toJsonString(treeNodeInfos));
        // 清空搜索状态
        pageCache.remove("searchResult");
        pageCache.remove("lastSearchText");
        pageCache.remove("searchIndex");
        return root;
    }
}
