// Stand-in for the platform: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
    /** The column's title. */
    default void setCaption(kd.bos.dataentity.entity.LocaleString caption) { }

    /** 0 hides the column. */
    default void setVisible(int visible) { }

    default void setVisible(boolean visible) { setVisible(visible ? 1 : 0); }

    void setBlankFieldCanOrderAndFilter(boolean value);
}
