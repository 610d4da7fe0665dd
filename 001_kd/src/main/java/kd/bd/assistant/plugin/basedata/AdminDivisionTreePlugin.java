/*
 * Plugs into the administrative division tree list by turning the template's search handler into a
 * no-op and installing AdminListDataProvider before the base class builds the list data provider.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * 行政区划
 * 树形列表操作事件继承类
 */
public class AdminDivisionTreePlugin extends TemplateTreePlugin {

    @Override
    public void search(SearchEnterEvent evt) {
        // 覆写该事件， 阻止搜索， 搜索逻辑代码已在{@link AdminDivisionTreeListView}作出修改
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new AdminListDataProvider());
        super.beforeCreateListDataProvider(args);
    }

    /**
     * 内部类 - 用于重写过滤条件
     */
    static class AdminListDataProvider extends ListDataProvider {

        @Override
        public List<QFilter> getQFilters() {
            // The base filters are returned unchanged.
            return super.getQFilters();
        }
    }
}
