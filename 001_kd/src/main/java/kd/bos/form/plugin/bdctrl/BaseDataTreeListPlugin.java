/*
 * Drives a base-data tree list. When a tree grouped by a parent base-data property deletes rows,
 * the selection grows to include each descendant that shares a selected node's creating org, found
 * by long-number prefix. On node refresh, a use-range filter is added for the creating org from
 * the page cache, or for the lookup's use org. The toolbar new button under a leaf node first asks
 * the entity's control plugin whether children may be added. A new operation clears the list
 * selection and refreshes it.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * 基础资料树列表
 */
public class BaseDataTreeListPlugin extends TemplateTreePlugin {
    /**
     * Descendants are matched by this field starting with a node's value plus a dot, so 01.02.03
     * matches the prefix 01.02.
     */
    private static final String LONGNUMBER = "longnumber";
    /**
     * Key of the bill list control that is cleared and refreshed on a new operation.
     */
    public static final String BILLLISTAP = "billlistap";

    /*自定义删除操作，可以补偿删除的节点，并返回给billList做删除操作。*/
    @Override
    public ListSelectedRowCollection deleteOperation(BeforeDoOperationEventArgs args) {
        // The original selection is returned unchanged when the group property is not a parent
        // base-data property, or when the entity has no longnumber property (deleteCol is null).
        ListSelectedRowCollection sortListSelectedRowCollection = args.getListSelectedData();

        GroupProp props = this.getTreeListView().getTreeModel().getGroupProp();
        // do deleting logic only for parentBasedata
        if ((Object) props instanceof ParentBasedataProp) {
            BasedataEntityType entityType = (BasedataEntityType) props.getEntityType();
            String primaryKey = entityType.getPrimaryKey().getName();
            // 加上所有子节点
            DynamicObjectCollection deleteCol = this.getChildrenDynamicObject(args, entityType);

            // Rows are rebuilt from the query ordered by long number descending, so a node's
            // descendants come before it. contains() drops a node that appears twice.
            if (deleteCol != null) {
                // 如果DynamicObjectCollection不为空 则需要取选中节点所有及所有子节点构建selectedRows
                // 除去子节点在选中节点里的情况
                sortListSelectedRowCollection = new ListSelectedRowCollection();
                for (DynamicObject dynamicObject : deleteCol) {
                    ListSelectedRow rows = new ListSelectedRow(dynamicObject.get(primaryKey));
                    if (!sortListSelectedRowCollection.contains(rows)) {
                        sortListSelectedRowCollection.add(rows);
                    }
                }
            }
        }
        return sortListSelectedRowCollection;
    }

    /**
     * 根据选中的节点取选中节点及子节点DynamicObjectCollection
     */
    public DynamicObjectCollection getChildrenDynamicObject(BeforeDoOperationEventArgs args,
                                                            BasedataEntityType entityType) {
        // Each selected primary key must be a Long for the cast below.
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        // 组织删除节点及下级节点
        Long[] ids = new Long[listSelectedRowCollection.size()];

        for (int i = 0; i < listSelectedRowCollection.size(); i++) {
            ids[i] = (Long) listSelectedRowCollection.get(i).getPrimaryKeyValue();
        }
        return getChildrenDynamicObject(ids, entityType);
    }

