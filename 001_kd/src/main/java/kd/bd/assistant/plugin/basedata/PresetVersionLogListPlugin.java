/*
 * Lists the version logs of one source and prepares the openform operation that opens a log's
 * detail form. setFilter matches logs through their versionid reference's source. When openform
 * runs with a selection, beforeDoOperation caches the first selected log's id under versionLogId,
 * where PresetCountryLogListPlugin reads it from its parent view. It also sets a new-tab show type
 * and resolves the log form's metadata id from the source.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;

public class PresetVersionLogListPlugin extends AbstractListPlugin {
    private static final String OP_OPEN_FORM = "openform";
    private static final String SHOW_TYPE = "showtype";
    private static final String SOURCE = "source";
    private static final String VERSION_LOG_ID = "versionLogId";
    private static final String FORM = "form";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection listSelectedData = getSelectedRows();
        FormOperate operate = (FormOperate) args.getSource();
        // Other operations, and openform with nothing selected, pass through unchanged.
        if (OP_OPEN_FORM.equals(operate.getType()) && listSelectedData.size() > 0) {
            Map<String, Object> parameter = operate.getParameter();
            // 设置前端传递信息
            this.getPageCache().put(VERSION_LOG_ID, listSelectedData.get(0).getPrimaryKeyValue().toString());
            // 打开制定编号的表单
            parameter.put(SHOW_TYPE, String.valueOf(ShowType.MainNewTabPage.getValue()));
            String source = (String) this.getView().getFormShowParameter().getCustomParam(SOURCE);
            // An unknown source maps to "", so the form parameter is left as configured.
            String logFormNumber = PresetDataGuideService.getPreSetLogFormNumber(source);
            if (!StringUtils.isEmpty(logFormNumber)) {
                // The operation expects a metadata id, so the form number is looked up as a form
                // category.
                parameter.put(FORM, MetadataDao.getIdByNumber(logFormNumber, MetaCategory.Form));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        String source = (String) this.getView().getFormShowParameter().getCustomParam(SOURCE);
        // The filter goes through the versionid reference, so a log matches by its version's
        // source.
        qFilters.add(new QFilter("versionid.source", "=", source));
    }

}
