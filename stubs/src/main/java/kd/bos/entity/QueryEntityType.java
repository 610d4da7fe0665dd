// Stand-in for the platform: a query entity — a main entity with joined entities.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class QueryEntityType extends MainEntityType {
    private final List<MainEntityType> joinEntityTypes = new ArrayList<>();

    public QueryEntityType(String name, String table) {
        super(name, table);
    }

    public List<MainEntityType> getAllJoinEntityType() {
        return joinEntityTypes;
    }
}
