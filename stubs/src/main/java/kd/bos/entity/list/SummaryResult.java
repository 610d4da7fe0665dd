// Stand-in for the platform: a summary row of a list column.
package kd.bos.entity.list;

public class SummaryResult {
}
