/*
 * Drives a dialog that assigns one or more base-data records to additional organizations.
 * initialize reads the show parameters (record ids, entity number, current org, query flag) and
 * loads the create org, admin org and control strategy of the first record. It then limits the org
 * list to assignable orgs, leaving out the admin and create orgs. Outside query mode it also wires
 * row clicks, paging and the OK button. search rebuilds the list filter and caches the search
 * fields and text in the page cache, so the pager handler can reapply the same filter when the
 * page changes. On OK, the selected orgs that a duplicate check rejects are dropped, the rest are
 * batch-assigned, and a warning is shown if any were dropped.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * 分配操作插件类
 * <p>
 * 一个基础资料可以同时分配到多个组织
 */
public class AssignOrgPlugin extends AbstractFormPlugin implements ListRowClickListener, SearchEnterListener {
    /**
     * 组织实体标识
     */
    public static final String BD_ORG = "org";
    /**
     * 要分配的基础资料实体标识
     */
    public static final String Entity_Number = "entityNumber";
    /**
     * 使用组织-当前组织标识
     */
    public static final String USEORGID = "useOrgId";


    /**
     * 确定按钮
     */
    public static final String BTN_OK = "btnok";

    /**
     * 基础资料列表
     */
    public static final String BILLLIST_AP = "billListap";


    /**
     * 多语言资源所属项目
     */
    public static final String BOS_FORM_BUSINESS = "bos-form-business";
    /**
     * 当前组织
     */
    private Long useOrgId = null;
    /**
     * 管理组织
     */
    private Long adminOrgId = null;
    /**
     * 创建组织
     */
    private Long createOrgId = null;
    /**
     * 控制策略
     */
    private String ctrlType = null;

