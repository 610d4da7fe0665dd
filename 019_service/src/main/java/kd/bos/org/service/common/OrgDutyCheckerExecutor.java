/*
 * Runs the delete-duty checkers for one organisation across the given view numbers, passing the
 * list on as the "view" filter value. A missing id (0) or an empty view list is logged and returns
 * an empty string, which means no objection.
 */
package kd.bos.org.service.common;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

/**
 * 删除职能时的业务检查器
 */
public class OrgDutyCheckerExecutor extends AbstractOrgCheckerExecutor{
	
    private long orgId;
    
    private List<String> viewNumberList;
    
    public OrgDutyCheckerExecutor(long orgId, List<String> viewNumberList){
    	this.orgId = orgId;
    	this.viewNumberList = viewNumberList;
    }
    
    @Override
    public String check(){
    	if(orgId == 0){
    		log.info("组织执行取消职能时，组织ID参数为空。");
    		return "";
    	}
    	if(CollectionUtils.isEmpty(viewNumberList)){
    		log.info(orgId + "：组织执行取消职能时，组织视图方案参数为空。");
    		return "";
    	}
    	
    	OrgCheckerParam param = new OrgCheckerParam();
    	param.setOperation(OPERATION_DELETE_DUTY);
    	Map<String, Object> paramMap = param.getParamMap();
    	paramMap.put("org", orgId);
    	// 取消职能业务检查器需要用到组织视图方案
    	paramMap.put("view", viewNumberList);
    	
    	return invokeCheckerService(param);
    }
}