    /**
     * 根据id 获取所有子节点及自身
     */
    private DynamicObjectCollection getChildrenDynamicObject(Long[] ids, BasedataEntityType entityType) {
        // Runs two queries. The first loads the selected rows to read their long numbers and
        // creating orgs. The second loads every row whose long number starts with one of those
        // plus a dot, or whose id was selected, limited to the collected creating orgs. Returns
        // null when the entity has no longnumber property.
        ORM orm = ORM.create();
        String number = entityType.getNumberProperty();
        // 只有存在longnumber的才继续
        if (entityType.getProperty(LONGNUMBER) != null) {
            String entityName = entityType.getName();
            String selectFields = "id,longnumber,parent.longnumber," + number + ",enable,createorg.id";
            String orderBy = LONGNUMBER + " desc";
            QFilter[] filters = {new QFilter("id", "in", ids)};

            // 查询该对象出来，以便查找出所有子节点
            DynamicObjectCollection collection = orm.query(entityName, selectFields, filters,orderBy);

            // 取出选中节点的长编码
            List<String> list = new ArrayList<>();
            //构造父节点的组织集合
            Set<Long> createOrgIds = new HashSet<>();
            // A row with a blank long number adds neither a prefix nor a creating org.
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                // 判断longnumber非空
                if (dynamicObject.getString(LONGNUMBER) != null
                        && !"".equals(dynamicObject.getString(LONGNUMBER).trim())) {
                    list.add(dynamicObject.getString(LONGNUMBER));
                    createOrgIds.add(dynamicObject.getLong("createorg.id"));
                }
            }
            String longNumberDLM = ".";

            selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
            QFilter baseQfilter = null;
            QFilter idRangeFilter = null;
            //只需要创建组织相同的数据
            if (createOrgIds.size() > 0) {
                // Children whose creating org differs from every selected node's org are left out,
                // even when they sit under a selected node.
                idRangeFilter = new QFilter("createorg", "in", createOrgIds);
            }
            // Example: selected long numbers 01 and 03 give longnumber like 01.% OR like 03.%. The
            // trailing dot keeps 010 from matching as a child of 01.
            if (list.size() > 0) {
                baseQfilter = new QFilter(LONGNUMBER, 
                		"like", list.get(0) + longNumberDLM + "%");
            }
            if (baseQfilter != null) {
                for (int i = 1; i < list.size(); i++) {
                    QFilter tempQfilter = new QFilter(LONGNUMBER, 
                    		"like", list.get(i) + longNumberDLM + "%");
                    baseQfilter.or(tempQfilter);
                }
            }

            // The selected ids are OR-ed in so the selected nodes themselves are returned, not
            // only their children.
            for (Long id : ids) {
                if (baseQfilter == null) {
                    baseQfilter = new QFilter("id", "=", id);
                } else {
                    baseQfilter.or(new QFilter("id", "=", id));
                }
            }

            // Reached only when ids is empty, since each id otherwise adds a filter.
            if (baseQfilter == null) {
                // 直接返回该对象
                return collection;
            }
            // The filter array pairs the tree match with the creating-org restriction, which is
            // null when no creating org was collected.
            return orm.query(entityName, selectFields, new QFilter[]{baseQfilter, idRangeFilter},orderBy);
        }
        return null;
    }

    /**
     * The page cache's createOrg holds the current org id as text, and an empty value means 0. In
     * lookup mode, the lookup's use org replaces it. The resulting use-range filter is appended to
     * the tree model's filter after the base refresh.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // 树上过滤
        // 根据创建组织过滤
        Long useOrg = StringUtils.isEmpty(getPageCache().get("createOrg")) ? Long.valueOf(0) :
                Long.parseLong(getPageCache().get("createOrg"));
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        // 当通过查找打开该基础资料时,过滤条件不同
        if (listShowParameter.isLookUp()) {
            useOrg = listShowParameter.getUseOrgId();
        }
        QFilter baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(this.getEntityNumber(),
                useOrg);
        ITreeModel treemodel = this.getTreeListView().getTreeModel();
        treemodel.getTreeFilter().add(baseDataUseRangefilter);
    }

    /**
     * Maps the list's bill form id to its entity type id through the form metadata cache.
     */
    private String getEntityNumber() {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
    }

    /**
     * Only the toolbar new button is checked. The current node id is parsed as a Long, and any id
     * that fails to parse becomes 0 and skips the check.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemkey = evt.getItemKey();
        // 单据列表工具栏上的新增按钮
        if ("tblnew".equals(itemkey)) {
            ITreeModel treeModel = this.getTreeModel();
            GroupProp prop = this.getTreeModel().getGroupProp();
            String entityId = prop.getBaseEntityId();
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            Long parentId = 0L;
            try {
                parentId = Long.valueOf(currentNodeId);
            } catch (Exception e) {
                // 转换失败不作处理
                parentId = 0L;
            }
            // 仅当父节点存在，且为叶子节点时才校验
            if (parentId != 0L) {
                // Only a leaf parent is checked, since adding under it would give it its first
                // child. The control plugin returns failing ids mapped to messages. If any come
                // back, the first message is shown and the click is cancelled.
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityId);
                boolean isleaf = parent.getBoolean("isleaf");
                if (isleaf) {
                    IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
                    if (baseDataCtrlPlugin != null) {
                        List<Long> dataIds = new ArrayList(1);
                        dataIds.add(parentId);
                        Map<Long, String> checkResult = baseDataCtrlPlugin.checkBeforeAddSubData(entityId, dataIds);
                        if (checkResult != null && checkResult.size() > 0) {
                            // 存在校验错误，校验失败
                            String errorMsg = String.format(ResManager.loadKDString("新增失败，原因：上级校验失败。%s",
                                    "BaseDataTreeListPlugin_0", "bos-bd-formplugin", new Object[0]),
                                    checkResult.values().iterator().next());
                            this.getView().showTipNotification(errorMsg);
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }

        }
    }

    /**
     * Whenever the operation type is new, the bill list control's selection is cleared and the
     * list reloaded.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        //点击新增菜单按钮处理
        FormOperate operate = (FormOperate) args.getSource();
        // 新增
        if ("new".equalsIgnoreCase(operate.getType())) {
            // 清空BillList(AP)选择行，刷新单据
            BillList billList = this.getControl(BILLLISTAP);
            billList.clearSelection();
            billList.refresh();
        }

    }

}
