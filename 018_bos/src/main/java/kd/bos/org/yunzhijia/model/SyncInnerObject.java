/*
 * Pairs a map of DynamicObjects keyed by long id with a list of long ids. Both start empty, and
 * the setters replace them outright. Nothing in this class keeps the map and the list in step.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SyncInnerObject {

    private Map<Long, DynamicObject> innerMap = new HashMap<>();
    private List<Long> innerList = new ArrayList<>();

    public Map<Long, DynamicObject> getInnerMap() {
        return innerMap;
    }

    public void setInnerMap(Map<Long, DynamicObject> innerMap) {
        this.innerMap = innerMap;
    }

    public List<Long> getInnerList() {
        return innerList;
    }

    public void setInnerList(List<Long> innerList) {
        this.innerList = innerList;
    }

}
