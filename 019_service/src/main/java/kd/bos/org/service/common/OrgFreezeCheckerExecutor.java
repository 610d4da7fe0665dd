/*
 * Runs the freeze checkers for one organisation, filtering by the single view number "01" plus any
 * checkers registered for all views. An organisation id of 0 is logged and returns an empty
 * string, which means no objection.
 */
package kd.bos.org.service.common;

import java.util.Map;

/**
 * 冻结组织时的业务检查器
 */
public class OrgFreezeCheckerExecutor extends AbstractOrgCheckerExecutor{

	private long orgId;
    
    public OrgFreezeCheckerExecutor(long orgId){
    	this.orgId = orgId;
    }
    
    @Override
    public String check(){
    	if(orgId == 0){
    		if(orgId == 0){
        		log.info("组织执行封存时，组织ID参数为空。");
        		return "";
        	}
    		return "";
    	}
    	
    	OrgCheckerParam param = new OrgCheckerParam();
    	param.setOperation(OPERATION_FREEZE);
    	Map<String, Object> paramMap = param.getParamMap();
    	paramMap.put("org", orgId);
    	// 传入默认的组织视图方案，用于按视图过滤检查器
    	paramMap.put("view", "01");
    	
    	return invokeCheckerService(param);
    }
}
