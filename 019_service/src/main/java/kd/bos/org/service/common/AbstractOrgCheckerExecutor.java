/*
 * Looks up business checkers registered for an organisation operation and calls them remotely
 * until one objects. Subclasses build an OrgCheckerParam holding the operation string and a
 * parameter map with "org" and "view" entries, then pass it to invokeCheckerService. That method
 * loads matching registrations of bos_org_checkerregister from cache and dispatches each through
 * DispatchService. A non-blank string returned by check is the objecting checker's message, while
 * an empty string means no checker objected.
 */
package kd.bos.org.service.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractOrgCheckerExecutor {
    
    protected static final Log log = LogFactory.getLog(AbstractOrgCheckerExecutor.class);
    
    protected static final String ENTITY_BOS_ORG_CHECKERREGISTER = "bos_org_checkerregister";
    protected static final String FIELD_APP = "app";
    protected static final String FIELD_SERVICE_FACTORY = "servicefactory";
    protected static final String FIELD_SERVICE_NAME = "servicename";
    
    
    protected static final String CHECKER_METHOD = "CHECKER_METHOD";
    protected static final String BATCH_CHECKER_METHOD = "BATCH_CHECKER_METHOD";
    
    // 删除职能操作标识串
    protected static final String OPERATION_DELETE_DUTY = "deleteduty";
    
    // 冻结操作标识串
    protected static final String OPERATION_FREEZE = "freeze";
    
    /**
     * These are the remote method names: the single method receives only the organisation id, and
     * the batch method also receives the view numbers.
     */
    private static final String CHECKER_METHOD_NAME = "checkBizClear";
    private static final String BATCH_CHECKER_METHOD_NAME = "batchCheckBizClear";
    
    /**
     * 组织businesschecker check方法
     */
    public abstract String check();
    /**
     * 调用已注册的业务检查器
     * @param param 调用参数
     * @return 首个非空的检查结果，没有则返回空串
     */
    protected String invokeCheckerService(OrgCheckerParam param){
    	Map<String, Object> paramMap = param.getParamMap();
    	String selectFields = "id,"
                + "number,"
                + "view,"
                + "app,"
                + "servicefactory,"
                + "servicename";
    	// 根据操作标识和有效状态过滤
        QFilter opFilter = new QFilter("operation", "=", param.getOperation());
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        
        // 根据组织视图过滤
        Object viewNumberList = paramMap.get("view");
        // The "view" map entry goes straight into an "in" filter on the view number, and OR-ing it
        // with view = 0 also picks up checkers registered without a specific view.
        QFilter viewFilter = new QFilter("view.number", "in", viewNumberList);
        QFilter allDutyFilter = new QFilter("view", "=", 0L);
        viewFilter = viewFilter.or(allDutyFilter);
        
        QFilter[] filters = {opFilter, enableFilter, viewFilter};
        // 根据条件过滤获取所有已注册的检查器
    	Map<Object, DynamicObject> checkerObjMap =
    			BusinessDataServiceHelper.loadFromCache(ENTITY_BOS_ORG_CHECKERREGISTER, selectFields, filters);
    	// With no registered checker there is nothing to object, so the operation passes.
    	if(CollectionUtils.isEmpty(checkerObjMap)){
    		return "";
    	}
    	for(Map.Entry<Object, DynamicObject> checkerEntry : checkerObjMap.entrySet()){
    		DynamicObject checkerObj = checkerEntry.getValue();
    		DynamicObject appObj = checkerObj.getDynamicObject(FIELD_APP);
    		// 去除首尾空格
    		String factory = checkerObj.getString(FIELD_SERVICE_FACTORY).trim();
    		String appId = appObj.getString("number");
    		String serviceName = checkerObj.getString(FIELD_SERVICE_NAME).trim();
    		Object result;
    		try{
	            // The dispatch service is located by the app's number, so each checker is invoked
	            // in the app it was registered under.
	            DispatchService service = ServiceLookup.lookup(DispatchService.class, appId);
	            DynamicObject viewObj = checkerObj.getDynamicObject("view");
	            // Checkers with no view are called through the batch method with the whole view
	            // value, while view-bound checkers receive only the organisation.
	            if (viewObj == null) {
	                result = service.invoke(factory, serviceName, BATCH_CHECKER_METHOD_NAME, new Object[] {paramMap.get("org"),viewNumberList});
	            } else {
	                result = service.invoke(factory, serviceName, CHECKER_METHOD_NAME, new Object[]{paramMap.get("org")});
	            }
    		}catch(Exception e){
    			String errorMsg = checkerObj.getString("number") + 
    							OrgMessage.getMessage("M00075", new Object[]{e.getMessage()});
    			log.info(errorMsg);
    			// A checker that throws is logged with its number and skipped, so an unreachable
    			// service does not by itself block the operation.
    			continue;
    		}
    		
    		// The first non-blank result ends the loop, and the remaining checkers are not called.
    		if(StringUtils.isNotBlank(result)){
    			return result.toString();
    		}
    	}
    	return "";
    }
    
    /**
     * This is a mutable carrier: invokeCheckerService reads the "org" and "view" keys from the
     * map, and callers usually fill the map returned by getParamMap instead of replacing it.
     */
    protected static class OrgCheckerParam{
    	// 当前操作
    	private String operation;
    	// 对应参数
    	private Map<String, Object> paramMap = new HashMap<>();
		public String getOperation() {
			return operation;
		}
		public void setOperation(String operation) {
			this.operation = operation;
		}
		public Map<String, Object> getParamMap() {
			return paramMap;
		}
		public void setParamMap(Map<String, Object> paramMap) {
			this.paramMap = paramMap;
		}
    	
    }
}
