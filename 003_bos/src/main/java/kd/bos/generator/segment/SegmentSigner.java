/*
 * Issues sequence numbers from a segment held in SignerCache and falls back to the
 * t_signer_segment row when the cached segment needs renewing. get, getBy and read first classify
 * the cache state with checkReleaseType without any lock. Only when the state is not NORMAL do
 * they enter a SyncHandler named by the key, where they classify again. PREHEAT hands
 * releaseSegment to a pool thread, which moves the DB row forward and raises only the cached
 * maxSeq. INIT_OR_DOWNTIME and CRITICAL call releaseSegment in the calling thread, which rewrites
 * the cached curSeq, maxSeq and segment length. The number returned to the caller comes from
 * incrementing the cached curSeq, and the SegmentInfo that checkReleaseType fills supplies the
 * maxseq and segment length in the result.
 */
package kd.bos.generator.segment;

import com.google.common.annotations.VisibleForTesting;

import kd.bos.coderule.handler.SyncHandler;
import kd.bos.coderule.handler.TransactionHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.generator.Config;
import kd.bos.generator.Signer;
import kd.bos.generator.common.ErrorType;
import kd.bos.generator.common.GeneratorException;
import kd.bos.generator.common.Result;
import kd.bos.generator.common.ResultStatus;
import kd.bos.generator.common.ResultUtil;
import kd.bos.generator.common.SegmentInfo;
import kd.bos.generator.constants.SyncConstants;
import kd.bos.generator.constants.TableConstants;
import kd.bos.generator.constants.field.SignerFieldConstants;
import kd.bos.generator.mq.Publisher;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * <p>
 * 号段模式的发号器<br>
 * <ol>
 * <li>号段已用量达到号段长度*THRESHOLD_MULTIPLE时, 异步预热更新t_signer_segment的号段(仅更新缓存中的maxSeq);
 * <li>号段用完或缓存中无数据时, 在排他锁内双重校验后从DB发布新号段并刷新缓存;
 * </ol>
 */
public class SegmentSigner implements Signer, TableConstants, SyncConstants, SignerFieldConstants {

    private static final Log logger = LogFactory.getLog(SegmentSigner.class);

    /** 号段达到临界阀值的百分比(预热开始阀值) **/
    public static final float THRESHOLD_MULTIPLE = 0.1f;

    /**
     * All sequence state is read and written through this cache object; the signer itself keeps no
     * counters between calls.
     */
    private SignerCache signerCache = new SignerCache();

    @Override
    public Result read(String key) {
        try {
            // checkReleaseType fills this object, and buildSegmentInfoFromCache refreshes it after
            // a release, so the result reports the segment that is current after any renewal.
            SegmentInfo segmentInfo = new SegmentInfo();
            // 先在锁外判断, 减少同步代码块的执行几率
            if (ReleaseTypeEnum.NORMAL != checkReleaseType(key, segmentInfo)) {
                // 排他锁保证线程安全
                new SyncHandler("IDGEN_SIGNER_LOCK_SEGMENT_" + key) {

                    @Override
                    protected void syncProcess() {
                        // doubleCheck
                        ReleaseTypeEnum releaseTypeEnum = checkReleaseType(key, segmentInfo);
                        if (ReleaseTypeEnum.NORMAL == releaseTypeEnum) {
                            return;
                        }
                        // 预热交由异步线程处理, 不阻塞发号线程
                        if (preheatHandler(releaseTypeEnum, key)) {
                            return;
                        }
                        releaseSegment(key, releaseTypeEnum);
                        buildSegmentInfoFromCache(key, segmentInfo);
                    }

                    @Override
                    protected void beforeSyncProcess() {
                        logger.info("[SegmentSigner][排他锁]开始发号操作-key:" + key);
                    }

                    @Override
                    protected void afterSyncProcess() {
                        logger.info("[SegmentSigner][排他锁]结束发号操作-key:" + key);
                    }

                }.process();
            }
            // read returns the cached curSeq without incrementing it, so it issues no number.
            long curseq = signerCache.getCurSeq(key);
            return ResultUtil.success(curseq, segmentInfo.getMaxseq(), segmentInfo.getSegmentLength());
        } catch (GeneratorException e) {
            // releaseSegment throws GeneratorException when the key has no bos_signer_segment row.
            // read turns that into a FAIL result with INIT_DB_ERRPR, whereas get and getBy let it
            // propagate.
            return new Result(ResultStatus.FAIL, ErrorType.INIT_DB_ERRPR);
        }
    }

