// Stand-in for the platform: the page of rows a list read last and the count of all its rows.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class QueryResult {
    public abstract DynamicObjectCollection getCollection();

    public abstract void setCollection(DynamicObjectCollection collection);

    public abstract long getDataCount();

    public abstract void setDataCount(long dataCount);
}
