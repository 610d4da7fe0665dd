// Stand-in for the platform: what reads a list's rows.
package kd.bos.entity.list;

public interface IListDataProvider {
    kd.bos.dataentity.entity.DynamicObjectCollection getData(int start, int limit);

    int getRealCount();
}