    @Override
    public Result get(String key) {
        // num 0 means advance by the configured step rather than by an explicit count.
        return getBy(key, 0);
    }

    @Override
    public Result getBy(String key, int num) {
        // 维护一个segmentInfo对象供分支传递使用, 减少查询缓存的次数
        SegmentInfo segmentInfo = new SegmentInfo();
        // Calls in the NORMAL state skip the lock entirely. The state is checked again inside the
        // lock because another thread may have released a new segment while this one waited.
        if (ReleaseTypeEnum.NORMAL != checkReleaseType(key, segmentInfo, num)) {
            new SyncHandler("IDGEN_SIGNER_LOCK_SEGMENT_" + key) {

                @Override
                protected void syncProcess() {
                    // doubleCheck
                    ReleaseTypeEnum releaseTypeEnum = checkReleaseType(key, segmentInfo, num);
                    if (ReleaseTypeEnum.NORMAL == releaseTypeEnum) {
                        return;
                    }
                    // PREHEAT returns early and the number is taken from the current segment. That
                    // segment still has room, because PREHEAT is only reported when curSeq + step
                    // is below maxSeq.
                    if (preheatHandler(releaseTypeEnum, key)) {
                        return;
                    }
                    releaseSegment(key, releaseTypeEnum);
                    buildSegmentInfoFromCache(key, segmentInfo);
                }

                @Override
                protected void beforeSyncProcess() {
                    logger.info("[SegmentSigner][排他锁]开始发号操作-key:" + key);
                }

                @Override
                protected void afterSyncProcess() {
                    logger.info("[SegmentSigner][排他锁]结束发号操作-key:" + key);
                }

            }.process();
        }
        // With num > 0, num numbers are reserved by one increment. Otherwise the configured step
        // is used, and plain incr only when the step is 1.
        if (num > 0) {
            long curseq = signerCache.incrStep(key, num);
            return ResultUtil.success(curseq, segmentInfo.getMaxseq(), segmentInfo.getSegmentLength());
        } else {
            Integer step = segmentInfo.getStep();
            if (step != 1) {
                long curseq = signerCache.incrStep(key, step);
                return ResultUtil.success(curseq, segmentInfo.getMaxseq(), segmentInfo.getSegmentLength());
            }
            long curseq = signerCache.incr(key);
            return ResultUtil.success(curseq, segmentInfo.getMaxseq(), segmentInfo.getSegmentLength());
        }
    }

    /**
     * Tightens the state for batch requests: it becomes CRITICAL when curseq + num reaches maxseq.
     * With curseq 990, maxseq 1000 and num 10, 1000 >= 1000 gives CRITICAL even if the step is 1.
     * INIT_OR_DOWNTIME is returned unchanged because curseq is null then.
     */
    private ReleaseTypeEnum checkReleaseType(String key, SegmentInfo segmentInfo, int num) {
        ReleaseTypeEnum releaseTypeEnum = checkReleaseType(key, segmentInfo);
        if (num <= 0 || ReleaseTypeEnum.INIT_OR_DOWNTIME == releaseTypeEnum) {
            return releaseTypeEnum;
        }
        if (segmentInfo.getCurseq() + num >= segmentInfo.getMaxseq()) {
            return ReleaseTypeEnum.CRITICAL;
        }
        return releaseTypeEnum;
    }

