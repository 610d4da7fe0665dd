/*
 * Limits a change-log list to one version log and paints the changed cells red. setFilter reads
 * the log id from the parent view's page cache, under the same key that PresetVersionLogListPlugin
 * writes before it opens a log form, and adds it as a filter on presetlogid. afterBindData scans
 * each row on the current page for list columns whose text contains "->". It passes their absolute
 * grid rows and field names to PresetDataGuideService.getCellStyles. getStartLine turns the
 * page-relative loop index into the absolute row index.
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

public class PresetCountryLogListPlugin extends AbstractListPlugin {
    private static final String VERSION_LOG_ID = "versionLogId";
    private static final String PRESET_LOG_ID = "presetlogid";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        String logId = this.getView().getParentView().getPageCache().get(VERSION_LOG_ID);
        // With no log id in the parent cache, no filter is added and the list shows rows from
        // every log.
        if (StringUtils.isEmpty(logId)) {
            return;
        }
        // Long.parseLong throws NumberFormatException if the cached id is not numeric.
        qFilters.add(new QFilter(PRESET_LOG_ID, "=", Long.parseLong(logId)));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        BillList billList = (BillList) this.getControl("billlistap");
        DynamicObjectCollection dynamicObjects = billList.getListModel().getQueryResult().getCollection();
        List<String> fields = (List<String>) billList.getListFields().stream().map(ListField::getFieldName).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Map<Integer, List<String>> changeCellMap = new HashMap<>(16);
        for (int i = 0; i < dynamicObjects.size(); i++) {
            final DynamicObject dynamicObject = dynamicObjects.get(i);
            // Any column whose value contains "->" counts as changed, and each such field name is
            // kept for that row.
            List<String> changeColumns = fields.stream().filter(field -> dynamicObject.getString(field).contains("->")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(changeColumns)) {
                // The key is offset by getStartLine, for example page 3 with 20 rows per page and
                // i = 4 gives row 44.
                changeCellMap.put(getStartLine() + i, changeColumns);
            }
        }
        ArrayList<CellStyle> changeCellStyles = PresetDataGuideService.getCellStyles(changeCellMap);
        if (!CollectionUtils.isEmpty(changeCellStyles)) {
            billList.setCellStyle(changeCellStyles);
        }
    }

    private int getStartLine() {
        BillList billList = (BillList) this.getControl("billlistap");
        AbstractGrid.GridState entryState = billList.getEntryState();
        // Pages are numbered from 1, so page 1 (or less) starts at row 0; otherwise the start is
        // (page - 1) * rows per page.
        if (entryState.getCurrentPageIndex() <= 1) {
            return 0;
        }
        return (entryState.getCurrentPageIndex().intValue() - 1) * entryState.getPageRows();
    }
}
