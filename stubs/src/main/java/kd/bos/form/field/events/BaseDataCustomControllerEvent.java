// Stand-in for the platform: the event a base-data controller hears when a base-data list is built for a use org; the filters it adds go to the list.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent {
    private ListShowParameter listShowParameter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public BaseDataCustomControllerEvent() {
    }

    public BaseDataCustomControllerEvent(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
    }

    /** The plugin (or view) that asks for the filters. */
    private Object source;
    private BasedataControllerSourceEnum sourceEnum = BasedataControllerSourceEnum.LIST;

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) {
        this.source = source;
        this.listShowParameter = listShowParameter;
    }

    public Object getSource() { return source; }
    public BasedataControllerSourceEnum getSourceEnum() { return sourceEnum; }
    public void setSourceEnum(BasedataControllerSourceEnum sourceEnum) { this.sourceEnum = sourceEnum; }

    public ListShowParameter getListShowParameter() { return listShowParameter; }
    public void setListShowParameter(ListShowParameter listShowParameter) { this.listShowParameter = listShowParameter; }

    public void addQFilters(List<QFilter> filters) {
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() { return qFilters; }

    public List<QFilter> getQfilters() { return qFilters; }
}
