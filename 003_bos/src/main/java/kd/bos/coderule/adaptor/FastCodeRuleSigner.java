/*
 * Issues serial numbers for code rules in "fast" mode, backed by a segment-based ID generator
 * instead of direct database counters. Each public signing call stores the rule id and sort item
 * in fields, builds a per-rule, per-sort-item key, and then rebuilds the generator. The
 * generator's init callback reads those fields to make sure a max-serial record exists in the
 * database. Gap numbers left in T_CR_IntermitNO are handed out before new ones. Reset, step change
 * and cleanup act on the stored segment configuration for the same key, and growup moves existing
 * max serials into that configuration.
 */
package kd.bos.coderule.adaptor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.constant.CodeRuleConstant;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.generator.Config;
import kd.bos.generator.IDGen;
import kd.bos.generator.IDGenImpl;
import kd.bos.generator.common.Result;
import kd.bos.generator.common.ResultStatus;
import kd.bos.generator.segment.SegmentConfig;
import kd.bos.generator.segment.SegmentSigner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class FastCodeRuleSigner extends AbstractCodeRuleSigner implements CodeRuleConstant {
    /** 段长度 */
    public static final long SEGMENTLENGTH = 1000L;

    /**
     * Rebuilt by each init call, so it reflects only the most recent rule and sort item that was
     * signed.
     */
    private IDGen idGen;
    private Config config;
    /**
     * Set before init so that the generator's init callback can read the current rule id and sort
     * item.
     */
    private String sortItem;
    private String codeRuleId;

    /**
     * 初始化发号器服务
     */
    private void init(String billnoKey, long initNumber, int step) {
        // The caller passes initNumber as the rule's initial value minus its step.
        this.config = new SegmentConfig(billnoKey, initNumber, step, SEGMENTLENGTH);
        this.idGen = new IDGenImpl(billnoKey, this.config, new SegmentSigner() {
            @Override
            protected void callbackAtInit() {
                initMaxserialNumberDB();
            }
        });
    }

    @Override
    protected String getBreakNumber(CodeRuleInfo codeRuleInfo, String sortItem, boolean isReadNumber) {
        return getBreakNumberFast(codeRuleInfo, sortItem, isReadNumber);
    }

    /**
     * In read mode this returns the smallest gap serial without removing it, or null when there is
     * none. Otherwise the gap is returned only if this call's delete succeeds. An empty map yields
     * "", meaning no gap is available.
     */
    private String getBreakNumberFast(CodeRuleInfo codeRuleInfo, String sortItem, boolean isReadNumber) {
        Map<String, String> minBreakMap = getMinBreakMap(codeRuleInfo, sortItem);
        String breakId = minBreakMap.get("FID");
        String breakNumber = minBreakMap.get("FSerial");
        if (isReadNumber) {
            return breakNumber;
        } else if (CollectionUtils.isEmpty(minBreakMap.entrySet())) {
            return "";
        } else {
            boolean b = deleteBreakId(codeRuleInfo, sortItem, breakId, breakNumber);
            return b ? breakNumber : ""; // 一个breakID只能被一个任务获取
        }
    }

    private Map<String, String> getMinBreakMap(CodeRuleInfo codeRuleInfo, String sortItem) {
        // A blank sort item is stored in the gap table as "_split_", so it is looked up under that
        // value.
        if (StringUtils.isBlank(sortItem)) {
            sortItem = "_split_";
        }
        SqlParameter[] params = new SqlParameter[] {
                new SqlParameter(":FCodeRuleID", java.sql.Types.VARCHAR, codeRuleInfo.getId()),
                new SqlParameter(":FSortItemValue", java.sql.Types.VARCHAR, sortItem),};
        // Sorting by FSerial with TOP 1 picks the lowest gap for the rule and sort item. The
        // returned map stays empty when no row matches.
        String sql = "SELECT TOP 1 FID, FSerial FROM T_CR_IntermitNO WHERE FCodeRuleID = ? and FSortItemValue = ? order by FSerial";
        Map<String, String> map = new HashMap<>();
        DB.query(DBRoute.basedata, sql, params, rs -> {
            if (rs.next()) {
                map.put("FID", rs.getString("FID"));
                map.put("FSerial", rs.getString("FSerial"));
            }
            return null;
        });
        return map;
    }

    private boolean deleteBreakId(CodeRuleInfo codeRuleInfo, String sortItem, String breakId, String breakNumber) {
        String sql = "delete from T_CR_IntermitNO where FID = ?";
        SqlParameter[] params = new SqlParameter[] {
                new SqlParameter(":FID",java.sql.Types.VARCHAR,breakId) };
        // The delete runs in its own new transaction, so it commits independently of the caller's
        // transaction. When it throws, the error is logged, the new transaction is rolled back,
        // and the method returns false.
        try (TXHandle h = TX.requiresNew()) {
            try {
                return DB.execute(DBRoute.basedata, sql, params);
            } catch (Exception e) {
                logger.error(
                        String.format("删除断号发生异常， codeRuleId: %s, SerialNumber:%s, sortItemVaule: %s",
                                codeRuleInfo.getId(), breakNumber, sortItem), e);
                h.markRollback();
                return false;
            }
        }
    }

    /**
     * signerNumber 发号并获取<br>
     * 读取模式下只读取当前号码，否则申请新号码
     */
    @Override
    public long signerNumber(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem, boolean isReadNumber) {
        this.codeRuleId = codeRuleInfo.getId();
        this.sortItem = sortItem;
        String billNoKey = getBillNoKey(sortItem, codeRuleId);

        // 快速发号模式，CodeRuleEntryInfo: Initial - step 作为初始发号；Step：步长
        init(billNoKey, codeRuleEntry.getInitial() - codeRuleEntry.getStep(), (int)codeRuleEntry.getStep());

        Result result;
        if (isReadNumber) {
            result = this.idGen.read(); // 读取号码，不实际申请
        } else {
            result = this.idGen.get(); // 申请号码
        }

        if (result.getStatus() == ResultStatus.FAIL) {
            ErrorCode errorCode = new ErrorCode("Signer error", result.getErrorType().toString());
            throw new KDException(errorCode);
        }
        long num = result.getCurseq();
        if (isReadNumber) {
            // read reports the current sequence without taking a number, so adding the step gives
            // the next value. For example, current sequence 5 with step 2 gives 7.
            num += codeRuleEntry.getStep();
        }
        return num;
    }

    /**
     * 当使用快速发号器的方式时，需要在获取编码前，在数据库中有一个最大发送断号的记录数据<br>
     * 这里是这个记录的重新生成方式
     */
    private void initMaxserialNumberDB() {
        // the max-serial table keeps a blank sort item as " ", as the database signer does
        String sortItem = StringUtils.isBlank(this.sortItem) ? " " : this.sortItem;
        final QFilter qFilter = new QFilter(CODE_RULE_ID, "=", codeRuleId)
                .and(new QFilter(SORTITEMVALUE, "=", sortItem));
        DynamicObjectCollection query = QueryServiceHelper.query(ENTITYID_CODERULE_MAXSERIAL, "1", qFilter.toArray());
        if (query != null && query.size() > 0) {
            return;
        }

        final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(ENTITYID_CODERULE_MAXSERIAL);
        final DynamicObject dynaObj = new DynamicObject(dt);
        dynaObj.set(CODE_RULE_ID, codeRuleId);
        dynaObj.set("seqsegmententryid", "");
        dynaObj.set(SORTITEMVALUE, sortItem);
        dynaObj.set("maxserial", 0);
        dynaObj.set("initserial", 0);
        dynaObj.set("createdate", new Date());
        dynaObj.set("creater", RequestContext.get().getUserId());
        SaveServiceHelper.save(dt, new DynamicObject[] {dynaObj});
    }

    private String getBillNoKey(String sortItem, String codeRuleID) {
        // The key is the rule id followed by the sort item. A trailing "/" causes every "/" in the
        // key to be removed, not just the last one.
        // a blank sort item (" " in the max-serial table, "" from a rule without one) is one key
        String key = (codeRuleID + (StringUtils.isBlank(sortItem) ? "" : sortItem)).intern();
        String billnoKey = key;
        if (billnoKey.endsWith("/")) {
            billnoKey = billnoKey.replace("/", "").intern();
        }
        billnoKey = BAS_CODERULE + billnoKey;
        return billnoKey;
    }

    @Override
    public void signerNumbers(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem, String[] serialNumbers, int start) {
        codeRuleId = codeRuleInfo.getId();
        this.sortItem = sortItem;
        String billNoKey = getBillNoKey(sortItem, codeRuleId);

        // 快速发号模式，CodeRuleEntryInfo: Initial - step 作为初始发号；Step：步长
        init(billNoKey, codeRuleEntry.getInitial() - codeRuleEntry.getStep(), (int)codeRuleEntry.getStep());

        // Requests one number per slot from start to the end of the array.
        int length = serialNumbers.length - start;
        Result result = this.idGen.getBy(length); // 申请号码
        if (result.getStatus() == ResultStatus.FAIL) {
            ErrorCode errorCode = new ErrorCode("Signer error", result.getErrorType().toString());
            throw new KDException(errorCode);
        }
        long num = result.getCurseq();
        // Fills the array from the end, counting down by one from the returned sequence. Example:
        // start 0, three slots and sequence 10 give ["8", "9", "10"].
        for (int i = serialNumbers.length - 1; i >= start; i--) {
            serialNumbers[i] = num-- + "";
        }
    }

    @Override
    public void reset(String codeRuleId, String sortItem, long initNumber) {
        String billNoKey = getBillNoKey(sortItem, codeRuleId);

        // new SegmentSigner()发号器 rebuild 方法使用 SegmentConfig 的参数，所以必须传入原有配置
        this.config = new SegmentConfig(billNoKey);
        // Reset needs the stored segment length, compensate flag and step, so it fails when no
        // configuration exists for the key.
        if (!this.config.isExist()) {
            logger.error("[CodeRuleSignerFast][rebuild]配置信息不存在, 重置错误");
            throw new KDException(new ErrorCode("Signer error",
                    ResManager.loadKDString("发号器rebuild时, 未找到相关配置", "FastCodeRuleSigner_0",
                                            "bos-mservice-coderule", new Object[] {})));
        }
        long segmentLength = this.config.getSegmentLength();
        boolean compensate = this.config.isCompensate();
        int step = this.config.getStep();

        // Only the initial number changes; the other settings are copied from the existing
        // configuration.
        this.config = new SegmentConfig(billNoKey, initNumber, step, segmentLength, compensate);
        this.config.rebuild();
    }

    @Override
    public void updateStep(String codeRuleId, String sortItem, int step) {
        String billNoKey = getBillNoKey(sortItem, codeRuleId);

        // Loads the existing configuration for the key and changes only its step.
        this.config = new SegmentConfig(billNoKey);
        this.config.setStep(step);
    }

    @Override
    public void clean(String codeRuleId, String sortItem) {
        String billNoKey = getBillNoKey(sortItem, codeRuleId);
        this.config = new SegmentConfig(billNoKey);
        // Clears the stored generator configuration for this rule and sort item.
        this.config.clear();
    }

    @Override
    public boolean isUseDB() {
        return false;
    }

    @Override
    public void growup(String codeRuleId) {
        CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(codeRuleId);
        // 不是快速发号，也会进入升级方法，所以在这判断
        if (codeRuleInfo == null || codeRuleInfo.isFast()) {
            return;
        }

        // Uses the last sequence-type entry of the rule.
        CodeRuleEntryInfo codeRuleEntryInfo = getCodeRuleEntryInfo(codeRuleInfo);

        final QFilter qFilter = new QFilter(CODE_RULE_ID, "=", codeRuleId);
        DynamicObjectCollection query =
                QueryServiceHelper.query(ENTITYID_CODERULE_MAXSERIAL, "sortitemvalue, maxserial", qFilter.toArray());
        // 按照切割信息，重新写入新的最大的发号器
        for (DynamicObject dynamicObject : query) {
            String sortitemvalue = dynamicObject.getString("sortitemvalue");
            long maxserial = dynamicObject.getLong("maxserial");
            // A stored 0 means no number has been issued yet, so the generator starts one step
            // below the initial value. Example: initial 100 and step 5 give 95.
            if (maxserial == 0) { // 数据库中初始化的发号为0
                // 如果当前未获取过号码，就更新初始发号
                maxserial = codeRuleEntryInfo.getInitial() - codeRuleEntryInfo.getStep();
            }
            String billNoKey = getBillNoKey(sortitemvalue, codeRuleId);
            init(billNoKey, maxserial, (int)codeRuleEntryInfo.getStep());
            this.config.init(); // 将最大号写入发号器配置
        }

        // 迁移完毕后，更新编码规则信息 普通发号 切换至 快速发号
        DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load(new String[] {codeRuleId}, EntityMetadataCache.getDataEntityType("bos_coderule"));
        // Loads the rule by id and takes the first result, then flags it as fast.
        DynamicObject dynamicObject = dynamicObjects[0];
        dynamicObject.set("isfast", '1');
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }

    private CodeRuleEntryInfo getCodeRuleEntryInfo(CodeRuleInfo codeRuleInfo) {
        // Returns null when the rule has no sequence-type entry.
        CodeRuleEntryInfo codeRuleEntryInfo = null;
        for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
            if (CodeRuleEntryTypeEnum.TYPE_SEQ == CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType())) {
                codeRuleEntryInfo = codeRuleEntry;
            }
        }
        return codeRuleEntryInfo;
    }
}
