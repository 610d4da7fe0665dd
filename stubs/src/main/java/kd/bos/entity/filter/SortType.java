// Stand-in for the platform: the order of a sorted column.
package kd.bos.entity.filter;

public enum SortType {
    ASC, DESC
}
