/*
 * Holds shared static helpers for the preset data plugins. It maps a source entity number
 * (administrative division or country) to its preset data list form id or its log form number. It
 * also turns a row-to-columns map of changed cells into red foreground CellStyle objects for a
 * grid.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.orm.util.CollectionUtils;

public class PresetDataGuideService {

    private static final String BD_ADMIN_DIVISION_ENTITY = "bd_admindivision";
    private static final String BD_COUNTRY_ENTITY = "bd_country";
    private static final String PRESET_COUNTRY_ENTITY = "bd_country_preset_data";
    private static final String PRESET_ADMIN_DIVISION_ENTITY = "bd_admindivision_preset";
    /**
     * Custom-param key under which the guide form passes a version's timestamp to the history
     * list.
     */
    public static final String VERSION_TIMESTAMP = "versionTimestamp";
    /**
     * Property name used both to read a version's time from its serialized row and to filter the
     * history list.
     */
    public static final String VERSION_COLUMN = "createtime";
    private static final String UPDATE_COLOR = "red";
    private static final String ADMIN_PRE_DATA_LOG = "bd_admin_predata_log";
    private static final String COUNTRY_PRE_DATA_LOG = "bd_country_predata_log";

    /**
     * source must not be null, since switching on a null String throws NullPointerException; any
     * unlisted source returns "".
     */
    public static String getPreSetFormId(String source) {
        String billFormId = "";
        switch (source) {
            case BD_ADMIN_DIVISION_ENTITY:
                billFormId = PRESET_ADMIN_DIVISION_ENTITY;
                break;
            case BD_COUNTRY_ENTITY:
                billFormId = PRESET_COUNTRY_ENTITY;
                break;
            default:
                break;
        }
        return billFormId;
    }

    /**
     * Each (row, column) pair becomes one style; for example {5: [a, b]} gives two styles on row
     * 5. Rows with a null or empty column list are skipped. Output order follows the map's
     * iteration order.
     */
    public static ArrayList<CellStyle> getCellStyles(Map<Integer, List<String>> changeCellMap) {
        ArrayList<CellStyle> changeCellStyles = new ArrayList<>(16);
        for (Map.Entry<Integer, List<String>> entry : changeCellMap.entrySet()) {
            Integer rowIndex = entry.getKey();
            List<String> columns = entry.getValue();
            if (CollectionUtils.isEmpty(columns)) {
                continue;
            }
            for (String column : columns) {
                CellStyle cellStyle = getCellStyle(rowIndex, column);
                changeCellStyles.add(cellStyle);
            }
        }
        return changeCellStyles;
    }

    /**
     * The row index is the absolute grid row, and the field key names the column to recolor.
     */
    private static CellStyle getCellStyle(Integer rowIndex, String column) {
        final CellStyle cellStyle = new CellStyle();
        cellStyle.setForeColor(UPDATE_COLOR);
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey(column);
        return cellStyle;
    }

    /**
     * Same mapping rule as getPreSetFormId but returns log form numbers, with "" for unlisted
     * sources and a NullPointerException on null.
     */
    public static String getPreSetLogFormNumber(String source) {
        String billNumber = "";
        switch (source) {
            case BD_ADMIN_DIVISION_ENTITY:
                billNumber = ADMIN_PRE_DATA_LOG;
                break;
            case BD_COUNTRY_ENTITY:
                billNumber = COUNTRY_PRE_DATA_LOG;
                break;
            default:
                break;
        }
        return billNumber;
    }
}
