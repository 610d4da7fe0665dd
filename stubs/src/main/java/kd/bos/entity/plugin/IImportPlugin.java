// Stand-in for the platform: a plugin of the import of an entity's rows — check a row, import it (or leave it to the host), and see what was imported.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger.ImportLog;

public interface IImportPlugin {
    /** Checks a row before it is imported; false keeps it out. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return true;
    }

    /** Imports the row; null leaves it to the host's own import. Returns the ids written. */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return null;
    }

    /** After the row was imported, with the ids written. */
    default void afterImportData(List<Object> pkIds, List<ImportLog> importlogs) {
    }
}
