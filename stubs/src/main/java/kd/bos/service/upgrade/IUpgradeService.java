// Stand-in for the platform: an upgrade service the host runs after an upgrade's SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    /** Runs before the upgrade's SQL; null: nothing to do in this phase. */
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    /** Runs after the upgrade's SQL; null: nothing to do in this phase. */
    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }
}
