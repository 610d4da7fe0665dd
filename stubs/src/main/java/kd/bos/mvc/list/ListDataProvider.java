// Stand-in for the platform: ListDataProvider.
package kd.bos.mvc.list;

public class ListDataProvider implements kd.bos.entity.list.IListDataProvider, kd.bos.entity.datamodel.IListModel {
    private String entityId;
    private java.util.List<kd.bos.orm.query.QFilter> qFilters = new java.util.ArrayList<>();
    private String orderByExpr;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() { return qFilters; }
    public void setQFilters(java.util.List<kd.bos.orm.query.QFilter> qFilters) { this.qFilters = qFilters; }
    public String getOrderByExpr() { return orderByExpr; }
    public void setOrderByExpr(String orderByExpr) { this.orderByExpr = orderByExpr; }

    /** The rows start .. start+limit of the list's entity that pass the list's filters, in its order (else by id). */
    @Override
    public kd.bos.dataentity.entity.DynamicObjectCollection getData(int start, int limit) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> all = kd.bos.host.Orm.query(entityId,
                qFilters.toArray(new kd.bos.orm.query.QFilter[0]), orderByExpr == null || orderByExpr.trim().isEmpty() ? "id" : orderByExpr);
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
        for (int i = Math.max(start, 0); i < all.size() && (limit <= 0 || i < start + limit); i++) {
            rows.add(all.get(i));
            // a list shows an empty text field as "", as the platform's text fields read
            for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : all.get(i).getDataEntityType().getProperties()) {
                if (p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.SIMPLE && "string".equals(p.getJavaType())
                        && all.get(i).get(p.getName()) == null) {
                    all.get(i).set(p.getName(), "");
                }
            }
        }
        queryResult.setCollection(rows);
        queryResult.setDataCount(all.size());
        return rows;
    }

    private QueryResult queryResult = new QueryResult();

    /** The page read last and the count of all rows. */
    public QueryResult getQueryResult() { return queryResult; }

    /** The list's model is its provider here. */
    @Override
    public kd.bos.entity.list.IListDataProvider getProvider() { return this; }

    /** The query the provider runs: its entity, filters and order. */
    public kd.bos.entity.list.QueryBuilder getQueryBuilder() {
        kd.bos.entity.list.QueryBuilder b = new kd.bos.entity.list.QueryBuilder();
        b.setEntityName(entityId);
        b.setFilters(qFilters.toArray(new kd.bos.orm.query.QFilter[0]));
        b.setOrderBys(orderByExpr);
        return b;
    }

    /** The count of all rows that pass the filters. */
    @Override
    public int getRealCount() {
        return kd.bos.host.Orm.query(entityId, qFilters.toArray(new kd.bos.orm.query.QFilter[0]), null).size();
    }

    public kd.bos.entity.MainEntityType getDataEntityType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId);
    }

    /** The count of the rows the last read found. */
    public int getDataCount() {
        return (int) queryResult.getDataCount();
    }

    /** The count of the rows of the list's data. */
    public int getBillDataCount() {
        return getDataCount();
    }

    /** No summary rows. */
    public java.util.List<kd.bos.entity.list.SummaryResult> getSummaryResults() {
        return null;
    }
}
