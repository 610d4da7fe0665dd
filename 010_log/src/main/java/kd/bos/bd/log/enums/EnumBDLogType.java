/*
 * Maps log type strings to message-queue routing settings: exchange region, queue name, whether an
 * extra handling step is needed (with its own region and queue), and a pool name. Each static
 * lookup compares the given string exactly against each constant's type. Empty or unmatched input
 * falls back to UNKNOW, except in checkLogType, which returns false instead.
 */
package kd.bos.bd.log.enums;

import kd.bos.dataentity.utils.StringUtils;

public enum EnumBDLogType {
	/**
	 * BD routes to region "base" and queue "bd_log_service" with no extra handling. PERM has empty
	 * primary routing but sets needExt, sending extra handling to "base" and
	 * "perm_logdiff_service".
	 */
	BD("bd_log","bd_log","base" ,"bd_log_service",false,"","","mq-bdlog-pool"),
	PERM("perm_log","perm_log","" ,"",true,"base" ,"perm_logdiff_service" ,"mq-permlog-pool"),
	/**
	 * LISENCE and UNKNOW hold empty strings for every routing value and pool name, so fallback
	 * lookups return "" rather than null.
	 */
	LISENCE("lisence_log","lisence_log","" ,"",false,"","","") , 
	UNKNOW("unknow_log","unknow_log","" ,"",false,"","","");
	
	private String type;//业务类型 
	
	private String descri;//日志说明
	
	private String region;//消息发送到的mq交换机region
	
	private String queueName;//消息发送到的mq路由
	
	private boolean needExt;//是否需要其他处理，如权限日志
	
	private String extHandleRegion;//扩展处理消息发送到的mq交换机region
	
	private String extHandleQueueName;//扩展处理消息发送到的mq路由
	
	private String poolName;
	
	private EnumBDLogType(String type, String descri, String region, String queueName,boolean needExt,
			String extHandleRegion, String extHandleQueueName, String poolName) {
		this.type = type;
		this.descri = descri;
		this.region = region;
		this.queueName = queueName;
		this.needExt = needExt;
		this.extHandleRegion = extHandleRegion;
		this.extHandleQueueName = extHandleQueueName;
		this.poolName = poolName;
	}

	/**
	 * Matching is case-sensitive through equals. For example, "perm_log" gives PERM, while
	 * "PERM_LOG" falls through to UNKNOW.
	 */
	public static EnumBDLogType getEnum(String type) {
		if(StringUtils.isEmpty(type)) {
			return UNKNOW;
		}
		for(EnumBDLogType one:values()) {
			if(one.getType().equals(type)) {
				return one;
			}
		}
		return UNKNOW;
	}
	
	public static String getDescriByType(String type) {
		if(StringUtils.isEmpty(type)) {
			return UNKNOW.getDescri();
		}
		for(EnumBDLogType one:values()) {
			if(one.getType().equals(type)) {
				return one.getDescri();
			}
		}
		return UNKNOW.getDescri();
	}
	
	public static String getPoolNameByType(String type) {
		if(StringUtils.isEmpty(type)) {
			return UNKNOW.getPoolName();
		}
		for(EnumBDLogType one:values()) {
			if(one.getType().equals(type)) {
				return one.getPoolName();
			}
		}
		return UNKNOW.getPoolName();
	}
	
	/**
	 * Returns true only for "perm_log", because PERM is the only constant with needExt set and
	 * UNKNOW's fallback is false.
	 */
	public static boolean getExtHandle(String type) {
		if(StringUtils.isEmpty(type)) {
			return UNKNOW.isNeedExt();
		}
		for(EnumBDLogType one:values()) {
			if(one.getType().equals(type)) {
				return one.isNeedExt();
			}
		}
		return UNKNOW.isNeedExt();
	}
	
	/**
	 * "unknow_log" itself counts as a valid type here, since it matches the UNKNOW constant.
	 */
	public static boolean checkLogType(String type) {
		if(StringUtils.isEmpty(type)) {
			return false;
		}
		for(EnumBDLogType one:values()) {
			if(one.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}
	
	public String getType() {
		return type;
	}

	public String getDescri() {
		return descri;
	}

	public String getRegion() {
		return region;
	}

	public String getQueueName() {
		return queueName;
	}

	public boolean isNeedExt() {
		return needExt;
	}

	public String getExtHandleRegion() {
		return extHandleRegion;
	}

	public String getExtHandleQueueName() {
		return extHandleQueueName;
	}

	public String getPoolName() {
		return poolName;
	}
}
