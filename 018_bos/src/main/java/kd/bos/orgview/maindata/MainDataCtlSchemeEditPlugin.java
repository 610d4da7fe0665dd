/*
 * Form plugin for schemes of tree type "16" stored in bos_org_viewschema. New data gets a start
 * date from Utils.getDate(0), and a save is cancelled when the start and end dates conflict. After
 * a successful save, other type-16 schemes with no end date are closed the day before the new
 * start. Then, unless a root already exists, a root node copied from the default type-15 structure
 * root is added to bos_org_structure for the saved scheme.
 */
package kd.bos.orgview.maindata;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@Deprecated
public class MainDataCtlSchemeEditPlugin extends AbstractFormPlugin 
{

	@Override
	public void afterCreateNewData(EventObject e) 
	{
		setDefaultStartDate();
	}
	
	
	/**
	 * 设置默认时间
	 */
	private void setDefaultStartDate() 
	{
		// Runs from afterCreateNewData, so only new records get this default and an existing
		// scheme's start date is never overwritten.
		getModel().setValue("startdate", Utils.getDate(0));
	}
	
	/**
	 * 取方案中日期最大值
	 */
	private Date getMaxEndDate(Object excludeId) 
	{
		String selectFields = "id,max(startdate) startdate,max(enddate) enddate";
		QFilter viewFilter = new QFilter("treetype", "=", "16");
		QFilter excludeFilter = new QFilter("id", "!=", excludeId);
		QFilter[] filters = new QFilter[] { viewFilter, excludeFilter };
		DynamicObject viewObj = QueryServiceHelper.queryOne("bos_org_viewschema", selectFields, filters);
		Date maxEndDate = null;
		if (viewObj != null) {
			Date startdate = viewObj.getDate("startdate");
			Date enddate = viewObj.getDate("enddate");
			if (enddate == null) {
				maxEndDate = startdate;
			} else {
				if (startdate != null && startdate.compareTo(enddate) > 0) {
					maxEndDate = startdate;
				} else {
					maxEndDate = enddate;
				}
			}
		}
		return maxEndDate;
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{		
		FormOperate operate = (FormOperate)args.getSource();
		// Only the save operation is checked. isDateValid has already shown the error notification
		// when it cancels the save.
		if ("save".equalsIgnoreCase(operate.getOperateKey()))
		{
			boolean isDateValid = this.isDateValid();
			args.setCancel(!isDateValid);
		}
	}
	
	/**
	 * Both dates blank is valid, an end date without a start date is invalid, and a start date
	 * after the end date is invalid. Equal dates pass because only compareTo > 0 fails.
	 */
	private boolean isDateValid()
	{
		Object startDateObj = getModel().getValue("startdate");
		Object endDateObj = getModel().getValue("enddate");
		
		if(StringUtils.isBlank(startDateObj)){
			if(StringUtils.isBlank(endDateObj)){
				return true;
			}
			
			if(StringUtils.isNotBlank(endDateObj)){
				// 提示：失效日期不为空时，必须选择生效日期。
				this.getView().showErrorNotification(ResManager.loadKDString("失效日期不为空时，必须选择生效日期。","MainDataCtlSchemeEditPlugin_0","bos-org-formplugin"));
				return false;
			}
		}
		
		// Reached only when the start date is present, so the cast and compareTo below never see a
		// null start date.
		Date startDate = (Date) getModel().getValue("startdate");
		if(StringUtils.isNotBlank(endDateObj))
		{
			Date endDate = (Date) getModel().getValue("enddate");
			if (startDate.compareTo(endDate) > 0)
			{
				//生效日期不能大于失效日期。
				this.getView().showErrorNotification(ResManager.loadKDString("生效日期不能大于失效日期。", "MainDataCtlSchemeEditPlugin_1", "bos-org-formplugin"));
				return false;
			}
		}
		
		return true;
	}
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) 
	{				
        // 对已有方案截止时间进行修改处理
		if ("save".equalsIgnoreCase(args.getOperateKey()) && args.getOperationResult().isSuccess())
		{
			// Runs before the root-node step, so other open schemes are closed first.
			this.updateEndDate();
		}
		
		//添加根节点
        OperationResult operationResult = args.getOperationResult();
        // Any failed operation stops here. The root-node step below also runs after other
        // successful operations on this form, not only save.
        if (!operationResult.isSuccess())
        {
            return;
        }
        IDataModel dataModel = this.getModel();
        long pkid = 0;
        // The form's own primary key is preferred. Otherwise the first successful pk from the
        // result is used, and pkid stays 0 if neither is available.
        if (dataModel.getDataEntity().getPkValue() != null) 
        {
            pkid = (long)dataModel.getDataEntity().getPkValue();
        }
        else 
        {
            if (operationResult.getSuccessPkIds().get(0) != null) 
            {
                pkid = ((Long)operationResult.getSuccessPkIds().get(0)).longValue();
            }
        }
        this.AddRoot(pkid);
      }

	
    /**
     * 新增方案默认添加根节点
     * @param viewId
     * @return
     */
	private boolean AddRoot(long viewId) {

		// Returns true when a root already exists or one was created, and false when no template
		// root could be found.
		boolean bUpdating = false;
		// 查找根元素是否存在
		QFilter filter1 = QFilter.notExists("id").or("parent", "=", 0);
		QFilter filter2 = new QFilter("view", "=", viewId);
		// The default flag is the scheme's field isdefault (column fisdefault).
		QFilter filter3 = new QFilter("view.isdefault", "=", getModel().getValue("isdefault"));
		QFilter[] filters = new QFilter[] { filter1, filter2, filter3 };
		// If a matching structure row already exists for this view, nothing is created. This keeps
		// repeated saves from adding duplicate roots.
		if (QueryServiceHelper.exists("bos_org_structure", filters)) {
			return true;
		}

		ORM ormUnit = ORM.create();
		QFilter filterUnit1 = new QFilter("parent", "=", 0);
		QFilter filterUnit2 = new QFilter("view.treetype", "=", "15");
		QFilter filterUnit3 = new QFilter("view.isdefault", "=", "1");
		QFilter[] filterUnits = new QFilter[] { filterUnit1, filterUnit2, filterUnit3 };
		// The template is the top node (parent 0) of the default type-15 view; its org, numbering,
		// level and name fields are copied below.
		DynamicObject dyUnit = ormUnit.queryOne("bos_org_structure", filterUnits);
		// Without a template root, the scheme is left with no root node.
		if (dyUnit == null) {
			return bUpdating;
		}

		DynamicObject doNew = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
		// One generated id serves as both id and masterid of the new node.
		long id=ORM.create().genLongId("bos_org_structure");
		doNew.set("id",id);
		doNew.set("masterid", id);
		doNew.set("org", dyUnit.getDynamicObject("org").getPkValue());
		doNew.set("yzjorgid", dyUnit.get("yzjorgid"));
		doNew.set("parent", 0);
		doNew.set("yzjparentorgid", dyUnit.get("yzjparentorgid"));
		doNew.set("isleaf", dyUnit.get("isleaf"));
		doNew.set("longnumber", dyUnit.get("longnumber"));
		doNew.set("level", dyUnit.get("level"));
		doNew.set("sortcode", dyUnit.get("sortcode"));
		doNew.set("fullname", dyUnit.get("fullname"));
		doNew.set("isctrlunit", true);
		doNew.set("view", viewId);
		String userId = RequestContext.get().getUserId();
		doNew.set("creator", userId);
		doNew.set("modifier", userId);
		Date dateTime = new Date();
		doNew.set("createtime", dateTime);
		doNew.set("enable", 1);
		doNew.set("status", "C");
		doNew.set("modifytime", dateTime);
		
		// The root copies the scheme's own start and end dates from the form, so its validity
		// period matches the scheme.
		Object startDateObj = getModel().getValue("startdate");
		Object endDateObj = getModel().getValue("enddate");
		doNew.set("startdate", startDateObj);
		doNew.set("enddate", endDateObj);

		SaveServiceHelper.save(new DynamicObject[] { doNew });

		bUpdating = true;
		return bUpdating;
	}
    
    
	/**
	 * Closes every other type-16 scheme that still has no end date, excluding the record just
	 * saved.
	 */
	private void updateEndDate() 
	{
		String selectFields = "id,startdate,enddate";
		QFilter viewFilter = new QFilter("treetype", "=", "16");
		QFilter endDateFilter = QFilter.isNull("enddate");
		QFilter excludeFilter = new QFilter("id", "!=", getModel().getDataEntity().getPkValue());
		QFilter[] filters = new QFilter[] { viewFilter, excludeFilter ,endDateFilter};
		DynamicObject[] viewObjArr = BusinessDataServiceHelper.load("bos_org_viewschema", selectFields, filters);
		if (viewObjArr == null || viewObjArr.length == 0) {
			return;
		}
		
		Date startDate = (Date) getModel().getValue("startdate");
		Date endDate = null;
		// The end date is the day before the new scheme starts; for example, a start on the 10th
		// gives an end on the 9th. With no start date, Utils.getDate(-1) is used.
		if (startDate == null) {
			endDate = Utils.getDate(-1);
		} else {
			endDate = Utils.addDay(startDate, -1);
		}
		for (DynamicObject view : viewObjArr) {
			// A missing start date is set to the same day as the new end date, so the closed
			// scheme never ends before it starts.
			if (view.getDate("startdate") == null) {
				view.set("startdate", endDate);
			}
			view.set("enddate", endDate);
		}
		
		// All closed schemes are saved in one batch call.
		SaveServiceHelper.save(viewObjArr);
	}

}
