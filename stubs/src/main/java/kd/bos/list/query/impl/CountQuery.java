// Stand-in for the platform: counts the rows a list query finds.
package kd.bos.list.query.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public class CountQuery {
    public static int getCount(QueryBuilder queryBuilder) {
        List<QFilter> filters = new ArrayList<>();
        for (QFilter f : queryBuilder.getFilters()) {
            if (f != null) {
                filters.add(f);
            }
        }
        return kd.bos.host.Orm.query(queryBuilder.getEntityName(), filters.toArray(new QFilter[0]), null).size();
    }
}
