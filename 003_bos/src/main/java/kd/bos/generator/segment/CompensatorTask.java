package kd.bos.generator.segment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.generator.constants.TableConstants;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * The compensator schedule's task: finds the numbers a key's earlier segments left unused (the
 * segment entries record the last number taken in each segment) and writes them to the
 * compensation table t_signer_compensator. A key's newest segment is still in use and is left
 * alone; an entry once compensated is marked deleted.
 */
public class CompensatorTask extends AbstractTask implements TableConstants {

    private static final Log logger = LogFactory.getLog(CompensatorTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Only live entries of compensated keys are read. Each key's newest segment (its max
        // fmaxseq) is skipped because it may still issue numbers. Rows come ordered by key, then
        // segment.
        List<Object[]> entries = DB.query(DBRoute.basedata,
            "select e.fentryid, e.fkey, e.fcurseq, e.fmaxseq from t_signer_segmententry e where e.fdeletetag = ? "
                + "and e.fmaxseq < (select max(o.fmaxseq) from t_signer_segmententry o where o.fkey = e.fkey) "
                + "and exists (select 1 from t_signer_config c where c.fkey = e.fkey and c.fiscompensate = ?) "
                + "order by e.fkey, e.fmaxseq",
            new Object[] { 0, "1" }, rs -> {
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new Object[] { rs.getString(1), rs.getString(2), rs.getLong(3), rs.getLong(4) });
                }
                return rows;
            });
        for (Object[] entry : entries) {
            String key = (String) entry[1];
            long curseq = (Long) entry[2];
            long maxseq = (Long) entry[3];
            // The query already requires a config row, so this is the stored step.
            int step = new SegmentConfig(key).getStep();
            List<Object[]> holes = new ArrayList<>();
            // Unused numbers run from one step past the last number taken through the segment end:
            // curseq 7, maxseq 10 and step 1 give 8, 9, 10.
            for (long seq = curseq + step; seq <= maxseq; seq += step) {
                holes.add(new Object[] { DB.genGlobalLongId(), key, seq, new Date() });
            }
            if (!holes.isEmpty()) {
                DB.executeBatch(DBRoute.basedata,
                    "insert into t_signer_compensator (fid, fkey, fseq, fcreatetime) values (?, ?, ?, ?)", holes);
            }
            // The entry is marked deleted even when it had no holes, so a rerun never writes the
            // same numbers twice.
            DB.update(DBRoute.basedata, "update t_signer_segmententry set fdeletetag = ? where fentryid = ?",
                new Object[] { 1, entry[0] });
            logger.info("[CompensatorTask]key:" + key + ",maxseq:" + maxseq + ",补偿号数:" + holes.size());
        }
    }

}
