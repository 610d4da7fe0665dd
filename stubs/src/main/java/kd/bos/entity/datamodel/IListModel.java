// Stand-in for the platform: the model of a list; its provider reads the rows.
package kd.bos.entity.datamodel;

public interface IListModel {
    kd.bos.entity.list.IListDataProvider getProvider();
}
