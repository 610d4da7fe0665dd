/*
 * Scheduled task that deletes records of one or more entities whose date property is older than a
 * retention period in days. Subclasses supply the entities through addBaseDataClearParam; execute
 * reads storageDays from the task parameters, falling back to 30 when it is absent or not
 * positive, then starts one pooled job per entity. Each job checks the entity, primary key and
 * date properties, then repeatedly queries up to 1000 expired keys and deletes them until a query
 * returns nothing.
 */
package kd.bos.base.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 删除超出存储天数的基础资料数据（默认三十天）
 *
 */
public abstract class AbstractBaseDataClearTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(AbstractBaseDataClearTask.class);

    /** 任务参数KEY：存储时间 */
    protected static final String STORAGE_DAYS_KEY = "storageDays";
    /** 默认存储天数 */
    protected static final int STORAGE_DAYS_DEFAULT = 30;
    /** 批量处理的数量 */
    protected static final int BATCH_COUNT = 1000;

    /**
     * 存储的天数
     */
    private int storageDays;

    /**
     * 任务参数
     */
    private List<BaseDataClearParam> baseDataClearParamList = new ArrayList<>();

    /**
     * 定时任务执行方法
     * @param requestContext 请求上下文
     * @param param 任务参数
     * @throws KDException 异常
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        logger.info("组织历史记录清理任务的自定义参数：" + param);
        Object storageDays = param.get(STORAGE_DAYS_KEY);
        // The value may be any object; its toString must parse as an int, otherwise parseInt
        // throws NumberFormatException and the task ends before any clearing.
        if (StringUtils.isNotBlank(storageDays)) {
            this.storageDays = Integer.parseInt(storageDays.toString());
        }
        // Zero or negative values fall back to the 30-day default.
        if (this.storageDays <= 0) {
            this.storageDays = STORAGE_DAYS_DEFAULT;
        }

        // Subclasses fill the field list in place through this call.
        addBaseDataClearParam(baseDataClearParamList);

        if (CollectionUtils.isEmpty(this.baseDataClearParamList)) {
            logger.error("清理基础资料数据失败：基础资料清理对象的参数为空。");
            return;
        }

        // Null entries are logged and skipped; jobs run in the thread pool, so execute returns
        // without waiting for any deletion to finish.
        for (BaseDataClearParam baseDataClearParam : this.baseDataClearParamList) {
            if (baseDataClearParam == null) {
                logger.error("清理基础资料数据失败：基础资料清理对象为空。");
                continue;
            }
            // 并行处理
            ThreadPools.executeOnce(AbstractBaseDataClearTask.class.getSimpleName() + baseDataClearParam.getEntityName(),
                    () -> clear(baseDataClearParam));
        }
    }

    /**
     * 批量删除基础资料数据
     *
     * @param baseDataClearParam 基础资料清理对象的参数
     */
    private void clear(BaseDataClearParam baseDataClearParam) {
        // 实体标识
        String entityName = baseDataClearParam.getEntityName();
        if (StringUtils.isBlank(entityName)) {
            logger.error("清理基础资料数据失败：实体标识的参数“entityName”为空。");
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (mainEntityType == null) {
            logger.error(String.format("清理基础资料数据失败：实体“%s”不存在。", entityName));
            return;
        }
        // 主键属性
        String pkPropertyName = baseDataClearParam.getPkPropertyName();
        // A setter can blank the pk property; blank falls back to id, and the name must then exist
        // on the entity type.
        if (StringUtils.isBlank(pkPropertyName)) {
            pkPropertyName = "id";
        }
        if (mainEntityType.getProperty(pkPropertyName) == null) {
            logger.error("清理基础资料数据失败：主键属性名的参数“pkPropertyName”不存在。");
            return;
        }
        // 日期属性
        String datePropertyName = baseDataClearParam.getDatePropertyName();
        // A blank date property falls back to createtime only if the entity has that property,
        // otherwise the entity is skipped.
        if (StringUtils.isBlank(datePropertyName)
                && mainEntityType.getProperty("createtime") != null) {
            datePropertyName = "createtime";
        }
        if (StringUtils.isBlank(datePropertyName)) {
            logger.error("清理基础资料数据失败：日期属性名的参数“datePropertyName”为空。");
            return;
        }
        if (mainEntityType.getProperty(datePropertyName) == null) {
            logger.error("清理基础资料数据失败：日期属性名的参数“datePropertyName”不存在。");
            return;
        }

        int count = 0;
        // The cutoff is the value Utils.getDate returns for the negated day count, e.g. -30 with
        // the default, and only rows dated strictly before it match.
        QFilter storageDayFilter = new QFilter(datePropertyName, "<", Utils.getDate(-this.storageDays));
        QFilter[] filters = new QFilter[]{storageDayFilter};
        // The loop ends only when a query finds no rows; because each batch is deleted before the
        // next query, rerunning the same filter reaches the next batch without any paging.
        while (true) {
            // 分批查询待删除数据的主键，直到没有过期数据
            try (DataSet ds = QueryServiceHelper.queryDataSet(AbstractBaseDataClearTask.class.getSimpleName() + entityName,
                    entityName, pkPropertyName, filters, "", BATCH_COUNT)) {
                if (!ds.hasNext()) {
                    break;
                }
                // 获取当前批量加载出来并需要删除的主键
                List<Object> deleteIds = new ArrayList<>(BATCH_COUNT);
                for (Row row : ds) {
                    deleteIds.add(row.get(pkPropertyName));
                }
                // The array is sized to the batch actually read, which is at most BATCH_COUNT.
                int currentCount = deleteIds.size();
                // 批量删除当前批量的主键
                DeleteServiceHelper.delete(mainEntityType, deleteIds.toArray(new Object[currentCount]));
                // 累加删除数量
                count += currentCount;
            }
        }
        // count totals the keys sent for deletion across all batches of this entity.
        logger.info(mainEntityType.getName() + "基础资料数据清理数量：" + count);
    }

    /**
     * 添加基础资料清理参数
     * @param list 基础资料清理参数集合
     */
    protected abstract void addBaseDataClearParam(List<BaseDataClearParam> list);

    /**
     * 基础资料清理实体对象
     */
    protected static class BaseDataClearParam {

        private String entityName;
        /**
         * Defaults id and createtime apply unless a subclass calls the setters.
         */
        private String pkPropertyName = "id";
        private String datePropertyName = "createtime";

        public BaseDataClearParam (String entityName) {
            super();
            this.entityName = entityName;
        }

        public String getEntityName() {
            return this.entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public String getPkPropertyName() {
            return this.pkPropertyName;
        }

        public void setPkPropertyName(String pkPropertyName) {
            this.pkPropertyName = pkPropertyName;
        }

        public String getDatePropertyName() {
            return this.datePropertyName;
        }

        public void setDatePropertyName(String datePropertyName) {
            this.datePropertyName = datePropertyName;
        }
    }

}
