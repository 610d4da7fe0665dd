/*
 * Holds one row read from the use-relation table: the org id plus the bitmap column, either as a
 * Blob or as raw bytes, with all three fields fixed at construction.
 */
package kd.bos.bd.pojo;

import java.sql.Blob;

/**
 * 使用关系表的一行：组织id及位图数据（Blob或字节，PostgreSQL读出字节）
 */
public class UseRelBitDTO {

    private final Long orgId;

    private final Blob blob;

    private final byte[] bytes;

    public UseRelBitDTO(Long orgId, Blob blob, byte[] bytes) {
        this.orgId = orgId;
        this.blob = blob;
        this.bytes = bytes;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Blob getBlob() {
        return blob;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
