package kd.bos.coderule.newedit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Sets fields of a segment row of the rule screen. While the screen's data is being created the
 * values are written without firing change events, so the row's own change handling does not run
 * on values the screen sets itself.
 */
public class FieldUtil {

    /** The value a new segment starts with, by field. */
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        // A new segment starts counting at 1, is 4 long, and steps by 1. So its first serial reads
        // 0001.
        DEFAULTS.put("initial", "1");
        DEFAULTS.put("length", "4");
        DEFAULTS.put("step", "1");
        DEFAULTS.put("serialbasis", "0");
        DEFAULTS.put("isnonbreak", "false");
    }

    private final AbstractFormPlugin formPlugin;

    private final IDataModel dataModel;

    /**
     * When true, every set runs inside beginInit/endInit and refreshes the view. The two-argument
     * constructor leaves it false, so sets fire the usual change events.
     */
    private final boolean isCreateNewData;

    public FieldUtil(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this(formPlugin, dataModel, false);
    }

    public FieldUtil(AbstractFormPlugin formPlugin, IDataModel dataModel, boolean isCreateNewData) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
        this.isCreateNewData = isCreateNewData;
    }

    public void setFieldValue(String field, Object value, int rowIndex) {
        if (isCreateNewData) {
            // Values set between beginInit and endInit raise no change events. The finally ends
            // init even when setValue throws, so the model never stays in init mode.
            dataModel.beginInit();
            try {
                dataModel.setValue(field, value, rowIndex);
            } finally {
                dataModel.endInit();
            }
            // With events held back, nothing tells the view about the new value, so the field is
            // refreshed here.
            formPlugin.getView().updateView(field);
        } else {
            dataModel.setValue(field, value, rowIndex);
        }
    }

    /** Sets the field of the row to its default value; a field without one is left as it is. */
    public void setFieldValueWithDefault(String field, int rowIndex) {
        if (DEFAULTS.containsKey(field)) {
            setFieldValue(field, DEFAULTS.get(field), rowIndex);
        }
    }
}
