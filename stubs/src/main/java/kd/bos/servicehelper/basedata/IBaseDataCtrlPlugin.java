// Stand-in for the platform: the plugin a base-data entity may register (bd_bddefctrlstrtgy.plugin) to check assignment, cancel and management changes.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {
    /** Data id -> the org ids it may not be assigned to. */
    Map<Long, List<Long>> assignCheck(List<Long> dataIds, List<Long> orgIds);

    /** Data id -> org id -> why it may not be assigned there. */
    Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIds, List<Long> orgIds);

    /** The {data id, org id} pairs that may not be unassigned. */
    List<Long[]> unAssignCheck(List<Long[]> cancelAssignData);

    /** A further filter on the orgs data may be assigned to, or null. */
    QFilter getExtendOrgQFilter();

    void handleModify(DynamicObject dataInfo);

    /** Data id -> why its management may not move to the org. */
    Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject org);

    void afterPermChangeCheck(List<Long> ids);

    /** Whether the data would duplicate data the org may use; null when the plugin leaves it to the host's check. */
    default Boolean chectDuplicate(String entity, Long orgId, List<Long> dataIds) {
        return null;
    }

    /** Parent data id -> why no lower data may be added under it; a plugin that makes no such check answers none. */
    default Map<Long, String> checkBeforeAddSubData(String entityId, List<Long> dataIds) {
        return new java.util.HashMap<>();
    }
}
