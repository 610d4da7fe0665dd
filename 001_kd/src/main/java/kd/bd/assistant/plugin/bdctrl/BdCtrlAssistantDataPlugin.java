/*
 * Form plugin for an assistant-data record that keeps the parent picker, the group and the
 * creation organization in line with where the form was opened from. When a record is created, the
 * group comes from the _Assistant_Group_ parameter or else from the tree node selected in the
 * parent list. The creation org comes from the parent page's cache. After binding, a
 * tree_parent_id parameter can set one more field. Each time the parent F7 list opens, it is
 * limited to records that share the current group and creation org, so both fields need values
 * before the parent is picked.
 */
package kd.bd.assistant.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 辅助资料插件
 *
 */
public class BdCtrlAssistantDataPlugin extends AbstractBasePlugIn {
    /**
     * 分组字段
     */
    public static final String GROUP_NUMBER = "datatype";
    /**
     * 父节点字段
     */
    public static final String PARENT_ID = "parent";
    /**
     * Page-cache key read from the parent view; its case differs from the model property key on
     * the next line.
     */
    private static final String CREATEORG = "createOrg";
    private static final String PROP_CREATEORG = "createorg";

    private static final String ENTITY_BDCTRLASSISTDATA = "bd_ctrlassistdata";

    @Override
    public void initialize() {
        BasedataEdit parent = this.getControl(PARENT_ID);
        // f7选择时，只显示同创建组织、同分组的辅助资料
        parent.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Both values are read at the moment the picker opens, so any earlier change to group
            // or org is reflected. If either value is empty, no filter is added.
            Object datatype = this.getModel().getValue(GROUP_NUMBER);
            Object createorg = this.getModel().getValue(PROP_CREATEORG);
            if (createorg != null && datatype != null) {
                // Stays 0 unless the value is a DynamicObject, in which case its primary key is
                // parsed to a Long; the same holds for datatypeid below.
                Long createorgid = 0L;
                if (createorg instanceof DynamicObject)
                    createorgid = Long.parseLong(((DynamicObject)createorg).getPkValue().toString());

                Long datatypeid = 0L;
                if (datatype instanceof DynamicObject)
                    datatypeid = Long.parseLong(((DynamicObject)datatype).getPkValue().toString());

                QFilter createOrgFilter = new QFilter(PROP_CREATEORG, "=",
                        createorgid);

                QFilter datatypeFilter = new QFilter(GROUP_NUMBER, "=", datatypeid);
                // Only ids are queried, and they become an id-in filter on the picker list. When
                // no record matches, the filter gets an empty id list.
                DynamicObjectCollection bdctrlassistdatas = QueryServiceHelper.query(ENTITY_BDCTRLASSISTDATA,"id",
                        new QFilter[] { createOrgFilter, datatypeFilter });
                List<Long> viewOrgIds = new ArrayList<>();
                if (null != bdctrlassistdatas) {
                    for (DynamicObject bdctrlassistdata : bdctrlassistdatas) {
                        if (bdctrlassistdata.get("id") == null) {
                            continue;
                        }
                        viewOrgIds.add(bdctrlassistdata.getLong("id"));
                    }
                }
                QFilter qfilter = new QFilter("id", "in", viewOrgIds);
                ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(qfilter);
            }
        });

        // 更新父节点控件元数据，将 item 的 qan 置为 false
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> mapQin = new HashMap<>();
        mapQin.put("qan", Boolean.FALSE);
        map.put("item", mapQin);
        this.getView().updateControlMetadata(PARENT_ID, map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Custom parameter passed by the opener; when it is present it is used instead of the tree
        // node of the parent list.
        String asstTypeId = (String) getView().getFormShowParameter().getCustomParam("_Assistant_Group_");
        String currentNodeId = null;
        // The parent view is fetched without plugins and may be null. It supplies both the tree
        // node and the page cache used below.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());

        // 传入了辅助资料分组时，直接使用该分组
        if (asstTypeId != null) {
            this.getModel().setValue(GROUP_NUMBER, asstTypeId);
        } else if (parentView instanceof ListView){

            ListView listView = (ListView)parentView;
            if (listView != null) {
                currentNodeId = (String)listView.getTreeListView().getTreeModel().getCurrentNodeId();
                // 点击云节点/根节点,不设置默认值 普通节点 自动带分组数据
                if (!StringUtils.isBlank(currentNodeId) && !currentNodeId.startsWith("cloud_") && !currentNodeId.startsWith("app_") && !"myroot".equals(currentNodeId)) {
                    this.getModel().setValue(GROUP_NUMBER, currentNodeId);
                }
            }
        }

        // 从父页面缓存读取创建组织
        String createOrg = null;
        if (parentView != null){
            IPageCache pageCache = parentView.getService(IPageCache.class);
            // The parent page keeps the creation org id under createOrg as a decimal string. It is
            // parsed to a Long, so a non-numeric value throws NumberFormatException.
            createOrg = pageCache.get(CREATEORG);
        }
        if (createOrg != null) {
            this.getModel().setValue("createorg", Long.parseLong(createOrg));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // tree_parent_id carries a map whose key entry names the model field and whose value entry
        // holds the value. Values containing cloud_ are skipped, so a cloud node is never written
        // into the field.
        Map<String, Object> parentInfo = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("tree_parent_id");
        if (parentInfo != null) {
            String fieldKey = (String) parentInfo.get("key");
            String value = (String) parentInfo.get("value");
            if (value.contains("cloud_")) {
                return;
            }
            this.getModel().setValue(fieldKey, value);

        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //分组显示更改
        //按分组id重新设置分组字段
        Object source = e.getSource();
        // The event source is cast to BaseView. The loaded entity's raw datatype_Id is then
        // written back into the group field, so that field is set again from the stored id.
        BaseView view=(BaseView)source;
        Object dataEntity = view.getModel().getDataEntity();
       Long fid=((DynamicObject)dataEntity).getLong("datatype_Id");
        this.getModel().getValue(GROUP_NUMBER);
        this.getModel().setValue(GROUP_NUMBER, fid);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns on the unsaved-change check when the form is closed.
        e.setCheckDataChange(true);
    }

}
