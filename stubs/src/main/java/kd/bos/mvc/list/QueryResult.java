// Stand-in for the platform: the page of rows a list's data provider read last, and the count of all its rows.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private DynamicObjectCollection collection = new DynamicObjectCollection();
    private long dataCount;

    public DynamicObjectCollection getCollection() { return collection; }
    public void setCollection(DynamicObjectCollection collection) { this.collection = collection; }
    public long getDataCount() { return dataCount; }
    public void setDataCount(long dataCount) { this.dataCount = dataCount; }
}
