/*
 * Pairs an org id with the RoaringBitmap of base-data bit indexes that org may use; it is the unit
 * the update engine writes to the use-relation table and KryoSerializerUtils turns into cache
 * bytes.
 */
package kd.bos.bd.pojo;

import java.io.Serializable;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料使用关系：一个组织可用的基础资料bit索引位图
 */
public class BaseDataUseRelBit implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 可用基础资料的bit索引
     */
    private RoaringBitmap bit;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public RoaringBitmap getBit() {
        return bit;
    }

    public void setBit(RoaringBitmap bit) {
        this.bit = bit;
    }
}
