/*
 * Serializable pair of an EnumsDataChangeType value and a free-text description. The two are set
 * separately, and nothing keeps them consistent or non-null.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

import kd.bos.permission.cache.enums.EnumsDataChangeType;

/**
 * 权限数据变化类型
 */
public class DataChangeType implements Serializable {

	private static final long serialVersionUID = 6358342126819245413L;

	private EnumsDataChangeType dataChangeType;
	private String dataChangeTypeDesc;

	public EnumsDataChangeType getDataChangeType() {
		return dataChangeType;
	}
	public void setDataChangeType(EnumsDataChangeType dataChangeType) {
		this.dataChangeType = dataChangeType;
	}
	public String getDataChangeTypeDesc() {
		return dataChangeTypeDesc;
	}
	public void setDataChangeTypeDesc(String dataChangeTypeDesc) {
		this.dataChangeTypeDesc = dataChangeTypeDesc;
	}

}
