// Stand-in for the platform: a bill's data model.
package kd.bos.entity.datamodel;

public interface IBillModel {
    /** Whether the data comes from an import. */
    default boolean isFromImport() { return false; }
}
