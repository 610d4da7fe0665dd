/*
 * Adds an optional filter to a user selector list: a QFilter sent as JSON in the custom_filter
 * show parameter is read back and appended in setFilter.
 */
package kd.bos.sec.user.plugin;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 用户F7显示后，处理。 树形列表处理
 *
 */
public class UserF7TreeListPlugin extends AbstractListPlugin {

    public static final String PARAM_EXTERNAL_USER_TYPE = "externalUserType";
    public static final String PARAM_IS_ONLY_SHOW_EXTERNAL_USER = "isOnlyShowExternalUser";
    public static final String PARAM_EXTERNAL_USER_TYPE_ALL = "all";
    public static final String CUSTOM_FILTER = "custom_filter";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 若页面传入了自定义过滤
        String customFilterStr = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_FILTER);
        // An absent or blank parameter adds nothing, and neither does a null deserialized filter.
        if (StringUtils.isNotBlank(customFilterStr)) {
            QFilter customFilter = SerializationUtils.fromJsonString(customFilterStr, QFilter.class);
            if (customFilter != null) {
                e.getQFilters().add(customFilter);
            }
        }
    }

}
