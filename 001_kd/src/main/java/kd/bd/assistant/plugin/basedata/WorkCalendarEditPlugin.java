/*
 * Drives a form that shows the work calendar of the organization focused in a left-hand
 * organization tree and lets the user change year, open the calendar settings form and mark
 * selected days with a date type. After data binding, only the tree root is added, while the whole
 * hierarchy is flattened and cached as JSON in the page cache. That cache then serves lazy child
 * expansion and the parent chain walked when a search hit is focused. Year changes, tree clicks
 * and dialog answers all go through loadWorkCalendar, which reads the focused node, fetches that
 * year's days from WorkCalendarLoadService and stores id, dataorg and the validity bounds in the
 * model for later steps. Marks are saved to separate personalised calendar records
 * (isindividuation "1"), while the settings form edits the plain calendar (isindividuation "0").
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONArray;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.util.TimeUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Handles tree lazy loading and clicks, the tree search box, button and calendar clicks, and
 * confirm dialogs. Each event arrives in its own request, so search state and the flattened
 * organization list travel between them in the page cache under keys built from the page id.
 */
public class WorkCalendarEditPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, IConfirmCallBack, SearchEnterListener {

    /**
     * 记录日志的日志对!
     */
    private static final Log logger = LogFactory.getLog(WorkCalendarEditPlugin.class);

    /**
     * 初始化回调id!
     */
    private static final String IS_INIT_CALLBACK = "isInitCallBack";

    /**
     * 是否复制去年的工作日历回调!
     */
    private static final String IS_COPY_LASTYEAR_CALLBACK = "isCopyLastyearCallBack";

    /**
     * 简单的时间形式化对象!
     */
    private final SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");

    /**
     * 行政组织的树形的名字!
     */
    private static final String ORGTREE = "orgtree";

    /**
     * 工作日历控件的标识!
     */
    private static final String WORKCALENDARAP = "workcalendarap";

    /**
     * 多语言资源所属的项目标识!
     */
    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    /**
     * 是否个性化的KEY!
     */
    private static final String ISINDIVIDUATION = "isindividuation";

    /**
     * 传给工作日历表单的组织参数名!
     */
    private static final String ORGID = "orgId";

    /**
     * 重新加载回调
     */
    private static final String RELOAD = "reload";

    /**
     * 普通工作日历的实体对象!
     */
    private static final String BD_WORKCALENDAR = "bd_workcalendar";

    /**
     * 工作日历分录!
     */
    private static final String DATEENTRY = "dateentry";

    /**
     * Field key of the entry date column; also used as the map key for dates in the lists that
     * removeDuplicateMarkRecord builds.
     */
    private static final String WORKDATE = "workdate";

    /**
     * 日期类型!
     */
    private static final String DATETYPE = "datetype";

    /**
     * Suffix after the page id for the last search text. It is stored only when a search with
     * several hits first jumps, so entering the same text again steps to the next hit instead of
     * restarting.
     */
    private static final String SEARCHTEXTKEY = "searchTextKey";

    /**
     * 查询树型选中的节点的KEY!
     */
    private static final String SELECTED_NODEKEY_PRE = "selectedNodeKey_";

    /**
     * 所有的行政组织!
     */
    private static final String ALL_ADMINORG_KEY = "all_adminOrg_key";

    /**
     * Suffix after the page id for the JSON list of the last search's hits, reused when the same
     * text is entered again.
     */
    private static final String SEARCHNODEKEY = "searchNodeKey";

    /**
     * Resource key of the no-permission notice used in afterBindData; click passes the same key as
     * an inline literal.
     */
    private static final String WORKCALENDAREDITPLUGIN_2 = "WorkCalendarEditPlugin_2";

    /**
     * Hooks the tree's lazy-load and node-click events, three button clicks and the calendar
     * control click; every click arrives in click and is routed there by control key.
     */
    @Override
    public void initialize() {

        TreeView orgTree = this.getControl("orgtree");
        // 给树形控件添加查询事件!
        orgTree.addTreeNodeQueryListener(this);
        // 添加点击事件!
        orgTree.addTreeNodeClickListener(this);

        // click matches these keys by lower-case prefix, so renaming a control here also requires
        // changing its branch there.
        this.addClickListeners("setworkcalendar", "preyear", "nextyear");

        WorkCalendar workCalendar = (WorkCalendar) this.getView().getControl("workcalendarap");
        workCalendar.addClickListener(this);
    }

    /**
     * 注册一下监听事件!
     *
     * @param e 事件源是什么不重要!
     */
    @Override
    public void registerListener(EventObject e) {

        // Pressing Enter in the tree search box calls search below.
        Search search_tree = (Search) this.getControl("searchap_tree");
        search_tree.addEnterListener(this);
    }

    /**
     * 实现了SearchEnterListener的search方法!
     *
     * @param searchEnterEvent 查询的事件参数对象!
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

        String searchText = searchEnterEvent.getText();

        // Blank text only shows a prompt and leaves every cached search value untouched.
        if (!StringUtils.isBlank(searchText)) {
            List<TreeNode> treeNodes = new ArrayList<TreeNode>();
            // 老的搜索文本!
            String oldSearchText = this.getPageCache().get(this.getView().getPageId() + SEARCHTEXTKEY);

            // Same text as the previous search reuses the hits saved under SEARCHNODEKEY rather
            // than querying the database again.
            if (searchText.equals(oldSearchText)) {
                // 同一个查询文本直接获取上一次的缓存结果!
                treeNodes = getTreeNodeFromCache();
            } else {
                // 如果是不同的查询文本! 重新去拉一下缓存!
                treeNodes = this.searchTreeNode(searchText, treeNodes);
                // Fresh hits are cached and the old text is dropped, so hanleMultiSearchResult
                // sees no previous text and starts from the first hit.
                this.putTreeNodeToCache(treeNodes);
                this.getPageCache().remove(this.getView().getPageId() + SEARCHTEXTKEY);
            }

            // 处理所有的查询结果!
            if (null != treeNodes && treeNodes.size() == 1) {
                // 如果只有一个查询结果, 则聚焦并展开到该节点!
                TreeNode node = treeNodes.get(0);
                // A single hit is focused directly; its text is not stored, so entering it again
                // runs the query once more.
                this.focusAndExpandParentNode(node);
            } else if (null == treeNodes || treeNodes.size() <= 1) {
                // 如果查询结果为0提示没有相关数据!
                this.getView().showTipNotification(BaseMessage.getMessage("M00030"));
            } else {
                // 如果有多个查询结果在一路跳转过去!
                this.hanleMultiSearchResult(treeNodes, searchText);
            }
        } else {
            // Empty search text: only a prompt to enter a keyword.
            this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字。",
                    "WorkCalendarEditPlugin_10",
                    BOS_BD_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * 从缓存中获取树型的中的查询结果!
     *
     * @return 返回的是一个TreeNode的集合对象!
     */
    private List<TreeNode> getTreeNodeFromCache() {

        // 先获取所有的查询树型上的查询节点!
        String searchNodesStr = this.getView().getPageCache().get(this.getView().getPageId() + SEARCHNODEKEY);

        // 将json的字符串构建为一个list的集合对象!
        List<TreeNode> searchNodes = SerializationUtils.fromJsonString(searchNodesStr, List.class);
        // The JSON round trip gives plain maps rather than TreeNode objects, so each node is
        // rebuilt from its parentid, id and text keys; nested children are not restored.
        List<TreeNode> tempList = new ArrayList<TreeNode>(searchNodes.size());

        TreeNode tempNode = null;

        for (int i = 0; i < searchNodes.size(); i++) {
            Map<String, String> tempMap = (Map<String, String>) searchNodes.get(i);
            tempNode = new TreeNode(tempMap.get("parentid"), tempMap.get("id"), tempMap.get("text"));

            tempList.add(tempNode);
        }

        return tempList;
    }

