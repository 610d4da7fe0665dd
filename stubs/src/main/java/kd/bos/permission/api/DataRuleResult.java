// Stand-in for the platform: the data rules of a user for an entity — the single results, whether they are per dimension object, and a filter used when there are none.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class DataRuleResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean needDimCtrl;
    private List<DataRuleSingleResult> singleResultList = new ArrayList<>();
    private QFilter noResultFilter;

    public boolean isNeedDimCtrl() { return needDimCtrl; }
    public void setNeedDimCtrl(boolean needDimCtrl) { this.needDimCtrl = needDimCtrl; }
    public List<DataRuleSingleResult> getSingleResultList() { return singleResultList; }
    public void setSingleResultList(List<DataRuleSingleResult> singleResultList) { this.singleResultList = singleResultList; }
    public QFilter getNoResultFilter() { return noResultFilter; }
    public void setNoResultFilter(QFilter noResultFilter) { this.noResultFilter = noResultFilter; }
}