    /**
     * Also fills segmentInfo as a side effect. A null curSeq (the cache holds nothing for the key)
     * is tested first, then CRITICAL when the next step would reach maxSeq, then preheat. Example:
     * curSeq 995, step 5, maxSeq 1000 gives 1000 >= 1000, so CRITICAL.
     */
    private ReleaseTypeEnum checkReleaseType(String key, SegmentInfo segmentInfo) {
        Long curSeq = signerCache.getCurSeq(key);
        Long maxSeq = signerCache.getMaxSeq(key);
        Long segmentLength = signerCache.getSegmentLength(key);
        Integer step = new SegmentConfig(key).getStep();
        segmentInfo.setCurseq(curSeq);
        segmentInfo.setMaxseq(maxSeq);
        segmentInfo.setSegmentLength(segmentLength);
        segmentInfo.setStep(step);

        if (curSeq == null) {
            return ReleaseTypeEnum.INIT_OR_DOWNTIME;
        }
        if (curSeq + step >= maxSeq) {
            logger.info("[checkReleaseType]临界标记,缓存中curseq:" + curSeq);
            return ReleaseTypeEnum.CRITICAL;
        }

        if (checkReleaseTypeAtPreheat(curSeq, maxSeq, segmentLength)) {
            return ReleaseTypeEnum.PREHEAT;
        }

        return ReleaseTypeEnum.NORMAL;
    }

    /**
     * growth is the number of values already used, namely the segment length minus what remains.
     * With length 1000, maxSeq 2000 and curSeq 1150, growth is 1000 - 850 = 150, which is at least
     * 100, so this returns true.
     */
    @VisibleForTesting
    protected boolean checkReleaseTypeAtPreheat(Long curSeq, Long maxSeq, Long segmentLength) {
        double growth = segmentLength - (maxSeq - curSeq);
        // 已用量达到号段长度的十分之一时执行预热线程
        if (growth >= segmentLength * THRESHOLD_MULTIPLE) {
            logger.info("[checkReleaseType]预热标记,缓存中curseq:" + curSeq);
            return true;
        }
        return false;
    }

    /**
     * Performs the same cache reads as checkReleaseType without classifying, so the result reports
     * the values after a release.
     */
    private void buildSegmentInfoFromCache(String key, SegmentInfo segmentInfo) {
        Long curSeq = signerCache.getCurSeq(key);
        Long maxSeq = signerCache.getMaxSeq(key);
        Long segmentLength = signerCache.getSegmentLength(key);
        Integer step = new SegmentConfig(key).getStep();
        segmentInfo.setCurseq(curSeq);
        segmentInfo.setMaxseq(maxSeq);
        segmentInfo.setSegmentLength(segmentLength);
        segmentInfo.setStep(step);
    }

    /**
     * Returns true for every PREHEAT state, whether it starts the thread or finds the tag already
     * set, so callers never release synchronously on PREHEAT. It returns false for any other
     * state.
     */
    private boolean preheatHandler(ReleaseTypeEnum releaseTypeEnum, String key) {
        if (ReleaseTypeEnum.PREHEAT == releaseTypeEnum) {
            if (signerCache.validatePreheatTag(key)) {
                logger.info("[preheatHandler]预热标记已开, 更新号段程序在异步执行中, 此处拦截不做预热");
                return true;
            }
            // 打上预热标记, 防止重复预热
            signerCache.putPreheatTag(key);
            // The release is submitted through ThreadPools.executeOnce, and this method returns
            // true without waiting for the DB update.
            ThreadPools.executeOnce(
                ResManager.loadKDString("执行发号段线程", "SegmentSigner_0", "devbase-bos-mservice-coderule"),
                () -> releaseSegment(key, releaseTypeEnum));
            return true;
        }
        return false;
    }

