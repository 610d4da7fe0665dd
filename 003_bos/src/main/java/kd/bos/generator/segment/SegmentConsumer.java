/*
 * Records how far each issued segment has been used, as rows in t_signer_segmententry, for a key
 * delivered through the message consumer. process first confirms that a bos_signer_segment header
 * row exists for the key, then either advances the current sequence of an existing entry or
 * inserts a new one. An entry is identified by the pair (key, maxseq), so each segment of a key
 * gets its own row. Inserts run inside a SyncHandler whose name joins the key and the maxseq, and
 * existence is checked again inside it, so a second message for the same segment that waited on
 * that lock finds the row and skips the insert.
 */
package kd.bos.generator.segment;

import java.util.Date;

import kd.bos.coderule.handler.SyncHandler;
import kd.bos.coderule.handler.TransactionHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.generator.common.SegmentInfo;
import kd.bos.generator.constants.Constants;
import kd.bos.generator.constants.SyncConstants;
import kd.bos.generator.constants.TableConstants;
import kd.bos.generator.mq.Consumer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * <p>
 *
 * 号段分录(t_signer_segmententry)的消费者: 分录已存在时仅更新当前号(fcurseq), 不存在时在排他锁内新增分录
 */
@SuppressWarnings("restriction")
public class SegmentConsumer extends Consumer implements TableConstants, SyncConstants, Constants {

    private static final Log logger = LogFactory.getLog(SegmentSigner.class);

    @Override
    protected void process(String key, SegmentInfo segmentInfo) {
        // The header row is loaded only for its id, which becomes the fid of a new entry. When no
        // row matches the key, the message is logged and dropped, and no entry is written.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_signer_segment", "id",
                new QFilter("key", "=", key).toArray());
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            logger.error("[SegmentConsumer]未找到号段表数据-key:" + key);
            return;
        }
        // 高性能更新号段分录
        if (isExistInDB(key, segmentInfo)) {
            // The entry already exists, so only fcurseq moves. No lock is taken, because the
            // update's own WHERE condition stops the value from going backwards.
            updateDB(key, segmentInfo);
        } else {
            // 数据库中不存在相关的分录号 则新增号段分录
            new SyncHandler("IDGEN_SIGNER_LOCK_SEGMENTENTITY_" + key + "[Special_split]" + segmentInfo.getMaxseq()) {
                @Override
                protected void beforeSyncProcess() {
                    logger.info("[SegmentConsumer][排他锁]新增号段分录操作-key:" + key + ",maxseq:" + segmentInfo.getMaxseq());
                }

                @Override
                protected void afterSyncProcess() {
                    logger.info("[SegmentConsumer][排他锁]结束新增号段分录操作-key:" + key + ",maxseq:" + segmentInfo.getMaxseq());
                }

                // Existence is checked again here because another consumer may have inserted the
                // same (key, maxseq) entry between the first check and entering the lock. Without
                // this second check, a duplicate entry row could be written.
                @Override
                protected void syncProcess() {
                    // doubleCheck
                    if (!isExistInDB(key, segmentInfo)) {
                        insertDB(key, segmentInfo, dynamicObjects[0].getString("id"));
                    }
                }
            }.process();
        }
    }

    /**
     * Counts the rows that match both key and maxseq. It returns false when the result set is
     * empty or the count is zero, and true for one or more rows, including duplicates.
     */
    protected boolean isExistInDB(String key, SegmentInfo segmentInfo) {
        String sql = "select count(1) from t_signer_segmententry where fkey = ? and fmaxseq = ?";
        Object[] params = new Object[] { key, segmentInfo.getMaxseq() };
        return DB.query(DBRoute.basedata, sql, params, resultSet -> {
            boolean b = false;
            if (resultSet.next()) {
                b = resultSet.getInt(1) > 0;
            }
            return b;
        });
    }

    protected void updateDB(String key, SegmentInfo segmentInfo) {
        // The fcurseq < ? condition keeps the stored value moving forward only. With 150 stored, a
        // message carrying 120 matches no row and changes nothing, while a message carrying 180
        // sets it to 180.
        String sql = "update t_signer_segmententry set fcurseq = ? where fkey = ? and fmaxseq = ? and fcurseq < ?";
        Object[] params = new Object[] { segmentInfo.getCurseq(), key, segmentInfo.getMaxseq(),
            segmentInfo.getCurseq() };
        // A one-element array lets the anonymous TransactionHandler hand back the execute result,
        // because a captured local must be effectively final.
        boolean[] isExecute = { false };
        new TransactionHandler(
            ResManager.loadKDString("[SegmentConsumer][updateDB]高性能更新号段分录失败", "SegmentConsumer_0", "bos-mservice-coderule")) {
            @Override
            protected void transactionProcess() {
                isExecute[0] = DB.execute(DBRoute.basedata, sql, params);
            }
        }.process();
        // A false result is only logged as a warning with the message's values. The method returns
        // normally and nothing is retried.
        if (!isExecute[0]) {
            logger.warn("[SegmentConsumer][更新号段分录当前号失败]key:" + key + ",maxseq:" + segmentInfo.getMaxseq() + ",curseq:"
                    + segmentInfo.getCurseq());
        }
    }

    protected void insertDB(String key, SegmentInfo segmentInfo, String fid) {
        String sql =
                "insert into t_signer_segmententry(fid, fentryid, fkey, fcurseq, fmaxseq, fdeletetag, fupdatetime) values(?, ?, ?, ?, ?, ?, ?)";
        // The entry gets a freshly generated string id. fid ties the entry to the header row, and
        // the row is written with fdeletetag 0 and the current time.
        String fentryid = DBServiceHelper.genStringId();
        Object[] params = new Object[] { fid, fentryid, key, segmentInfo.getCurseq(), segmentInfo.getMaxseq(), 0,
            new Date() };
        boolean[] isExecute = { false };
        new TransactionHandler(
            ResManager.loadKDString("[SegmentConsumer][insertDB]高性能新增号段分录失败", "SegmentConsumer_1", "bos-mservice-coderule")) {
            @Override
            protected void transactionProcess() {
                isExecute[0] = DB.execute(DBRoute.basedata, sql, params);
            }
        }.process();
        // A failed insert is logged at error level rather than warning, and the method still
        // returns normally.
        if (!isExecute[0]) {
            logger.error("[SegmentConsumer][新增号段分录失败]key:" + key + ",maxseq:" + segmentInfo.getMaxseq() + ",curseq:"
                    + segmentInfo.getCurseq());
        }
    }

    /**
     * 供单元测试调用的接口
     *
     */
    public void testJunit() {
    }

}
