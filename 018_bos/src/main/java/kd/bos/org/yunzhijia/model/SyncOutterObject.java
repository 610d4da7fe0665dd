/*
 * String-keyed counterpart of SyncInnerObject: a map of DynamicObjects by string key plus a list
 * of string keys, both empty at start. The setters replace the containers wholesale, and nothing
 * here keeps the list and the map in step.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SyncOutterObject {

    private Map<String, DynamicObject> outterMap = new HashMap<>();
    private List<String> outterList = new ArrayList<>();

    public Map<String, DynamicObject> getOutterMap() {
        return outterMap;
    }

    public void setOutterMap(Map<String, DynamicObject> outterMap) {
        this.outterMap = outterMap;
    }

    public List<String> getOutterList() {
        return outterList;
    }

    public void setOutterList(List<String> outterList) {
        this.outterList = outterList;
    }

}
