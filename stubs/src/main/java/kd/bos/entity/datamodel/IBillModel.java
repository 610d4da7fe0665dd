// Stand-in for the platform: a bill's data model.
package kd.bos.entity.datamodel;

public interface IBillModel {
    /** Whether the data comes from an import. */
    default boolean isFromImport() { return false; }

    void beginInit();

    void endInit();

    void createNewData();

    /** The primary key of the data the next load reads. */
    void setPKValue(Object pk);

    /** Loads the saved data with this primary key into the model. */
    void load(Object pk);
}
