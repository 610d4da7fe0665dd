// Stand-in for the platform: the page of rows a list's data provider read last, and the count of all its rows.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult extends kd.bos.entity.list.QueryResult {
    private DynamicObjectCollection collection = new DynamicObjectCollection();
    private long dataCount;

    @Override
    public DynamicObjectCollection getCollection() { return collection; }
    @Override
    public void setCollection(DynamicObjectCollection collection) { this.collection = collection; }
    @Override
    public long getDataCount() { return dataCount; }
    @Override
    public void setDataCount(long dataCount) { this.dataCount = dataCount; }
}