    /**
     * 将查询到的树形的结果存储到pageCache中!
     *
     * @param treeNodes 就是查询到的树形的结果!
     */
    private void putTreeNodeToCache(List<TreeNode> treeNodes) {
        // Stored as JSON under page id plus SEARCHNODEKEY, the key getTreeNodeFromCache reads
        // back.
        this.getView().getPageCache().put(this.getView().getPageId() + SEARCHNODEKEY, SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * 聚焦并将该节点展开!
     *
     * @param node 树型的节点对象, 该节点与queryTreeNode得到的节点是同一种对象!
     */
    private void focusAndExpandParentNode(TreeNode node) {

        TreeView treeView = this.getView().getControl("orgtree");
        // getParentNode fills this list nearest parent first, up to the root.
        List<TreeNode> parentNodes = new ArrayList<TreeNode>(16);

        // 拉取所有的父节点(这个和父节点的顺序有关, 数组的顺序至关重要!!!)!
        this.getParentNode(node, parentNodes);

        // Walking backwards expands from the root downward, so each level's children are loaded
        // before the next level is expanded. Example: for a hit under B under A the list is [B,
        // A], so A is loaded and expanded before B.
        for (int i = parentNodes.size() - 1; i > -1; i--) {
            TreeNode parentNode = parentNodes.get(i);
            treeView.queryTreeNodeChildren(parentNode.getParentid(), parentNode.getId());
            treeView.expand(parentNode.getId());
        }

        // Focus comes last, after every ancestor has been expanded.
        treeView.focusNode(node);
    }

    /**
     * 递归调用, 拉取所有的父节点!
     *
     * @param treeNode    节点
     * @param parentNodes 父节点
     */
    private void getParentNode(TreeNode treeNode, List<TreeNode> parentNodes) {

        // 从缓存中拉取所有的行政组织!
        String checkedNodesStr = this.getPageCache().get(this.getView().getPageId() + ALL_ADMINORG_KEY);
        // Reads the flattened organization list cached in afterBindData; each entry is a map with
        // id, parentid and text. The list is parsed again at every recursion level.
        List<LinkedHashMap<String, String>> adminOrgList = SerializationUtils.fromJsonString(checkedNodesStr, List.class);

        String parentId = treeNode.getParentid();

        // An empty parent id marks the top of the chain and ends the recursion.
        if (StringUtils.isNotEmpty(parentId)) {
            TreeNode parentNode = null;

            // Each entry whose id equals the parent id is appended and its own parent is then
            // looked up recursively, so the list grows from nearest ancestor outward.
            for (int i = 0; i < adminOrgList.size(); i++) {
                LinkedHashMap<String, String> map = adminOrgList.get(i);
                String id = map.get("id");

                if (parentId.equals(id)) {
                    String pParentId = map.get("parentid");
                    String name = map.get("text");
                    parentNode = new TreeNode(pParentId, id, name);

                    parentNodes.add(parentNode);
                    this.getParentNode(parentNode, parentNodes);
                }
            }
        }
    }

    /**
     * 将行政组织的所有集合给拉取到
     *
     * @return 行政组织树型
     */
    private List<TreeNode> getAllAdminOrg() {

        // Asks for the organization tree of view "01" with hidden parents filled in, then flattens
        // it below.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("01");
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);

        List<TreeNode> orgChildrenTreeData = OrgUnitServiceHelper.getTreeChildren(param);
        List<TreeNode> allAdminOrg = new ArrayList<TreeNode>();

        // Top-level nodes go in first, then getChildNode appends descendants. Each node keeps its
        // nested children list, which queryTreeNodeChildren later reads from the cached JSON as
        // the children key.
        allAdminOrg.addAll(orgChildrenTreeData);
        this.getChildNode(orgChildrenTreeData, allAdminOrg);

        return allAdminOrg;
    }

    /**
     * 递归调用拉取所有子节点!
     *
     * @param orgChildrenTreeData 树节点
     * @param allAdminOrg         所有的子节点集合
     */
    private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allAdminOrg) {

        // For every node, its whole child list is appended before recursing into those children,
        // so siblings stay next to each other in the flattened list.
        for (TreeNode node : orgChildrenTreeData) {
            List<TreeNode> childNode = node.getChildren();

            if (null != childNode && !childNode.isEmpty()) {
                allAdminOrg.addAll(node.getChildren());
                this.getChildNode(node.getChildren(), allAdminOrg);
            }
        }
    }

    /**
     * 根据查询的关键字, 到行政组织树上进行查询!
     *
     * @param searchText 查询文本!
     * @param treeNodes  查询的结果!
     * @return 返回的是树型的形式!
     */
    private List<TreeNode> searchTreeNode(String searchText, List<TreeNode> treeNodes) {

        // Matches organizations whose name or number contains the text within the given view,
        // ordered by level and then long number, so hits nearer the root come first. This order
        // decides which hit a new search focuses and the order in which repeated searches cycle.
        String sql = "SELECT o.fid,o.fname,t.fparentid,o.fnumber from t_org_structure t "
                + " left join T_ORG_ORG o  on t.forgid=o.fid "
                + " where t.FVIEWID = ? and (o.fname like ? or o.fnumber like ?) order by flevel,flongnumber asc";

        // The three parameters bind in order to the placeholders: view, name pattern, number
        // pattern. The text is wrapped in % on both sides, so "fin" becomes "%fin%" and matches
        // anywhere in the name or number.
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":fviewid", java.sql.Types.VARCHAR, Long.valueOf("01"));
        params[1] = new SqlParameter(":fname", java.sql.Types.VARCHAR, '%' + searchText + '%');
        params[2] = new SqlParameter(":fnumber", java.sql.Types.VARCHAR, '%' + searchText + '%');

