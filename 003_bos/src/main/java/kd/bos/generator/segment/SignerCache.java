/*
 * Wraps the DistributeCache reads and writes for the segment signer. Every cache key is built from
 * a fixed prefix, the current account id and the signer key, so the same key under different
 * accounts stays separate. Values are stored as strings, and the getters return null for missing
 * or blank entries, which SegmentSigner treats as INIT_OR_DOWNTIME. The preheat tag is a separate
 * entry holding "true".
 */
package kd.bos.generator.segment;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.generator.common.cache.Cache;
import kd.bos.generator.common.cache.DistributeCache;
import kd.bos.generator.constants.RedisConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *
 * 封装号段发号器的基本缓存操作, 缓存键按数据中心区分
 */
public class SignerCache implements RedisConstants {

    private Cache cache = new DistributeCache();

    /**
     * Throws RuntimeException when there is no account id, so every method fails before touching
     * the cache.
     */
    private static String getAcctId() {
        String acctId = CacheKeyUtil.getAcctId();
        if (acctId == null || acctId.length() == 0) {
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空.", "SignerCache_0", "bos-mservice-coderule"));
        }
        return acctId;
    }

    /**
     * Removes the curseq, maxseq, segment length and COMPENSATE entries, but not the preheat tag.
     */
    public void clearAll(String key) {
        cache.remove("IDGEN_SIGNER_CURSEQ_" + getAcctId() + key);
        cache.remove("IDGEN_SIGNER_MAXSEQ_" + getAcctId() + key);
        cache.remove("IDGEN_SIGNER_SEGMENTLENGTH_" + getAcctId() + key);
        cache.remove("IDGEN_SIGNER_COMPENSATE_" + getAcctId() + key);
    }

    /**
     * Both increments touch only the curseq entry and never compare it with maxseq; bounds are
     * left to the caller.
     */
    public long incr(String key) {
        return cache.incr("IDGEN_SIGNER_CURSEQ_" + getAcctId() + key);
    }

    public long incrStep(String key, int step) {
        return cache.incrStep("IDGEN_SIGNER_CURSEQ_" + getAcctId() + key, step);
    }

    public Long getMaxSeq(String key) {
        String str = cache.get("IDGEN_SIGNER_MAXSEQ_" + getAcctId() + key);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return Long.valueOf(str);
    }

    public Long getCurSeq(String key) {
        String str = cache.get("IDGEN_SIGNER_CURSEQ_" + getAcctId() + key);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return Long.valueOf(str);
    }

    public Long getSegmentLength(String key) {
        String str = cache.get("IDGEN_SIGNER_SEGMENTLENGTH_" + getAcctId() + key);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return Long.valueOf(str);
    }

    /**
     * Each of the three values is written by its own put call.
     */
    public void putAll(String key, long curSeq, long maxSeq, long segmentLength) {
        cache.put("IDGEN_SIGNER_CURSEQ_" + getAcctId() + key, String.valueOf(curSeq));
        cache.put("IDGEN_SIGNER_MAXSEQ_" + getAcctId() + key, String.valueOf(maxSeq));
        cache.put("IDGEN_SIGNER_SEGMENTLENGTH_" + getAcctId() + key, String.valueOf(segmentLength));
    }

    public void putWithPreHeat(String key, long maxSeq) {
        // 预热时仅更新maxseq, curseq不做更新
        cache.put("IDGEN_SIGNER_MAXSEQ_" + getAcctId() + key, String.valueOf(maxSeq));
    }

    public void putPreheatTag(String key) {
        cache.put("IDGEN_SIGNER_PERHEAT_" + getAcctId() + key, String.valueOf(true));
    }

    public void removePreheatTag(String key) {
        cache.remove("IDGEN_SIGNER_PERHEAT_" + getAcctId() + key);
    }

    /**
     * Returns true only for the exact string "true"; a missing or other value counts as no preheat
     * running.
     */
    public boolean validatePreheatTag(String key) {
        String str = cache.get("IDGEN_SIGNER_PERHEAT_" + getAcctId() + key);
        if (StringUtils.isNotBlank(str) && str.equals(String.valueOf(true))) {
            return true;
        }
        return false;
    }

}
