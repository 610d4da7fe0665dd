/*
 * A field picker for field permissions, served by an in-memory data provider instead of stored
 * rows. The list is bound to the perm_choosefieldpage entity. The provider asks
 * ChoiceFieldPageCustomQuery for the fields of the entity named in "paramEntityName", builds one
 * row per field and returns only the requested page. It also stores the total in the page cache
 * under "totalColumn_<entity>". The count methods read that cached total, so getData must have run
 * for the entity before any count is asked.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.query.ChoiceFieldPageCustomQuery;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 字段权限时选择字段
 */
public class ChooseFieldPlugin extends AbstractListPlugin implements PagerClickListener {
    private static final String PERM_CHOOSEFIELDPAGE_ENTITY = "perm_choosefieldpage"; // 临时表单实体标识

    @Override
    public void initialize() {
        super.initialize();
        // Points the "billlistap" list at the picker entity, so rows built by the provider match
        // its metadata.
        BillList bList = this.getControl("billlistap");
        bList.setBillFormId(PERM_CHOOSEFIELDPAGE_ENTITY);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Each time the list builds its data source, the custom provider replaces the default one.
        args.setListDataProvider(new ChooseFieldProviderImpl());
    }

    class ChooseFieldProviderImpl extends ListDataProvider {

        public DynamicObjectCollection getData(int start, int limit) {
            ChoiceFieldPageCustomQuery customQuery = new ChoiceFieldPageCustomQuery();
            String number = (String) ChooseFieldPlugin.this.getView().getFormShowParameter()
                    .getCustomParam("paramEntityName"); // 基础面板供数时把前一个面板对象标识参数传过来

            Collection<String> ids = (Collection) ChooseFieldPlugin.this.getView().getFormShowParameter().getCustomParam(
                    "paramAllReadySelectedPropertyNameSet");// 之前已选择的字段

            Map<String, Object> formViewCustomParam = ChooseFieldPlugin.this.getView().getFormShowParameter().getCustomParams();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(number);

            // Filters are split: an "id" filter with an array value becomes the selected id list,
            // and every other filter is rendered as text and ANDed onto "1=1". For example, id in
            // (a,b) plus one other filter gives [a,b] and "1=1 and <that filter>". selectedIDs
            // stays null when there are no filters.
            List<QFilter> filters = getQFilters(); // 获取过滤条件进行筛选
            List<String> selectedIDs = null;
            StringBuilder filterStr = new StringBuilder("1=1");

            if (filters != null && !filters.isEmpty()) {
                selectedIDs = new ArrayList<>();
                for (QFilter qFilter : filters) {
                    // An "id" filter whose value is not an array goes to the text branch instead.
                    if (qFilter.getProperty().equals("id") && qFilter.getValue() instanceof Object[]) {
                        Object[] objs = (Object[]) qFilter.getValue();
                        for (int i = 0; i < objs.length; i++) {
                            selectedIDs.add(objs[i].toString());
                        }
                    } else {
                        String str = qFilter.toCurrentString();
                        filterStr.append(" and " + str);
                    }
                }
            }
            // The query receives the entity type, the ids (possibly null), all custom params and
            // the combined filter text, and returns one map per field.
            List<Map<String, String>> propertyMap = customQuery.parseProperty(mainEntityType, selectedIDs, formViewCustomParam, filterStr.toString());
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("perm_choosefieldpage"), null);
            int i = 0;
            for (Map<String, String> propMap : propertyMap) {
                String fieldId = propMap.get("field_id");
                String fieldNumber = propMap.get("field_name");
                String fieldEntNum = propMap.get("field_entityNum");
                DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(PERM_CHOOSEFIELDPAGE_ENTITY);
                String idStr = "";
                // The row id joins field id, field name and, when present, the entity number with
                // "||", giving "f1||name||ent" or "f1||name".
                if (StringUtils.isNotEmpty(fieldEntNum)) {
                    idStr = fieldId + "||" + fieldNumber + "||" + fieldEntNum;
                } else {
                    idStr = fieldId + "||" + fieldNumber;
                }
                dObj.set("id", idStr);
                dObj.set("fieldid", fieldId);
                dObj.set("fieldnumber", fieldNumber);

                // Paging happens in memory: every row is built, but only indices start to
                // start+limit-1 are kept; with start 20 and limit 10, rows 20 to 29 are returned,
                // or fewer if the list is shorter.
                if (i >= start && i < start + limit) {
                    col.add(dObj);
                }
                i++;
            }
            // 设置总数，用于分页
            getQueryResult().setDataCount(propertyMap.size());
            // 由于是动态表没有持久化存储需要缓存总数
            ChooseFieldPlugin.this.getPageCache().put("totalColumn_" + number, String.valueOf(propertyMap.size()));
            getQueryResult().setCollection(col);
            return col;
        }

        @Override
        public int getDataCount() {
            return getRealCount();
        }


        @Override
        public int getRealCount() {
            String number = (String) ChooseFieldPlugin.this.getView().getFormShowParameter()
                    .getCustomParam("paramEntityName");
            // This reads the total that getData cached; if getData has not yet run for this
            // entity, the cache holds no value and parsing it throws.
            return Integer.parseInt(ChooseFieldPlugin.this.getPageCache().get("totalColumn_" + number));
        }

        /**
         * getDataCount and getBillDataCount both resolve to the same cached total.
         */
        @Override
        public int getBillDataCount() {
            return getDataCount();
        }

        @Override
        public List<SummaryResult> getSummaryResults() {
            // No summary results are supplied for this list.
            return null;
        }
    }


    /**
     * The pager needs no handling here, since the provider already cuts each page by start and
     * limit.
     */
    @Override
    public void pagerClick(PagerClickEvent event) {
    }

}