        treeNodes = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<TreeNode>>() {

            @Override
            public List<TreeNode> handle(ResultSet rs) throws SQLException {
                List<TreeNode> treeNodes = new ArrayList<>(16);
                // Node text format is fetched once per query and applied to every row, so hits are
                // labelled the same way as the tree's own nodes.
                String format = OrgUnitServiceHelper.getOrgTreeNodeFormat();

                while (rs.next()) {
                    String id = rs.getString(1);
                    String name = rs.getString(2);
                    String parentid = rs.getString(3);
                    String number = rs.getString(4);

                    String formatName = OrgUnitServiceHelper.formatOrgTreeNodeName(number, name, format);

                    // TreeNode takes parent id, then id, then text; getTreeNodeFromCache and
                    // getParentNode rebuild nodes in the same order.
                    TreeNode treeNode = new TreeNode(parentid, id, formatName);
                    treeNodes.add(treeNode);
                }

                return treeNodes;
            }
        });

        // The list passed in is replaced, not filled; callers must use the returned list.
        return treeNodes;
    }

    /**
     * 处理多个查询的结果!
     *
     * @param treeNodes  树型的结果!
     * @param searchText 查询的文本!
     */
    private void hanleMultiSearchResult(List<TreeNode> treeNodes, String searchText) {

        // 老的查询文本!
        String oldSearchText = this.getPageCache().get(this.getView().getPageId() + SEARCHTEXTKEY);
        // 老的查询文本对应的选中的节点!
        String selectedNodeKey = SELECTED_NODEKEY_PRE + this.getView().getPageId();

        // Same text as the previous multi-hit search: move from the hit selected last time to the
        // one after it.
        if (null != oldSearchText && searchText.equals(oldSearchText)) {
            // 如果两次所查询的内容一致, 则直接跳转到下一个即可!
            String oldSelectedNodeId = this.getPageCache().get(selectedNodeKey);

            // If the previously selected id is not among the hits, the loop finds no match and
            // nothing is focused or stored.
            for (int i = 0; i < treeNodes.size(); i++) {
                TreeNode node = treeNodes.get(i);
                String orgId = node.getId();

                // 以上一次选中的节点, 到所有的查询节点里面去匹配!
                if (orgId.equals(oldSelectedNodeId)) {
                    // 同一个查询文本需要跳转到下一个节点!
                    int index;

                    // Wrap around at the end: with three hits and the last one selected (i = 2), i
                    // + 1 = 3 is out of range, so index 0 is chosen.
                    if (i + 1 >= treeNodes.size()) {
                        index = 0;
                    } else {
                        index = i + 1;
                    }

                    TreeNode nextNode = treeNodes.get(index);
                    String nextNodeId = nextNode.getId();

                    this.focusAndExpandParentNode(nextNode);
                    // Remember the new position so that the next Enter advances from here.
                    this.getPageCache().put(selectedNodeKey, nextNodeId);
                    break;
                }
            }
        } else {
            // 不同的查询文本直接找到第一个即可!
            TreeNode node = treeNodes.get(0);
            String orgId = node.getId();

            // New text: focus the first hit, the one nearest the root given the query order.
            this.focusAndExpandParentNode(node);

            // 放置到缓存中!
            this.getPageCache().put(this.getView().getPageId() + SEARCHTEXTKEY, searchText);
            // With the text stored just above, this makes the next identical search step on from
            // this hit.
            this.getPageCache().put(selectedNodeKey, orgId);
        }
    }

    /**
     * Stops the form from opening, with a message, when the bos_org entity has no rows; the null
     * filter means any row counts.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 如果当前环境连一个行政组织都没有, 则压根就不需要展示这个界面!
        if (!QueryServiceHelper.exists("bos_org", null)) {
            e.setCancelMessage(ResManager.loadKDString("当前无行政组织，请先在基础服务创建行政组织。",
                    "WorkCalendarEditPlugin_0",
                    BOS_BD_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * Runs after data is bound. It defaults the year, adds the tree root, then loads the focused
     * organization's calendar, reports missing permission, or asks whether to initialise. Each of
     * the three paths caches the flattened organization list that search and tree expansion read.
     */
    @Override
    public void afterBindData(EventObject eventobject) {
        // A missing or blank year defaults to the current calendar year; loadWorkCalendar and
        // later clicks parse the year back from the model as an integer.
        if (this.getModel().getValue("year") == null || String.valueOf(this.getModel().getDataEntity().get("year")).trim().length() == 0) {
            this.setCurYear(Calendar.getInstance().get(Calendar.YEAR));
        }

        //初始化左侧tree
        this.initOrgTree();

        // 如果已经存在普通的工作日历, 则先将工作日历的数据给拉取到
        if (this.isExistCalendar()) {
            int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));
            loadWorkCalendar(year);
        } else if (!this.hasWorkCalendarPerm()) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前组织的“工作日历设置”的相关权限。",
                    WORKCALENDAREDITPLUGIN_2, BOS_BD_FORMPLUGIN, new Object[0]));
            // The early return skips the caching at the end of the method, so the organization
            // list is stored here as well; otherwise tree expansion would find no cache.
            this.getView().getPageCache().put(this.getView().getPageId() + ALL_ADMINORG_KEY, SerializationUtils.toJsonString(this.getAllAdminOrg()));
            return;
        } else {
            // 如果没有工作日历的数据, 则问一下是否需要进行初始化!
            this.getView().showConfirm(ResManager.loadKDString("没有工作日历数据，是否现在开始初始化？",
                    "WorkCalendarEditPlugin_1", BOS_BD_FORMPLUGIN, new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IS_INIT_CALLBACK, this));
        }

        // 将所有的行政组织给加入到缓存!
        List<TreeNode> adminOrgMap = this.getAllAdminOrg();
        // Cached on both the load path and the confirm path, so the list is present before any
        // tree or search event is handled.
        this.getView().getPageCache().put(this.getView().getPageId() + ALL_ADMINORG_KEY, SerializationUtils.toJsonString(adminOrgMap));
    }

    /**
     * 判断是否存在普通的工作日历!
     *
     * @return true : 意味着存在普通的工作日历的数据; false 意味着不存在普通的工作日历, 但并没有证明不能查询个性化工作日历!
     */
    private boolean isExistCalendar() {
        // True when any plain calendar exists for any organization, not only the focused one,
        // because the filter holds only the isindividuation condition.
        QFilter[] qf = new QFilter[1];
        qf[0] = new QFilter(ISINDIVIDUATION, "=", "0");

        return QueryServiceHelper.exists(BD_WORKCALENDAR, qf);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();

        // 树形控件聚焦的选中组织
        String orgId = this.getFocusOrdId();
        // Parsed before branching; it must already be numeric in the model, as afterBindData and
        // setCurYear leave it.
        int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));

        // Init dialog: a Yes result opens the settings form for a new calendar; Cancel closes this
        // page, since there is nothing to show.
        if (callBackId.equals(IS_INIT_CALLBACK)) {
            // 这个id默认为空, 意味着默认就是新增
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                // 弹窗口进行初始化!
                Map<String, Object> params = new HashMap<String, Object>();
                // The id parameter is blank; whether the form opens an existing record is decided
                // in showForm from the model's id, not from this entry.
                String id = "";
                params.put("id", id);
                params.put(ORGID, orgId);
                params.put("year", this.getModel().getValue("year"));
                // Closing the opened form calls closedCallBack with RELOAD, which reloads the
                // current year or closes this page.
                CloseCallBack closeCallBack = new CloseCallBack(this, RELOAD);
                this.showForm(BD_WORKCALENDAR, params, closeCallBack, ShowType.Modal);
            } else if (mbce.getResult().equals(MessageBoxResult.Cancel)) {
                this.getView().close();
            }
        } else if (IS_COPY_LASTYEAR_CALLBACK.equalsIgnoreCase(callBackId)) {
            // Copy dialog raised by nextyear: on Yes, the calendar whose id is in the model is
            // extended through December of the next year, and that year is then shown.
            int nextyear = year + 1;
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                // Must run before loadWorkCalendar, because it saves the new entry rows that the
                // load then reads.
                this.generateNextYearEntry(nextyear);
                this.setCurYear(nextyear);
                this.loadWorkCalendar(nextyear);
            }
        }
    }

    /**
     * Any node click resets to the current year and shows the focused organization's calendar, or
     * an empty grid when it has none for that year; loadWorkCalendar reads the focused node
     * itself.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // 拿到当前的年份!
        int year = Calendar.getInstance().get(Calendar.YEAR);
        this.setCurYear(year);
        // 更新工作日历的数据!
        if (!this.loadWorkCalendar(year)) {
            this.loadEmptyWorkCalendar(year);
        }
    }

    /**
     * 获取树形聚焦节点的id
     */
    private String getFocusOrdId() {
        // 左侧的树,注意是行政组织，把当前聚焦的节点给拿到!
        TreeView orgtree = this.getControl(ORGTREE);
        // Tree state holds the focused node as a map. Each call also writes its id to the model's
        // org field, so every caller of this method updates org as a side effect.
        Map<String, Object> map = orgtree.getTreeState().getFocusNode();
        String orgId = (String) map.get("id");
        this.getModel().setValue("org", orgId);
        return orgId;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {

        // 当前展开的节点id!
        long nodeId = Long.parseLong(nodeEvent.getNodeId().toString());

        TreeView tvLeft = (TreeView) this.getControl(ORGTREE);
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("01");
        param.setId(nodeId);
        List<TreeNode> childList = new ArrayList<TreeNode>(16);

        // 从缓存中将父节点为nodeId的行政组织给拉取出来!
        String checkedNodesStr = this.getPageCache().get(this.getView().getPageId() + ALL_ADMINORG_KEY);
        List<LinkedHashMap<String, String>> adminOrgList = SerializationUtils.fromJsonString(checkedNodesStr, List.class);

        TreeNode childNode = null;

        for (int i = 0; i < adminOrgList.size(); i++) {
            LinkedHashMap<String, String> map = adminOrgList.get(i);
            String parentId = map.get("parentid");

            // Parent ids are parsed from the cached strings, so every cached parentid must be
            // numeric for this comparison.
            if (nodeId == Long.parseLong(parentId)) {
                String name = map.get("text");
                String id = map.get("id");
                childNode = new TreeNode(parentId, id, name);
                // The child's own nested children list is carried over from the cached map through
                // fastjson.
                List<TreeNode> cChildList = (List<TreeNode>) JSONArray.toJSON(map.get("children"));
                childNode.setChildren(cChildList);
                childList.add(childNode);
            }
        }

        // Nothing is added when the cache has no entries under the expanded node.
        if (!childList.isEmpty()) {
            tvLeft.addNodes(childList);
        }
    }

    /**
     * Routes by lower-case control key prefix: settings button, previous year, next year, and a
     * date selection on the calendar control. Every branch except previous year first requires all
     * three work calendar permissions on the focused organization.
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Resolved before routing; this also writes the focused org id into the model.
        String orgId = this.getFocusOrdId();
        // The year in the model drives both year buttons and must parse as an integer.
        int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));
        if (c.getKey().toLowerCase().startsWith("setworkcalendar")) {
            if (!this.hasWorkCalendarPerm()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有当前组织的“工作日历设置”的相关权限。",
                        "WorkCalendarEditPlugin_2",
                        BOS_BD_FORMPLUGIN, new Object[0]));
                return;
            }

            this.setWorkCalendar(orgId);
        } else if (c.getKey().toLowerCase().startsWith("preyear")) {
            this.preyear(year);
        } else if (c.getKey().toLowerCase().startsWith("nextyear")) {

            if (!this.hasWorkCalendarPerm()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有当前组织的“工作日历设置”的相关权限。",
                        "WorkCalendarEditPlugin_2",
                        BOS_BD_FORMPLUGIN, new Object[0]));
                return;
            }

            this.nextyear(orgId, year);
        } else if (c.getKey().toLowerCase().startsWith(WORKCALENDARAP)) {
            WorkCalendar workCalendar = (WorkCalendar) this.getControl(WORKCALENDARAP);
            if (!this.hasWorkCalendarPerm()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有当前组织的“工作日历设置”的相关权限。",
                        "WorkCalendarEditPlugin_2",
                        BOS_BD_FORMPLUGIN, new Object[0]));
                return;
            }

            // Marks the days selected on the calendar with the date type chosen in the control.
            this.markWorkCalendar(workCalendar, this.getFocusOrdId());
        }
    }

    /**
     * 点击下一年
     */
    private void nextyear(String orgId, int year) {
        int nextyear = year + 1;
        // 查询当前选中的组织下一年的工作日历
        Object curId = this.getModel().getValue("id");
        // When the next year already has data, it has been loaded and only the year needs
        // switching.
        if (this.loadWorkCalendar(nextyear)) {
            // 选中的组织已经有工作日历了， 直接展示
            this.setCurYear(nextyear);
        } else {
            // 下一年没有工作日历的情况!
            if (StringUtils.isBlank(curId)) {
                // 当前的组织没有工作日历, 只切换年份
                this.setCurYear(nextyear);
            } else {
                // Restores the id blanked by loadWorkCalendar so that generateNextYearEntry can
                // load this record once the user answers.
                this.getModel().setValue("id", curId);
                // genCurWorkCalendarEntity later reads dataorg as the organization whose marks it
                // looks up and rewrites.
                this.getModel().setValue("dataorg", orgId);
                // The localized prompt contains a %s that String.format fills with nextyear; the
                // answer arrives in confirmCallBack under IS_COPY_LASTYEAR_CALLBACK.
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s年工作日历不存在，是否复制上一年工作日历？", "WorkCalendarEditPlugin_5",
                                BOS_BD_FORMPLUGIN, new Object[0]), nextyear), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(IS_COPY_LASTYEAR_CALLBACK, this));
            }
        }
    }

    /**
     * 点击了上一年
     * <p>
     * 查询出来之前的工作日历
     */
    private void preyear(int year) {
        int lastyear = year - 1;
        // Captured before the load below, which blanks the model id when the previous year has no
        // data.
        Object curId = this.getModel().getValue("id");
        if (this.loadWorkCalendar(lastyear)) {
            // 选中的组织已经有工作日历了， 直接展示
            this.setCurYear(lastyear);
        } else {
            // 上一年没有工作日历的情况!
            // 判断点击前的年份是否不晚于当前的年份
            if (year <= Calendar.getInstance().get(Calendar.YEAR)) {
                // Restores the id that loadWorkCalendar blanked, so the shown year keeps its
                // calendar id.
                this.getModel().setValue("id", curId);
                // The message is built from two localized halves around year - 1, the year that
                // has no calendar.
                this.getView()
                        .showTipNotification(ResManager.loadKDString("未设置", "WorkCalendarEditPlugin_3", BOS_BD_FORMPLUGIN,
                                new Object[0]) + (year - 1) + ResManager.loadKDString("年的工作日历。", "WorkCalendarEditPlugin_4",
                                BOS_BD_FORMPLUGIN, new Object[0]));
            } else {
                this.loadEmptyWorkCalendar(lastyear);
            }
        }
    }

    /**
     * 设置工作日历
     *
     * @param orgId 树形中点击的组织节点对象!
     */
    private void setWorkCalendar(String orgId) {
        Map<String, Object> params = new HashMap<String, Object>();
        String id = "";
        // Looks up the focused organization's plain calendar; the id stays blank when none exists,
        // and showForm then opens without a primary key.
        ORM orm = ORM.create();
        QFilter[] qf = new QFilter[2];
        qf[0] = new QFilter("org", "=", Long.valueOf(orgId));
        qf[1] = new QFilter(ISINDIVIDUATION, "=", "0");
        DynamicObject col = orm.queryOne(BD_WORKCALENDAR, qf);
        if (col != null) {
            id = col.getString("id");
        }
        // Model id and dataorg must be set before showForm. It takes the primary key from the
        // model id and switches to edit status only when the orgId parameter equals dataorg.
        this.getModel().setValue("id", id);
        this.getModel().setValue("dataorg", orgId);
        params.put("id", id);
        params.put(ORGID, this.getFocusOrdId());
        params.put("year", this.getModel().getValue("year"));
        // On close, closedCallBack reloads the page data under RELOAD.
        CloseCallBack closeCallBack = new CloseCallBack(this, RELOAD);
        this.showForm(BD_WORKCALENDAR, params, closeCallBack, ShowType.Modal);
    }

    /**
     * 对工作日历进行标识
     *
     * @param workCalendar 工作日历对象，由于第一次要用到其设置的分录参数!
     * @param orgId        组织id值!
     */
    private void markWorkCalendar(WorkCalendar workCalendar, String orgId) {

        // 先获取所有的日期值!
        List<String> dateList = workCalendar.getDateList();

        // Stops, after markDateValidate has shown its notice, when the selection is empty, not
        // after today, or outside the loaded validity range.
        if (!markDateValidate(dateList)) {
            return;
        }

        // 记录标识并回写到日历控件
        String dateType = workCalendar.getDateType();
        // The marks are saved first; then the control is told to show the same dates with the new
        // type.
        recordMarkWorkCalendar(orgId, dateList, dateType);
        workCalendar.setDateTypeCallBack(dateList, dateType);
    }

    /**
     * 记录标识工作日历!
     *
     * @param orgId     组织id
     * @param dateList  日期
     * @param dateType  日期类型
     */
    private void recordMarkWorkCalendar(String orgId, List<String> dateList, String dateType) {

        // 查询是否存在指定的个性化设置的, 如果存在则需要将其给取出来!
        QFilter[] filters = new QFilter[2];
        // Personalised records (isindividuation "1") of this organization hold its marks, separate
        // from the plain calendar.
        filters[0] = new QFilter("org", "=", Long.valueOf(orgId));
        ORM orm = ORM.create();
        filters[1] = new QFilter(ISINDIVIDUATION, "=", "1");

        // Only id and the dateentry rows are loaded, which is all modifyCurrentWorkCalendar
        // rewrites.
        DynamicObjectCollection workCalendarCol = orm.query(BD_WORKCALENDAR, "id, dateentry.*", filters);
        // With no personalised record one is created; otherwise every record found is updated.
        boolean haveWorkCalendar = workCalendarCol != null && workCalendarCol.size() != 0;

        if (haveWorkCalendar) {
            this.modifyCurrentWorkCalendar(dateList, dateType, orm, workCalendarCol);
        } else {
            this.addIdentifyWorkCalendar(orgId, dateList, dateType, orm);
        }
    }

    /**
     * 新增一个个性化的工作日历!
     *
     * @param orgId    组织id值
     * @param dateList 日期集合
     * @param dateType 日期类型
     * @param orm      orm对象
     */
    private void addIdentifyWorkCalendar(String orgId, List<String> dateList, String dateType, ORM orm) {

        DynamicObject obj = orm.newDynamicObject(BD_WORKCALENDAR);

        // 第一个日期
        String smallDateStr = dateList.get(0);
        // Falls back to the current time if the first date does not parse; the failure is only
        // logged.
        Date smallDate = new Date();

        try {
            smallDate = SDF.parse(smallDateStr);
        } catch (ParseException e) {
            logger.info(e.getMessage());
        }

        // Rows are generated on consecutive days from the first selected date, one per element of
        // dateList, so the selection is treated as a continuous range starting at its first
        // element.
        Calendar cal = Calendar.getInstance();
        cal.setTime(smallDate);

        // 先设置表头的字段值
        obj.set("org", Long.valueOf(orgId));
        obj.set(ISINDIVIDUATION, "1");
        // genEntityCommon sets org again from the string id and fills the creator, audit times,
        // status and zeroed working hours.
        this.genEntityCommon(obj, orgId);

        // Saved once without entries to get the persisted record, then filled with date rows and
        // saved a second time.
        DynamicObject[] insertedObjs = SaveServiceHelper.save(new DynamicObject[] {obj});

        // 第二次填充日期!
        for (DynamicObject newObj : insertedObjs) {
            DynamicObjectCollection dateentry = newObj.getDynamicObjectCollection(DATEENTRY);
            // The same Calendar is passed and advanced by genMarkWorkCalendarEntity; with a single
            // object saved, this runs once over the range.
            this.genMarkWorkCalendarEntity(newObj, dateentry, dateList.size(), dateType, cal);
            SaveServiceHelper.save(new DynamicObject[] {newObj});
        }
    }

    /**
     * 修改当前的工作日历!
     *
     * @param dateList         日期集合
     * @param dateType         日期类型
     * @param orm              orm对象
     * @param workCalendarCol  工作日历集合
     */
    private void modifyCurrentWorkCalendar(List<String> dateList, String dateType, ORM orm,
                                           DynamicObjectCollection workCalendarCol) {
        // The row type for new dateentry rows comes from entity metadata, since the collection is
        // emptied before the rows are rebuilt.
        MainEntityType met = EntityMetadataCache.getDataEntityType(BD_WORKCALENDAR);
        EntryProp entryProp = (EntryProp) met.getProperty(DATEENTRY);
        EntryType entryType = (EntryType) entryProp.getItemType();

        List<DynamicObject> objList = new ArrayList<>(workCalendarCol.size());
        for (DynamicObject obj : workCalendarCol) {
            DynamicObjectCollection dateentry = obj.getDynamicObjectCollection(DATEENTRY);

            // A record without an entry collection is left out of the update.
            if (dateentry == null) {
                continue;
            }

            // 去除已经重复的标识日历记录!
            List<Map<String, Object>> recordDateList = this.removeDuplicateMarkRecord(dateentry, dateList, dateType);

            // 根据所有的日期信息记录表, 进行日期分录中数据的填充!
            int index = 1;

            // removeDuplicateMarkRecord emptied the collection, so it is refilled from the merged
            // list and renumbered from 1: new marks first, then the surviving old rows in reverse
            // of their old order.
            for (Map<String, Object> dateMap : recordDateList) {
                DynamicObject newObj = new DynamicObject(entryType, null);

                // 该分录的序号是从1开始的! 因此初始值index是1!
                newObj.set("seq", index++);
                newObj.set(WORKDATE, dateMap.get(WORKDATE));
                newObj.set(DATETYPE, dateMap.get(DATETYPE));

                // 填充完毕之后, 将添加到工作日历的日期分录!
                dateentry.add(newObj);
            }

            // 将更新好的数据!丢到保存列表中!
            objList.add(obj);
        }

        // orm保存已经更新完毕的所有数据表集合!
        orm.update(objList);
    }

    /**
     * 去除已经重复的, 已经标识过的工作日历记录!
     *
     * @param dateentry                  日期分录!
     * @param dateList                   日期集合!
     * @param dateType                   日期类型
     * @return                           返回的是一个日期及其类型的集合!
     */
    private List<Map<String, Object>> removeDuplicateMarkRecord(DynamicObjectCollection dateentry,
                                                                List<String> dateList, String dateType) {
        int oldCount = 0;

        if (dateentry != null) {
            oldCount = dateentry.size();
        }

        // The merged list is sized for every old row plus every new date.
        int newDateCount = dateList.size();

        // 需要保存的结果分录!
        List<Map<String, Object>> recordDateList = new ArrayList<>(oldCount + newDateCount);

        // 新增的标识日期map
        Map<String, String> newDateMap = new HashMap<String, String>(newDateCount);

        // 先收集本次新标识的日期!
        try {
            // Each selected date becomes a map with the new type and its parsed date; newDateMap
            // is keyed by the raw string so that old rows for the same day can be recognised
            // below.
            for (String date : dateList) {
                Map<String, Object> oldDateMap = new HashMap<String, Object>(2);
                oldDateMap.put(DATETYPE, dateType);
                oldDateMap.put(WORKDATE, SDF.parse(date));

                recordDateList.add(oldDateMap);
                newDateMap.put(date, dateType);
            }
        } catch (ParseException e) {
            // A date that fails to parse ends the collecting loop; the dates collected before it
            // stay in the list.
            logger.info(e.getMessage());
        }

        // 收集完直接将原有的数据行给删除!
        if (dateentry != null) {
            // Walks backwards so that removing row i does not shift rows still to be visited.
            for (int i = oldCount - 1; i >= 0; i--) {
                DynamicObject newObj = dateentry.get(i);

                // 如果不在本次标识的日期中, 需要保留其原有的记录!
                if (newDateMap.get(SDF.format(newObj.getDate(WORKDATE))) == null) {
                    Map<String, Object> oldDateMap = new HashMap<String, Object>(2);
                    oldDateMap.put(WORKDATE, newObj.getDate(WORKDATE));
                    oldDateMap.put(DATETYPE, newObj.get(DATETYPE));
                    recordDateList.add(oldDateMap);
                }

                // Every old row is removed, whether kept or not; the caller adds the merged list
                // back.
                dateentry.remove(i);
            }
        }

        return recordDateList;
    }

    /**
     * 生成标识日历的实体对象参数!
     *
     * @param curWorkCalendar 当前的工作日历
     * @param dateentry       要填充日期的分录!
     * @param days            要标识的天数。
     * @param dateType        日期类型
     * @param smallDate       开始的时间
     */
    private void genMarkWorkCalendarEntity(DynamicObject curWorkCalendar, DynamicObjectCollection dateentry, int days,
                                           String dateType, Calendar smallDate) {
        DynamicObject row;

        // One row per day starting at smallDate. The shared Calendar is advanced a day after each
        // row, so the caller's Calendar ends one day past the range.
        for (int i = 0; i < days; i++) {
            row = new DynamicObject(dateentry.getDynamicObjectType());
            row.set("seq", 0);
            row.set(WORKDATE, smallDate.getTime());
            row.set(DATETYPE, dateType);
            dateentry.add(row);
            smallDate.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * 对过去的时间进行标识的验证
     *
     * @param dateList 从左侧至右侧的日期List集合对象!
     * @return 验证成功则为true，否则为false!
     */
    private boolean markDateValidate(List<String> dateList) {
        // A null or empty selection fails without any notice.
        if (null == dateList || dateList.size() == 0) {
            return false;
        }

        boolean isSucess = true;
        String startDateStr = dateList.get(0);

        Calendar today = Calendar.getInstance();

        try {
            Date startDate = SDF.parse(startDateStr);

            // The start date parses to midnight and is compared with the current instant, so today
            // or any earlier day is rejected and only tomorrow onward passes. Example: at 09:00,
            // today's midnight is earlier than now, so a selection starting today fails.
            if (today.getTime().getTime() > startDate.getTime()) {
                this.getView().showTipNotification(ResManager.loadKDString("只能标注明天及之后的日历。",
                        "WorkCalendarEditPlugin_11",
                        BOS_BD_FORMPLUGIN, new Object[0]));
                isSucess = false;
            } else {
                // The last element is taken as the range end, so dateList must run in ascending
                // order.
                String endDateStr = dateList.get(dateList.size() - 1);
                Date endDate = SDF.parse(endDateStr);
                // The validity bounds come from the model, where loadWorkCalendar stores the
                // earliest and latest loaded day.
                Date startvaliddate = (Date) this.getModel().getValue("startvaliddate");
                Date endvaliddate = (Date) this.getModel().getValue("endvaliddate");

                if (startvaliddate == null || endvaliddate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("获取当前组织的工作日历失败，请先设置工作日历。",
                            "WorkCalendarEditPlugin_7",
                            BOS_BD_FORMPLUGIN, new Object[0]));
                    isSucess = false;
                }

                // With both bounds present, the whole selection must lie inside them, checked
                // through its first and last elements.
                if (null != startvaliddate && null != endvaliddate && (startvaliddate.getTime() > startDate.getTime()
                        || endvaliddate.getTime() < endDate.getTime())) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能标注当前组织设置的有效期间之外的日历。",
                            "WorkCalendarEditPlugin_8",
                            BOS_BD_FORMPLUGIN, new Object[0]));
                    isSucess = false;
                }
            }
        } catch (ParseException e) {
            logger.info(e.getMessage());
        }

        return isSucess;
    }

    /**
     * 初始化行政组织树
     */
    private void initOrgTree() {
        TreeView orgtree = (TreeView) this.getControl(ORGTREE);
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("01");
        // Only the root node is added here; its children arrive through queryTreeNodeChildren when
        // it is expanded.
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
        orgtree.addNode(root);
        root.setIsOpened(true);
        // Focusing the root gives getFocusOrdId a node before any click, so the first load in
        // afterBindData targets the root organization.
        orgtree.focusNode(root);
    }

    /**
     * Opens a form with the given custom parameters. If the model holds a non-blank id, that
     * record is opened, in edit status only when the orgId parameter equals the model's dataorg.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (this.getModel().getValue("id") != null && String.valueOf(this.getModel().getValue("id")).trim().length() != 0) {
            // The model id is cast to String and parsed as a long, so it must hold a numeric
            // string whenever it is non-blank.
            param.setPkId(Long.parseLong((String) this.getModel().getValue("id")));
            Object orgId = params.get(ORGID);
            if (orgId != null && orgId.equals(this.getModel().getValue("dataorg"))) {
                param.setBillStatus(BillOperationStatus.EDIT);
            }
        }
        param.setCustomParams(params);
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * 加载空的工作日历
     *
     * @param year 某一年
     */
    private void loadEmptyWorkCalendar(int year) {
        // Shows the grid for a year without passing any day data, after syncing the model year and
        // the label.
        this.setCurYear(year);
        WorkCalendar workCalendar = this.getControl(WORKCALENDARAP);
        workCalendar.setYear(year);
        workCalendar.setData();
    }

    /**
     * 默认加载一年的数据
     *
     * @param year 某一年
     */
    private boolean loadWorkCalendar(int year) {
        boolean isLoaded = false;

        // Always targets the focused tree node, which also writes it to the model's org field.
        String orgId = this.getFocusOrdId();

        Map<String, String> orgMap = new HashMap<String, String>();
        // Only org is put in; dataorg and id are read back from this same map after the load call.
        orgMap.put("org", orgId);

        List<Map<String, String>> workDataList =
                kd.bd.assistant.plugin.basedata.WorkCalendarLoadService.loadWorkCalendar(orgMap, year);

        // Set whether or not any days load, so dataorg always reflects the latest lookup.
        this.getModel().setValue("dataorg", orgMap.get("dataorg"));

        // Any loaded day counts as success. The earliest and latest workDate then become the
        // validity range that markDateValidate enforces.
        if (workDataList != null && workDataList.size() > 0) {
            isLoaded = true;
            // The calendar id is kept for showForm, nextyear and generateNextYearEntry.
            this.getModel().setValue("id", orgMap.get("id"));

            // 获取有效期的开始和结束日期
            String startvaliddate = getMinDateFromWorkData(workDataList);
            String endvaliddate = getMaxDateFromWorkData(workDataList);
            // 界面上标注开始节点
            this.getModel().setValue("startvaliddate", startvaliddate);
            // 界面上标注结束节点
            this.getModel().setValue("endvaliddate", endvaliddate);

            // The control gets the year, then its day list, then renders.
            WorkCalendar workCalendar = this.getControl(WORKCALENDARAP);
            workCalendar.setYear(year);
            workCalendar.setWorkDataList(workDataList);
            workCalendar.setData();
        } else {
            // A blank id tells a later nextyear that the shown year has nothing to copy, and makes
            // showForm open without a primary key.
            this.getModel().setValue("id", "");
        }
        return isLoaded;
    }

    /**
     * 从数据中获取最晚的日期
     *
     * @param workDataList 工作日期数据集合
     */
    private String getMaxDateFromWorkData(List<Map<String, String>> workDataList) {
        String maxDate = null;

        // A null or empty list gives null.
        if (CollectionUtils.isEmpty(workDataList)) {
            return maxDate;
        }

        // Starts from the first entry and keeps any workDate that parses later; strings are
        // compared as parsed dates, not as text.
        maxDate = workDataList.get(0).get("workDate");

        for (Map<String, String> map : workDataList) {
            String workDate = map.get("workDate");

            try {
                if (SDF.parse(workDate).compareTo(SDF.parse(maxDate)) > 0) {
                    maxDate = workDate;
                }

            } catch (ParseException e) {
                // A single unparsable workDate makes the whole result null, even if the others
                // parsed.
                logger.error("getMaxDateFromWorkData error :" + e);
                return null;
            }
        }

        return maxDate;
    }

    /**
     * 从数据中获取最早的日期
     *
     * @param workDataList 工作日历的数据
     */
    private String getMinDateFromWorkData(List<Map<String, String>> workDataList) {
        String minDate = null;

        if (CollectionUtils.isEmpty(workDataList)) {
            return minDate;
        }

        // Mirror of getMaxDateFromWorkData with the comparison reversed; entries in the order
        // March, January, February of one year give the January entry.
        minDate = workDataList.get(0).get("workDate");

        for (Map<String, String> map : workDataList) {
            String workDate = map.get("workDate");

            try {
                if (SDF.parse(workDate).compareTo(SDF.parse(minDate)) < 0) {
                    minDate = workDate;
                }

            } catch (ParseException e) {
                logger.error("getMinDateFromWorkData error :" + e);
                return null;
            }
        }

        return minDate;
    }

    /**
     * 设置当前的年份为特定的值
     *
     * @param year 某一个特定的年
     */
    private void setCurYear(int year) {
        // Keeps the model year, which click and confirmCallBack parse back, in step with the
        // yearshow label.
        this.getModel().setValue("year", year);
        Label label = this.getControl("yearshow");
        label.setText(String.valueOf(year));
    }

    /**
     * 生成下一年的工作日历
     *
     * @param nextyear 下一年的年份
     */
    private void generateNextYearEntry(int nextyear) {
        // Uses the id left in the model; nextyear restores it before asking the user.
        Object id = this.getModel().getValue("id");
        MainEntityType type = EntityMetadataCache.getDataEntityType(BD_WORKCALENDAR);
        DynamicObject[] curWorkCalendarArr = BusinessDataServiceHelper.load(new Object[] {id}, type);

        // Nothing is extended if the record cannot be loaded.
        if (curWorkCalendarArr == null || curWorkCalendarArr.length == 0) {
            return;
        }

        DynamicObject curWorkCalendar = curWorkCalendarArr[0];

        // 管理到的年份替换
        curWorkCalendar.set("expiringyearto", nextyear);
        // 一直管理到12月
        int month = 12;
        // Together with the year set above, the calendar now runs through December of nextyear.
        curWorkCalendar.set("expiringmonthto", month);
        DynamicObjectCollection dateentry = curWorkCalendar.getDynamicObjectCollection(DATEENTRY);

        // With no existing rows nothing is generated; only the expiry fields are saved.
        if (dateentry != null && dateentry.size() > 0) {
            // 获取最后的时间
            int seq = dateentry.size();
            // The last row by position is taken as the latest day, so entries must be in date
            // order.
            DynamicObject lastObj = dateentry.get(seq - 1);
            Date lastWorkDate = lastObj.getDate(WORKDATE);
            Calendar smallDate = Calendar.getInstance();
            smallDate.setTime(lastWorkDate);
            // New rows begin the day after the last existing one.
            smallDate.add(Calendar.DAY_OF_MONTH, 1);

            // largeDate
            Calendar bigDate = Calendar.getInstance();
            // Day 1 is set first so that getActualMaximum reports December's length in nextyear;
            // the second set moves the end to December 31 at 00:00:00.
            bigDate.set(nextyear, month - 1, 1, 0, 0, 0);
            bigDate.set(nextyear, month - 1, bigDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);

            // 做差!
            int days = TimeUtils.daysBetween(smallDate, bigDate);
            // days is the TimeUtils.daysBetween count from the day after the last row to December
            // 31, and numbering continues after the last row. Example: with 100 existing rows the
            // first new seq is 101.
            this.genCurWorkCalendarEntity(curWorkCalendar, dateentry, days, seq + 1, smallDate);
        }

        // 保存已经存在的工作日历记录!
        SaveServiceHelper.save(new DynamicObject[] {curWorkCalendar});
    }

    /**
     * Fills the header fields a new calendar record gets: org and createorg from the given id,
     * enable "1", status "A", the current user as creator and modifier with one shared timestamp,
     * and every morning and afternoon begin and end hour and minute set to 0.
     */
    private void genEntityCommon(DynamicObject obj, String orgId) {
        obj.set("org", orgId);
        obj.set("createorg", orgId);
        obj.set("enable", "1");
        obj.set("status", "A");
        obj.set("creator", RequestContext.get().getUserId());

        Date date = new Date();
        obj.set("createtime", date);
        obj.set("modifier", RequestContext.get().getUserId());
        obj.set("modifytime", date);
        obj.set("minofendtimepm", 0);
        obj.set("hourofendtimepm", 0);
        obj.set("minofbegintimepm", 0);
        obj.set("hourofbegintimepm", 0);
        obj.set("minofendtimeam", 0);
        obj.set("hourofendtimeam", 0);
        obj.set("minofbegintimeam", 0);
        obj.set("hourofbegintimeam", 0);
    }

    /**
     * 生成空的工作日历内容
     *
     * @param dateentry 要填充日期的分录!
     * @param days      需要生成的天数。
     * @param seq       当前的序号!
     */
    private void genCurWorkCalendarEntity(DynamicObject curWorkCalendar, DynamicObjectCollection dateentry, int days,
                                          int seq, Calendar smallDate) {
        DynamicObject row;

        // 获取未来的日期数据标记!
        Object[] isRestDay = this.getRestDays(curWorkCalendar);
        // Both arrays are indexed Sunday = 0 to Saturday = 6, which matches DAY_OF_WEEK - 1 below.
        Object[] isHalfWorkDay = this.getHalfWorkDays(curWorkCalendar);

        // nextyear set dataorg before the confirm; it is the organization whose marks are looked
        // up and written again.
        String orgId = String.valueOf(this.getModel().getValue("dataorg"));
        // year is the year of the first new day; nextYear is the year the control shows at the
        // end.
        int year = smallDate.get(Calendar.YEAR);
        int nextYear = year + 1;
        Calendar nextYearCal = Calendar.getInstance();
        nextYearCal.set(Calendar.YEAR, nextYear);
        // Number of days in nextYear: 365, or 366 in a leap year.
        int nextYearDays = nextYearCal.getActualMaximum(Calendar.DAY_OF_YEAR);

        // Index of the first row sent to the control, counted back from the end. Example: with
        // days = 400 and a 365-day next year, rows 35 to 399 are sent. When days is smaller the
        // value is negative and every row is sent.
        int newxYearStart = days - nextYearDays;
        // 获取当前需要生成的工作日历中, 允许记录的日历标识!
        Map<String, Object> markDateMap = this.getMarkDateMap(orgId, year, days);

        Calendar curCal = Calendar.getInstance();
        // A one-element buffer, reused for each marked day passed to recordMarkWorkCalendar.
        List<String> dateList = new ArrayList<String>(markDateMap.size());
        List<Map<String, String>> workDataList = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            // 生成分录的默认数据!
            row = new DynamicObject(dateentry.getDynamicObjectType());

            // 序号从1开始计数! 因此i + 序号!
            row.set("seq", i + seq);
            Date workDate = smallDate.getTime();
            String workDateStr = SDF.format(workDate);
            row.set(WORKDATE, workDate);

            // 将比对的数据日期, 设置与查询的year一致, 否则无法获取
            curCal.setTime(workDate);
            // The mark map is keyed by dates in year, so each day is moved into year before
            // lookup: a day in nextYear picks up the mark set for the same month and day of year.
            curCal.set(Calendar.YEAR, year);
            String workDateKey = SDF.format(curCal.getTime());

            // 先从标记的日期的数据里面去找, 看是否能够找到!
            Object dateTypeObj = markDateMap.get(workDateKey);

            if (dateTypeObj != null) {
                // 用户放的时候人为标识的!
                String dateType = String.valueOf(dateTypeObj);

                row.set(DATETYPE, dateType);

                // 记录一下标识的日历!
                dateList.add(workDateStr);
                // Each inherited mark is also saved to the personalised record as a one-day mark,
                // through the same path as a user mark; the buffer is cleared after each call.
                this.recordMarkWorkCalendar(orgId, dateList, dateType);
                dateList.clear();
            } else {
                // 拿到周几的数字, 是从1开始的!
                int curDate = smallDate.get(Calendar.DAY_OF_WEEK) - 1;

                // 是否休息
                if ((Boolean) isRestDay[curDate]) {
                    // Unmarked days take the record's weekday defaults: rest gives "4", half day
                    // gives "2", otherwise "1"; rest wins when both flags are set.
                    dateTypeObj = "4";
                } else if ((Boolean) isHalfWorkDay[curDate]) {
                    // 是否半休
                    dateTypeObj = "2";
                } else {
                    // 全部工作日
                    dateTypeObj = "1";
                }

                row.set(DATETYPE, dateTypeObj);
            }

            dateentry.add(row);
            // The caller's Calendar is advanced in place, one day per row.
            smallDate.add(Calendar.DAY_OF_MONTH, 1);

            if (i >= newxYearStart) {
                Map<String, String> data = new HashMap<>();
                data.put("workDate", workDateStr);
                data.put("dateType", dateTypeObj == null ? "1" : dateTypeObj.toString());
                workDataList.add(data);
            }
        }

        // The control shows nextYear with only the rows chosen above; confirmCallBack then reloads
        // the same year from the saved data.
        WorkCalendar workCalendar = this.getControl(WORKCALENDARAP);
        workCalendar.setYear(nextYear);
        workCalendar.setWorkDataList(workDataList);
        workCalendar.setData();
    }

    /**
     * 获取指定时间范围内, 已经被标识过的工作日历!
     *
     * @param orgId 组织id
     * @param year  年份
     * @param days  天数
     * @return 返回的是一个Map结果!
     */
    private Map<String, Object> getMarkDateMap(String orgId, int year, int days) {
        // 最小的时间!
        Calendar startDate = Calendar.getInstance();
        // The range starts on January 1 of year; the time of day stays at now and is dropped when
        // SDF formats it.
        startDate.set(year, Calendar.JANUARY, 1);

        // 最大的时间
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.DATE, days);
        // This final set fixes the end at December 31 of year, so the range covers that one year.
        endDate.set(year, Calendar.DECEMBER, 31);

        // Both bounds are passed as SDF-formatted strings.
        return kd.bd.assistant.plugin.basedata.WorkCalendarLoadService.getMarkDateMap(orgId, SDF.format(startDate.getTime()), SDF.format(endDate.getTime()));
    }

    /**
     * 获取当前工作日历是否休息日的字段值
     *
     * @param obj 工作日历
     * @return 周日至周六是否休息的标记!
     */
    private Object[] getRestDays(DynamicObject obj) {
        // The order Sunday to Saturday matches Calendar.DAY_OF_WEEK minus 1, since SUNDAY is 1.
        Object[] isRestDay =
                {obj.get("issunrest"), obj.get("ismonrest"), obj.get("istuerest"), obj.get("iswedrest"),
                        obj.get("isthurest"), obj.get("isfrirest"), obj.get("issatrest")};
        return isRestDay;
    }

    /**
     * 获取当前工作日历是否半天工作的字段值
     *
     * @param obj 工作日历
     * @return 周日至周六是否半天工作的标记
     */
    private Object[] getHalfWorkDays(DynamicObject obj) {
        // Same Sunday-to-Saturday order as getRestDays, so one weekday index serves both arrays.
        Object[] isHalfWorkDay =
                {obj.get("ishalfsunrest"), obj.get("ishalfmonrest"), obj.get("ishalftuerest"), obj.get("ishalfwedrest"),
                        obj.get("ishalfthurest"), obj.get("ishalffrirest"), obj.get("ishalfsatrest")};
        return isHalfWorkDay;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the settings form opened with the RELOAD action is handled.
        if (RELOAD.equals(e.getActionId())) {
            // 弹出框以后再重新刷新一下!
            if (this.isExistCalendar()) {
                // A plain calendar now exists, so the focused organization's current year is
                // shown, or an empty grid if it has none.
                int year = Calendar.getInstance().get(Calendar.YEAR);
                this.setCurYear(year);

                if (!this.loadWorkCalendar(year)) {
                    loadEmptyWorkCalendar(year);
                }
            } else {
                // Still no plain calendar after the form closed, so the page closes, as when the
                // init dialog is cancelled.
                this.getView().close();
            }
        }
    }

    /**
     * 判断当前单据是否有“工作日历设置”的权限。
     *
     * @return insert , edit , view三个权限是否同时存在，用此来校验是否需要工作日历设置
     */
    private boolean hasWorkCalendarPerm() {

        // 当前树上聚焦的id值!
        String orgId = this.getFocusOrdId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The app id comes from how this form was opened and scopes all three permission checks.
        String appId = this.getView().getFormShowParameter().getAppId();
        
        // 查询工作日历权限分为三个点, 需要全部都有权限的时候才可以进行工作日历的处理!
        int hasNewPerm = PermissionServiceHelper.checkPermission(userId
                , Long.valueOf(orgId), appId, "bd_workcalendar", "47156aff000000ac");
        int hasDodifyPerm = PermissionServiceHelper.checkPermission(userId
                , Long.valueOf(orgId), appId, "bd_workcalendar", "4715a0df000000ac");
        int hasViewPerm = PermissionServiceHelper.checkPermission(userId
                , Long.valueOf(orgId), appId, "bd_workcalendar", "47150e89000000ac");

        // All three permission items on the focused organization must return 1; any other result
        // from any of them denies.
        if (hasNewPerm == 1 && hasDodifyPerm == 1 && hasViewPerm == 1) {
            return true;
        }

        return false;
    }

}
