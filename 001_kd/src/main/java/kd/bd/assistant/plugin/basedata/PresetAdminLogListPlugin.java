/*
 * Shows the preset-data log rows for one version log and highlights cells that hold changes.
 * setFilter reads versionLogId from the parent view's page cache and restricts presetlogid to it.
 * afterBindData finds field values on the current page that contain "→". It passes each one's
 * absolute row index and field names to PresetDataGuideService.getCellStyles and applies the
 * styles returned.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

public class PresetAdminLogListPlugin extends AbstractListPlugin {

    private static final String VERSION_LOG_ID = "versionLogId";
    private static final String PRESET_LOG_ID = "presetlogid";


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        String logId = this.getView().getParentView().getPageCache().get(VERSION_LOG_ID);
        // Without a cached id no extra filter is added. A cached id must be numeric for
        // Long.parseLong.
        if (StringUtils.isEmpty(logId)) {
            return;
        }
        qFilters.add(new QFilter(PRESET_LOG_ID, "=", Long.parseLong(logId)));
    }

    @Override
    public void afterBindData(EventObject e) {
        BillList billList = (BillList) this.getControl("billlistap");
        DynamicObjectCollection dynamicObjects = billList.getListModel().getQueryResult().getCollection();
        //获取list字段
        List<String> fields = billList.getListFields().stream().map(ListField::getFieldName)
                .collect(Collectors.toList());

        // An empty page leaves the list unstyled.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Map<Integer, List<String>> changeCellMap = new HashMap<>(16);
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            // Every list field must give a non-null string, because each value is tested for the
            // arrow.
            List<String> changeColumns = fields.stream()
                    .filter(field -> dynamicObject.getString(field).contains("→"))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(changeColumns)) {
                // Row keys are absolute. On page 3 with 20 rows per page, row 4 of the page is
                // stored as 44.
                changeCellMap.put(getStartLine() + i, changeColumns);
            }
        }
        ArrayList<CellStyle> changeCellStyles = PresetDataGuideService.getCellStyles(changeCellMap);
        if (!CollectionUtils.isEmpty(changeCellStyles)) {
            billList.setCellStyle(changeCellStyles);
        }
    }

    /**
     * Page indexes start at 1, so an index of 0 or 1 gives offset 0, and page n gives (n - 1)
     * times the rows per page.
     */
    private int getStartLine() {
        BillList billList = (BillList) this.getControl("billlistap");
        AbstractGrid.GridState entryState = billList.getEntryState();
        if (entryState.getCurrentPageIndex() <= 1) {
            return 0;
        }
        return (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
    }
}
