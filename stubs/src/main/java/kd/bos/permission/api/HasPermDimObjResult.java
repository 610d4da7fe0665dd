// Stand-in for the platform: the dimension objects a user has permission on — all, or the listed ones.
package kd.bos.permission.api;

import java.util.List;

public interface HasPermDimObjResult {
    boolean hasAllDimObjPerm();

    List<Long> getHasPermDimObjs();
}
