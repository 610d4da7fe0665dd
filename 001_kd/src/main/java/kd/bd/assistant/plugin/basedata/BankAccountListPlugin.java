/*
 * Rewrites the bank account list's filters when the list is opened with the custom parameter
 * isclearcorefilter. Filters whose text mentions t_bd_accountbanks_U are removed, and each filter
 * whose text mentions company is split by splitQFilter: its company ids become per-organization
 * base data filters for bd_accountbanks, OR-ed into one organization filter, while its other
 * conditions are re-added as separate filters. The event's core base-data filters are then
 * replaced by an empty list.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 银行账号列表插件
 *
 */
public class BankAccountListPlugin  extends AbstractListPlugin {

    private static Log log = LogFactory.getLog(BankAccountListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only presence matters: any non-null value, even false, turns the rewrite on.
        Object isClearCoreFilter = formShowParameter.getCustomParams().getOrDefault("isclearcorefilter", null);
        if(null != isClearCoreFilter) {
            List<QFilter> qFilters = e.getQFilters();
            //需要删除的过滤条件
            List<QFilter> waitDelQfilters = new ArrayList<>();
            //需要新增的过滤条件
            List<QFilter> waitAddQfilters = new ArrayList<>();
            QFilter orgFilter = null;
            for(QFilter qFilter:qFilters) {
                if(null == qFilter) {
                    continue;
                }
                if(qFilter.toString().contains("t_bd_accountbanks_U")) {
                    // Queues only the first filter mentioning t_bd_accountbanks_U, because
                    // contains checks the queue by text.
                    if(!contains(waitDelQfilters)) {
                        waitDelQfilters.add(qFilter);
                    }
                    continue;
                }
                // The company check is a text match, so a filter with company anywhere in its text
                // goes through splitQFilter.
                if(qFilter.toString().contains("company")) {//将核心组织的点，拼接为一个过滤条件
                    try{
                        // The filter is queued for removal only after splitting, so it stays when
                        // splitting throws.
                        Pair<QFilter, List<QFilter>> splitQFilters = splitQFilter(qFilter);
                        waitDelQfilters.add(qFilter);
                        // Each split's organization filter is OR-ed into one, so company filters
                        // for orgs 1 and 2 end as a single filter matching either org's accounts.
                        if(null!=splitQFilters) {
                            if(null == orgFilter) {
                                orgFilter = splitQFilters.getLeft();
                            }else{
                                orgFilter = orgFilter.or(splitQFilters.getLeft());
                            }
                            if(!CollectionUtils.isEmpty(splitQFilters.getRight())) {
                                waitAddQfilters.addAll(splitQFilters.getRight());
                            }
                        }
                    }catch (Exception ex){
                        // On failure the filter is not queued for removal, and only a generic
                        // message is logged, without the exception.
                        log.error("qfilter resolve error");
                    }

                }
            }

            if(!CollectionUtils.isEmpty(waitDelQfilters)) {
                //清空需要删除的过滤条件
                qFilters.removeAll(waitDelQfilters);
            }
            if(null != orgFilter) {
                //新增核心组织的点
                qFilters.add(orgFilter);
            }
            if(!CollectionUtils.isEmpty(waitAddQfilters)) {
                //新增核心组织外 其他的过滤条件
                qFilters.addAll(waitAddQfilters);
            }
            //将核心过滤条件置空，避免再次加入核心组织的过滤条件
            e.setBasedataCoreQFilters(new ArrayList<>());
        }
    }

    /**
     * Returns true once any queued filter's text mentions t_bd_accountbanks_U; later iterations
     * cannot turn it back to false.
     */
    private boolean contains(List<QFilter> waitDelQfilters) {
        boolean contains = false;
        for( QFilter waitDelQfilter : waitDelQfilters) {
            contains = contains || waitDelQfilter.toString().contains("t_bd_accountbanks_U");
        }
        return contains;
    }

    /**
     * 拆分过滤条件
     */
    private Pair<QFilter,List<QFilter>> splitQFilter(QFilter qFilter) {
        QFilter filter = null;
        List<QFilter> addFilter = new ArrayList<>();
        List<Long> orgIds = new ArrayList<>();
        // A company condition contributes its value as org ids, either a List or a single Long;
        // any other condition is copied as a new filter with the same property, operator and
        // value.
        if(qFilter.getProperty().equals("company")) {
            //process company filter
            Object qfilterValue = qFilter.getValue();
            if(qfilterValue instanceof List) {
                orgIds.addAll((List) qfilterValue);
            }else{
                orgIds.add((Long) qfilterValue);
            }
        }else{
            addFilter.add(new QFilter(qFilter.getProperty(),qFilter.getCP(),qFilter.getValue()));
        }

        // Nested conditions are handled the same way, except that a HashSet value is also accepted
        // and a company value of any other type is ignored; non-company nests become standalone
        // filters for the caller to add.
        List<QFilter.QFilterNest> nestQfilters = qFilter.getNests(true);
        if(!CollectionUtils.isEmpty(nestQfilters)) {
            for(QFilter.QFilterNest qFilterNest:nestQfilters) {
                QFilter nestfilter = qFilterNest.getFilter();
                if(nestfilter.getProperty().equals("company")) {
                    //process company filter
                    Object nestfilterValue = nestfilter.getValue();
                    if(nestfilterValue instanceof List) {
                        orgIds.addAll((List) nestfilterValue);
                    }else if(nestfilterValue instanceof HashSet) {
                        orgIds.addAll((HashSet) nestfilterValue);
                    }else if (nestfilterValue instanceof Long) {
                        orgIds.add((Long)nestfilterValue);
                    }
                }else{
                    addFilter.add(new QFilter(nestfilter.getProperty(),nestfilter.getCP(),nestfilter.getValue()));
                }
            }
        }

        // Each org id yields the bd_accountbanks base data filter for that org, OR-ed together:
        // ids [1, 2] give filter(1) or filter(2), and no ids leave the left side null.
        for(Long orgId:orgIds) {
            if(null == filter) {
                filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgId);
            }else{
                filter = filter.or(BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgId));
            }
        }

        return Pair.of(filter,addFilter);
    }

}