    /**
     * The org fields are loaded only while useOrgId or ctrlType is still null. They come from the
     * first id alone, so that record's create org, admin org and strategy stand for every record
     * being assigned.
     */
    @Override
    public void initialize() {
        super.initialize();
        String entityNumber = null;
        if (useOrgId == null || ctrlType == null) {
            List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
            entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(Entity_Number);
            DynamicObject data = QueryServiceHelper.queryOne(entityNumber, "id, createorg, org, ctrlstrategy", new QFilter[]{new QFilter("id", "=", ids.get(0))});

            // The useOrgId parameter may arrive as an Integer or a Long, and both are widened to
            // Long. Any other type leaves useOrgId null.
            if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Integer) {
                useOrgId = ((Integer) this.getView().getFormShowParameter().getCustomParam(USEORGID)).longValue();
            } else if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Long) {
                useOrgId = (Long) this.getView().getFormShowParameter().getCustomParam(USEORGID);
            }
            createOrgId = data.getLong("createorg");
            adminOrgId = data.getLong("org");
            ctrlType = data.getString("ctrlstrategy");
        }
        // In query mode the OK button is hidden and no row or pager listeners are added, so
        // nothing can be assigned.
        boolean isQuery = (Boolean) this.getView().getFormShowParameter().getCustomParam("query");
        if (isQuery) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_OK});
        } else {
            BillList billList = this.getControl(BILLLIST_AP);
            billList.addListRowClickListener(this);
            // This copy exists because the anonymous pager listener can only capture an
            // effectively final variable.
            String finalEntityNumber = entityNumber;
            billList.addPagerClickListener(new PagerClickListener() {
                @Override
                public void pagerClick(PagerClickEvent pagerClickEvent) {
                    // The pager handler rebuilds the filter only when search has stored non-blank
                    // text. Without that text, paging keeps the list's current filter.
                    String searchfiled = getPageCache().get("searchfiled");
                    // When the entity has no strategy view schema, the value "16" is parsed and
                    // used as the view id instead.
                    if (StringUtils.isNotBlank(searchfiled)) {
                        // 控制策略查询视图
                        String viewSchema = BaseDataServiceHelper.getCtrlStgyViewSchema(finalEntityNumber);
                        // 通过查询视图查询可分配组织id集
                        List<Long> ids = BaseDataServiceHelper.getAssignDesOrgs(useOrgId, ctrlType, Long.parseLong(
                                StringUtils.isBlank(viewSchema) ? "16" : viewSchema));
                        QFilter idFilter = new QFilter("id", "in", ids);
                        String filedlistStr = getPageCache().get("filedList");
                        if (StringUtils.isNotBlank(filedlistStr)) {
                            List<String> filedList = SerializationUtils.fromJsonString(filedlistStr,List.class);
                            // With fields ["name","number"] and text "abc", the filter becomes id
                            // in ids AND (name like %abc% OR number like %abc%).
                            QFilter orFilter = new QFilter(filedList.get(0), "like", "%" + searchfiled + "%");
                            for (int i = 1; i < filedList.size(); i++) {
                                QFilter filter = new QFilter(filedList.get(i), "like", "%" + searchfiled + "%");
                                orFilter = QFilter.or(orFilter, filter);
                            }
                           billList.setFilter(idFilter.and(orFilter));
                        }
                    }
                }
            });
            this.addClickListeners(BTN_OK);
        }
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        // Here the view id is the primary key of getCtrlview, whereas search and the pager handler
        // use getCtrlStgyViewSchema.
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
        //通过查询视图查询可分配组织id集
        List<Long> ids = BaseDataServiceHelper.getAssignDesOrgs(useOrgId, ctrlType, (Long) ctrlview.getPkValue());
        // Passing a Long selects List.remove(Object) rather than removal by index. Each call drops
        // the first matching id, if present.
        ids.remove(adminOrgId);
        ids.remove(createOrgId);
        BillList billList = this.getControl(BILLLIST_AP);
        // Adding to the filter parameter's QFilters applies the restriction from the list's first
        // load.
        billList.getFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals(BTN_OK)) {

            BillList billList = this.getControl(BILLLIST_AP);
            ListSelectedRowCollection col = billList.getSelectedRows();
            // With no rows selected, only a tip is shown and nothing is assigned.
            if (col.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织", "AssignOrgPlugin_0", BOS_FORM_BUSINESS, new Object[0]));
                return;
            }
            List<Long> dataIDs = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
            List<String> numberList = (List<String>) this.getView().getFormShowParameter().getCustomParam("numbers");
            List<Long> orgIDs = new ArrayList(10);
            String entity = (String) this.getView().getFormShowParameter().getCustomParam(Entity_Number);
            for (ListSelectedRow row : col) {
                // The primary key goes through String.valueOf before parsing, so any key type
                // whose text is numeric becomes a Long.
                orgIDs.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }
            /*
            处理选中组织去重
             */
            Set<Long> orgIds = new HashSet(orgIDs.size());
            // Set to true when at least one selected org is rejected as a duplicate.
            boolean flag = false;
            for (Long orgID : orgIDs) {
                Boolean isDuplicate = Boolean.FALSE;
                // The plugin lookup depends only on the entity, yet it is repeated for every org.
                IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
                if (baseDataCtrlPlugin != null) {
                    // The entity's own plugin checks duplicates against the data ids. A null
                    // result means it gave no verdict, so the helper then checks against the
                    // record numbers.
                    isDuplicate = baseDataCtrlPlugin.chectDuplicate(entity, orgID, dataIDs);
                }
                if (isDuplicate == null){
                    isDuplicate = BaseDataServiceHelper.chectDuplicate(entity, orgID, numberList);
                }

                // Rejected orgs are left out. The HashSet also collapses repeated org ids.
                if (!isDuplicate) {
                    orgIds.add(orgID);
                } else {
                    flag = true;
                }
            }

            // The batch assignment runs even if every org was rejected, in which case it receives
            // an empty list.
            BaseDataServiceHelper.batchAssign(entity, useOrgId, dataIDs, new ArrayList<>(orgIds));
            if (flag) {
                // The warning stays visible for 2000 ms. The orgs that passed the check have
                // already been assigned at this point.
                this.getView().showTipNotification(ResManager.loadKDString("目标组织存在相同编码的基础数据！","AssignOrgPlugin_1", BOS_FORM_BUSINESS, new Object[0]), 2000);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AssignOrgPlugin_2", BOS_FORM_BUSINESS, new Object[0]));
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * The selected-items panel is cleared and refilled from the full current selection, so
     * deselected rows disappear. Each item uses the primary key as its value and the row name as
     * its text.
     */
    @Override
    public void listRowClick(ListRowClickEvent arg) {
        ListSelectedRowCollection col = arg.getListSelectedRowCollection();

        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        f7SelectedList.removeAllItems();
        List<ValueTextItem> items = new ArrayList(10);
        for (ListSelectedRow row : col) {
            ValueTextItem item = new ValueTextItem(String.valueOf(row.getPrimaryKeyValue()), row.getName());
            items.add(item);
        }
        f7SelectedList.addItems(items);
    }

    @Override
    public void search(SearchEnterEvent arg) {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(Entity_Number);
        // 控制策略查询视图
        String viewSchema = BaseDataServiceHelper.getCtrlStgyViewSchema(entityNumber);
        // 通过查询视图查询可分配组织id集
        List<Long> ids = BaseDataServiceHelper.getAssignDesOrgs(useOrgId, ctrlType, Long.parseLong(StringUtils.isBlank(viewSchema) ? "16" : viewSchema));
        BillList billList = this.getControl(BILLLIST_AP);
        List<Map<String, Object>> searchFields = arg.getSearchFields();
        // 构造id过滤条件
        QFilter idFilter = new QFilter("id", "in", ids);
        // A null search-field list resets the list to the id filter alone.
        if (searchFields == null){
            billList.setFilter(idFilter);
        } else {
            // Only the first search-field entry and its first value are used.
            List<String> filedList = (List<String>) ((Map)searchFields.get(0)).get("fieldName");
            List<String> text = (List<String>) ((Map)searchFields.get(0)).get("value");
            String filelistStr = SerializationUtils.toJsonString(filedList);
            // The field list is stored as JSON, and the pager handler deserializes it to rebuild
            // the same OR filter.
            getPageCache().put("filedList",filelistStr);
            getPageCache().put("searchfiled", text.get(0));
            // 构造名称或编号过滤条件
            QFilter orFilter = new QFilter(filedList.get(0), "like", "%" + text.get(0) + "%");
            for (int i = 1; i < filedList.size(); i++) {
                QFilter filter = new QFilter(filedList.get(i), "like", "%" + text.get(0) + "%");
                orFilter = QFilter.or(orFilter, filter);
            }
            billList.setFilter(idFilter.and(orFilter));
        }
        // The refresh is needed to reload the rows under the new filter.
        billList.refresh();
    }
}