    /**
     * Throws GeneratorException when the key has no configuration row. In that case neither the DB
     * nor the cache is touched, apart from clearing the preheat tag.
     */
    private void releaseSegment(String key, ReleaseTypeEnum releaseTypeEnum) {
        try {
            DynamicObject[] dynamicObjects =
                    BusinessDataServiceHelper.load("bos_signer_segment", "curseq,maxseq,segmentlength",
                        new QFilter("key", "=", key).toArray());
            if (dynamicObjects == null || dynamicObjects.length <= 0) {
                // 首先确保持久层的正确性再完成缓存层的操作
                throw new GeneratorException(ResManager.loadKDString("持久层中无对应数据, 请检查是否初始化过配置!",
                    "SegmentSigner_1", "devbase-bos-mservice-coderule"));
            }
            // These values are read before the update below. The cache therefore receives the
            // segment the row held, and the row is left one segment ahead. Example: with DB curseq
            // 1000, maxseq 2000 and length 1000, the cache gets 1000..2000 and the row becomes
            // 2000..3000.
            long curSeq = dynamicObjects[0].getLong("curseq");
            long maxSeq = dynamicObjects[0].getLong("maxseq");
            long segmentLength = dynamicObjects[0].getLong("segmentlength");
            printReleaseTypeLog(key, curSeq, releaseTypeEnum);

            // 直接通过SQL将DB中的号段整体下移一个号段长度
            String sql =
                    "update t_signer_segment set fcurseq = fcurseq + fsegmentlength, fmaxseq = fmaxseq + fsegmentlength where fkey = ?";
            // One statement shifts both bounds by the stored segment length, using the row's
            // values at execution time rather than the ones read above.
            boolean[] isExecute = { false };
            new TransactionHandler(ResManager.loadKDString("[SegmentSigner][releaseSegment]高性能发布号段失败", "SegmentSigner_3",
                "bos-mservice-coderule")) {
                @Override
                protected void transactionProcess() {
                    isExecute[0] = DB.execute(DBRoute.basedata, sql, new Object[] { key });
                }
            }.process();

            logger.info("[releaseSegment]发布号段的状态:" + isExecute[0]);
            // When the update reports false, the cache is left unchanged. For PREHEAT the tag is
            // still cleared in the finally block.
            if (!isExecute[0]) {
                return;
            }
            // Preheat extends the live segment by raising only maxSeq. With cache curSeq 1100 and
            // maxSeq 2000, and the row at 2000/3000, the cached maxSeq becomes 3000 and the row
            // becomes 3000/4000. growth is then 1000 - 1900, so preheat stays off until curSeq
            // reaches 2100.
            if (ReleaseTypeEnum.PREHEAT != releaseTypeEnum) {
                // 发生落库动作后更新缓存的curSeq与maxSeq标记
                signerCache.putAll(key, curSeq, maxSeq, segmentLength);
            } else {
                // 当预热时仅更新maxseq
                signerCache.putWithPreHeat(key, maxSeq);
            }
        } finally {
            // The tag is cleared even when the load throws or the update fails, so a later call
            // can start a new preheat.
            if (ReleaseTypeEnum.PREHEAT == releaseTypeEnum) {
                signerCache.removePreheatTag(key);
            }
        }
    }

    /**
     * Only INIT_OR_DOWNTIME does more than log. A DB curseq equal to the configured initial number
     * marks first use, and only then does callbackAtInit run. A missing configuration throws
     * KDException, which aborts releaseSegment before the DB update.
     */
    private void printReleaseTypeLog(String key, long curSeq, ReleaseTypeEnum releaseTypeEnum) {
        switch (releaseTypeEnum) {
            case INIT_OR_DOWNTIME:
                Config config = new SegmentConfig(key);
                if (!config.isExist()) {
                    throw new KDException(
                        new ErrorCode("printReleaseTypeLog", ResManager
                            .loadKDString("发号状态日志输出时,未检测到配置信息", "SegmentSigner_2", "devbase-bos-mservice-coderule")));
                }
                if (curSeq == config.getInitNumber()) {
                    logger.info("[SegmentSigner]发号状态为初始化");
                    callbackAtInit();
                } else {
                    logger.info("[SegmentSigner]发号状态为宕机");
                }
                break;
            case CRITICAL:
                logger.info("[SegmentSigner]发号状态为临界,DB中curseq:" + curSeq);
                break;
            case PREHEAT:
                logger.info("[SegmentSigner]发号状态为预热,DB中curseq:" + curSeq);
                break;
            default:
                break;
        }
    }

    /**
     * An empty hook for subclasses. It runs on first use, before the DB row is advanced.
     */
    protected void callbackAtInit() {
    }

    @Override
    public Result sendMQ(String key, SegmentInfo segmentInfo) {
        // Any exception from the Publisher is returned as a SEND_MQ_ERROR result instead of being
        // thrown.
        try {
            Publisher.INSTANCE.publisher(key, segmentInfo);
        } catch (Exception e) {
            return ResultUtil.error(ErrorType.SEND_MQ_ERROR);
        }
        return ResultUtil.success();
    }

}
