/*
 * Adjusts an organization list: before its columns are built, duty-type columns are either shown
 * with their configured names or dropped, depending on each duty type's flags. When the form opens
 * with an orgFuncId parameter, the matching duty type's name becomes the form caption. That name
 * is also stored in the page cache under the page id plus ".orgF7Title". afterBindData reads it
 * back to title the filter container, so that title appears only after updateOrgViewAndTitle has
 * stored a name for this page.
 */
package kd.bos.orgview.orgunit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.org.OrgListPlugin;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitListPlugin extends OrgListPlugin {
    /**
     * Duty types whose category equals this value keep their columns hidden even when they are
     * enabled and visible.
     */
    private static final String BIZ_CATEGORY_OT = "2";//不显示的职能类型分类

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        addOtherDutyColumn(listColumns);
    }

    /**
     * 动态设置职能列和预设职能列是否显示，并设置职能列的标题
     * @param listColumns
     */
    private void addOtherDutyColumn(List<IListColumn> listColumns) {
        // A null or empty result returns before the loop, so no column is removed or renamed, not
        // even the preset columns.
        List<DynamicObject> bizObjList = OrgUtils.getAllOrgBizNameList();
        if(bizObjList == null || bizObjList.isEmpty()){
            return;
        }
        int bizCount = bizObjList.size();
        List<String> orgBizProAllList = new ArrayList<>(bizCount);
        List<String> orgBizProVisiableList = new ArrayList<>(bizCount);
        Map<String, String> orgBizNameMap = new HashMap<>(bizCount);
        // Every row's property name joins the full list, but only rows that are enabled, visible
        // and not of category "2" join the visible list. If a property name repeats, the map keeps
        // the last row's name.
        for(DynamicObject dutyObj : bizObjList){
            String fieldKey = dutyObj.getString("propertyname");
            orgBizProAllList.add(fieldKey);
            orgBizNameMap.put(fieldKey, dutyObj.getString("fname"));
            if (dutyObj.getBoolean("enable") && dutyObj.getBoolean("visiable") && !BIZ_CATEGORY_OT.equals(dutyObj.getString("category"))){
                orgBizProVisiableList.add(fieldKey);
            }
        }
        /*预设岗位*/
        addPresetBiz(orgBizProAllList);

        /*
         * 职能列中可见的设置标题，其余移除
         */
        Iterator<IListColumn> columnIterator = listColumns.iterator();
        // Columns whose key is not in the full list are left untouched. Removal goes through the
        // iterator so the list can shrink while it is being walked.
        while (columnIterator.hasNext()) {
            IListColumn listColumn = columnIterator.next();
            String fieldKey = listColumn.getListFieldKey();
            if(orgBizProAllList.contains(fieldKey)){
                if(orgBizProVisiableList.contains(fieldKey)) {
                    String fieldName = orgBizNameMap.get(fieldKey);
                    listColumn.setCaption(new LocaleString(fieldName));
                }else {
                    columnIterator.remove();
                }
            }
        }
    }

    /**
     * 添加预设管理岗位字段
     * @param orgBizProAllList
     */
    private void addPresetBiz(List<String> orgBizProAllList){
        // Adds fispresetbiz1 through fispresetbiz10, ten keys in all.
        for(int i=1; i<=10; i++){
            orgBizProAllList.add("fispresetbiz"+i);
        }
    }

    /**
     * 根据传入的职能类型更新标题
     * @param e
     */
    public void afterCreateNewData(EventObject e) {
        // The cast throws a ClassCastException if the parameter holds a non-String value. A
        // missing or blank value leaves the title unchanged.
        String orgFuncId = (String)this.getView().getFormShowParameter().getCustomParam("orgFuncId");
        updateOrgViewAndTitle(orgFuncId);
    }

    /**
     * 将缓存的标题设置到过滤容器
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // The key matches the one written in updateOrgViewAndTitle. A blank or absent entry leaves
        // the container's own title in place.
        String title = this.getPageCache().get(this.getView().getPageId() + ".orgF7Title");
        if (StringUtils.isNotBlank(title)){
            filterContainer.setTitle(new LocaleString(title));
        }
    }

    /**
     * 更新到当前的组织和标题
     *
     * @param orgFuncId
     */
    private void updateOrgViewAndTitle(String orgFuncId) {
        if (StringUtils.isBlank(orgFuncId)) {
            return;
        }
        // Looks up one bos_org_biz record whose number equals the passed id, using the cached
        // loader. If nothing matches, the caption and the cache are left untouched.
        QFilter filter1 = new QFilter("fnumber", "=", orgFuncId);
        QFilter[] filters = new QFilter[]{filter1};
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org_biz",
                "id,fname ", filters);
        if (dyOrg != null) {
            String name = dyOrg.getString("fname");
            // Both the show parameter and its form config get the name, and the page cache copy
            // lets the later afterBindData event reuse it.
            this.getView().getFormShowParameter().setCaption(name);
            this.getView().getFormShowParameter().getFormConfig().setCaption(new LocaleString(name));
            this.getPageCache().put(this.getView().getPageId() + ".orgF7Title", name);
        }
    }
}
