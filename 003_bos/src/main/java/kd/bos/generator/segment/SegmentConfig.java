package kd.bos.generator.segment;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.generator.Config;
import kd.bos.generator.common.SchedulerUtil;
import kd.bos.generator.constants.TableConstants;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The configuration of a segment-mode key, stored in t_signer_config, with the key's segment row
 * in t_signer_segment. Built from a key alone it reads what is stored; built with values it holds
 * them until init or rebuild stores them.
 */
public class SegmentConfig implements Config, TableConstants {

    private static final Log logger = LogFactory.getLog(SegmentConfig.class);

    private final String key;

    private long initNumber;

    /**
     * Stays 1 when the key has no stored row.
     */
    private int step = 1;

    private long segmentLength;

    private boolean compensate;

    private boolean exist;

    /** The stored configuration of the key; isExist tells whether there is one. */
    public SegmentConfig(String key) {
        this.key = key;
        DB.query(DBRoute.basedata,
            "select finitnumber, fstep, fsegmentlength, fiscompensate from t_signer_config where fkey = ?",
            new Object[] { key }, rs -> {
                if (rs.next()) {
                    this.initNumber = rs.getLong(1);
                    this.step = rs.getInt(2);
                    this.segmentLength = rs.getLong(3);
                    this.compensate = "1".equals(rs.getString(4));
                    this.exist = true;
                }
                return null;
            });
    }

    /** A compensated key: the numbers a lost segment leaves unused are found by the compensator. */
    public SegmentConfig(String key, long initNumber, int step, long segmentLength) {
        this(key, initNumber, step, segmentLength, true);
    }

    /**
     * exist reflects only the stored row; the given values are not stored until init.
     */
    public SegmentConfig(String key, long initNumber, int step, long segmentLength, boolean compensate) {
        this.key = key;
        this.initNumber = initNumber;
        this.step = step;
        this.segmentLength = segmentLength;
        this.compensate = compensate;
        this.exist = DB.query(DBRoute.basedata, "select 1 from t_signer_config where fkey = ?", new Object[] { key },
            rs -> rs.next());
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public long getInitNumber() {
        return initNumber;
    }

    @Override
    public int getStep() {
        return step;
    }

    @Override
    public long getSegmentLength() {
        return segmentLength;
    }

    @Override
    public boolean isCompensate() {
        return compensate;
    }

    @Override
    public boolean isExist() {
        return exist;
    }

    /**
     * Stores the configuration and sets the key's segment to start after the init number; the
     * cached segment is dropped so the next number is taken from the new start. A compensated key
     * makes sure the compensator schedule exists.
     */
    @Override
    public void init() {
        // Delete then insert keeps one config row per key.
        DB.execute(DBRoute.basedata, "delete from t_signer_config where fkey = ?", new Object[] { key });
        DB.execute(DBRoute.basedata,
            "insert into t_signer_config (fid, fkey, finitnumber, fstep, fsegmentlength, fiscompensate) values (?, ?, ?, ?, ?, ?)",
            new Object[] { DB.genGlobalLongId(), key, initNumber, step, segmentLength, compensate ? "1" : "0" });
        // The stored segment becomes initNumber..initNumber+segmentLength, e.g. 100 and 1000 give
        // 100..1100. A row is inserted only when no row was updated.
        int updated = DB.update(DBRoute.basedata,
            "update t_signer_segment set fcurseq = ?, fmaxseq = ?, fsegmentlength = ? where fkey = ?",
            new Object[] { initNumber, initNumber + segmentLength, segmentLength, key });
        if (updated == 0) {
            DB.execute(DBRoute.basedata,
                "insert into t_signer_segment (fid, fkey, fcurseq, fmaxseq, fsegmentlength, fcreatetime) values (?, ?, ?, ?, ?, ?)",
                new Object[] { DB.genGlobalLongId(), key, initNumber, initNumber + segmentLength, segmentLength, new Date() });
        }
        // Without this, numbers from the old cached segment would keep being issued.
        new SignerCache().clearAll(key);
        exist = true;
        logger.info("[SegmentConfig]初始化发号配置-key:" + key + ",initNumber:" + initNumber);
        // Only compensated keys need the schedule; several keys still end up with one schedule.
        if (compensate) {
            SchedulerUtil.createSchedule();
        }
    }

    @Override
    public void rebuild() {
        init();
    }

    @Override
    public void setStep(int step) {
        // Updates the stored step only where a config row already exists; the stored segment is
        // left as it is.
        this.step = step;
        DB.update(DBRoute.basedata, "update t_signer_config set fstep = ? where fkey = ?", new Object[] { step, key });
    }

    @Override
    public void clear() {
        // Every stored row of the key and its cached segment are removed; isExist is false
        // afterwards.
        DB.execute(DBRoute.basedata, "delete from t_signer_config where fkey = ?", new Object[] { key });
        DB.execute(DBRoute.basedata, "delete from t_signer_segmententry where fkey = ?", new Object[] { key });
        DB.execute(DBRoute.basedata, "delete from t_signer_segment where fkey = ?", new Object[] { key });
        new SignerCache().clearAll(key);
        exist = false;
    }

}
