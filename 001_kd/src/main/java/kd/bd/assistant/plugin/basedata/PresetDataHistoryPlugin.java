/*
 * Shows the history of version guides for a source, opened modally by the guide form. Before
 * binding, it filters the list to the parent form's source and to versions created no later than
 * the timestamp passed in. Before each page is packaged, it strips HTML from the guide text so it
 * displays as plain text. Confirm opens the preset data list from the guide form's own parent,
 * using the version id cached in the guide form. It returns TRUE to the guide form, whose
 * closedCallBack then closes it, and closes this list.
 */
package kd.bd.assistant.plugin.basedata;

import java.sql.Timestamp;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;

/**
 * 历史预置数据版本更新说明列表
 */
public class PresetDataHistoryPlugin extends AbstractListPlugin {

    private static final String GUIDE_INFO = "guideinfo";
    private static final String CONFIRM = "btnok";
    private static final String SOURCE = "source";
    private static final String VERSION_ID = "versionId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CONFIRM);
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getView().getControl("billlistap");
        // Registering in initialize attaches both listeners to the grid before its first binding.
        billList.addBeforeBindDataListener(this::beforeBindData);
        billList.addBeforePackageDataListener(this::beforePackageData);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (CONFIRM.equals(key)) {
            confirm();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        BillList billList = (BillList) getView().getControl("billlistap");
        FilterParameter parameter = billList.getFilterParameter();
        // The parent view is the guide form, which received the source as its custom param.
        String source = (String) getView().getParentView().getFormShowParameter().getCustomParam(SOURCE);
        parameter.setFilter(new QFilter(SOURCE, "=", source));
        String versionTime = (String) getView().getFormShowParameter().getCustomParam(PresetDataGuideService.VERSION_TIMESTAMP);
        // Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss[.f...] and throws
        // IllegalArgumentException for any other text, including null.
        Timestamp versionTimestamp = Timestamp.valueOf(versionTime);
        // The time filter narrows the source filter: both apply.
        parameter.getQFilters().add(new QFilter(PresetDataGuideService.VERSION_COLUMN, "<=", versionTimestamp));
    }

    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection data = e.getPageData();
        // Only the rows of the page being packaged are changed, and empty guide text is left as it
        // is.
        for (DynamicObject row : data) {
            String text = row.getString(GUIDE_INFO);
            if (!StringUtils.isEmpty(text)) {
                row.set(GUIDE_INFO, replaceHtmlStr(text));
            }
        }
    }

    private void confirm() {
        String source = (String) this.getView().getParentView().getFormShowParameter().getCustomParam(SOURCE);
        // 判断数据来源
        if (source == null) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        String billFormId = PresetDataGuideService.getPreSetFormId(source);
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The version id lives in the guide form's page cache, not in this list's.
        parameter.setCustomParam(VERSION_ID, getView().getParentView().getPageCache().get(VERSION_ID));
        // The grandparent is the view that opened the guide form; the parent is about to close.
        this.getView().getParentView().getParentView().showForm(parameter);
        this.getView().sendFormAction(this.getView().getParentView().getParentView());
        // The guide form's closedCallBack closes it on TRUE, so both dialogs disappear.
        this.getView().returnDataToParent(Boolean.TRUE);
        this.getView().close();
    }

    /**
     * For example "<p>&nbsp;Hi (new)</p>" loses "&nbsp;", then the tags, then the brackets,
     * leaving "Hi new".
     */
    private String replaceHtmlStr(String str) {
        // 去除HTML实体、标签以及残留的括号、斜杠和尖括号
        return str.replaceAll("&[a-zA-Z]{1,10};", "").replaceAll("<[^>]*>", "").replaceAll("[(/>)<]", "");
    }

}
