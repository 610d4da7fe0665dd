// Stand-in for the platform: the grid of a sub-entry (rows of the parent entry's current row).
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
