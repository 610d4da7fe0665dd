/*
 * Serializes saves of bd_admindivisionlevel records per country and level using distributed locks.
 * beginOperationTransaction takes one lock per entity, keyed by country id and level. It stops the
 * whole operation when a key cannot be locked and keeps each acquired lock in heldLocks. The locks
 * are released only after the transaction executes or rolls back, so two saves with the same key
 * cannot overlap.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 锁的粒度：同一个国家下同一级次的行政区划级次新增，做了互斥
 */
public class AdminDivisionLevelPlugin extends AbstractOperationServicePlugIn
{
	/**
	 * 日志对象
	 */
	private static final Log logger = LogFactory.getLog(AdminDivisionLevelPlugin.class);

	/**
	 * 已获取、待事务结束后释放的锁
	 */
	private final List<DLock> heldLocks = new ArrayList<DLock>();

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e)
	{
		List<DynamicObject> successObjs = new ArrayList<DynamicObject>();
		String lockKey = "bos/adminDivisionLevel/save";
		for (DynamicObject dataEntity : e.getDataEntities())
		{
			int newLevel = (Integer) dataEntity.get("level");
			DynamicObject country = (DynamicObject) dataEntity.get("country");
			Long countryId = (Long) country.getPkValue();
			// The key joins country id and level without a separator; for example, country 100 at
			// level 2 gives "bos/adminDivisionLevel/save1002".
			lockKey = "bos/adminDivisionLevel/save" + countryId + newLevel;
			DLock lock = DLock.create(lockKey);
			try
			{
				// When the lock is held elsewhere, the business exception stops the whole
				// operation with its message.
				if (!lock.tryLock())
				{
					logger.info("新增失败，行政区划级次已存在");
					throw new KDBizException (new ErrorCode("Sample_BeginOperationTransaction_AddErrorInfo", ResManager.loadKDString("行政区划级次已存在", "AdminDivisionLevelPlugin_0", "bos-bd-formplugin")));

				}
				else
				{
					// Only locked entities go to successObjs, and their locks stay held until
					// releaseLocks runs.
					heldLocks.add(lock);
					successObjs.add(dataEntity);
				}
			}
			catch (KDBizException e1)
			{
				throw e1;
			}
			catch (Exception e1)
			{
				// Any other failure is logged, and the entity is left out of successObjs, so it is
				// dropped from the operation instead of stopping it.
				logger.info("新增行政区划异常:" + e1.getMessage());
			}

			finally
			{
				// Acquired locks are kept until the transaction ends.
			}

		}
		// Replaces the operation's entities with those that got a lock.
		e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e)
	{
		super.afterExecuteOperationTransaction(e);
		releaseLocks();
	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e)
	{
		super.rollbackOperation(e);
		releaseLocks();
	}

	private void releaseLocks()
	{
		for (DLock held : heldLocks)
		{
			held.unlock();
		}
		// Clearing the list keeps a second release from unlocking the same locks again.
		heldLocks.clear();
	}
}
