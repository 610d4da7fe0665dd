/*
 * Defines data change kinds keyed by a byte code (0 default, 1 add, 2 delete, 3 update), with a
 * lookup from code to constant and a check for whether a code is known.
 */
package kd.bos.permission.cache.enums;

/**
 * 数据变更类型
 */
public enum EnumsDataChangeType {
    /**
     * 新增
     */
    ADD((byte) 1),
    /**
     * 删除
     */
    DEL((byte) 2),
    /**
     * 更新
     */
    UPDATE((byte) 3),

    /**
     * 默认
     */
    DEFAULT((byte) 0);

    private Byte type;

    EnumsDataChangeType(Byte type) {
        this.type = type;
    }

    public static EnumsDataChangeType getEnum(Byte type){
        if(null == type){
            return null;
        }
        for(EnumsDataChangeType one : EnumsDataChangeType.values()){
            // Byte.equals compares the numeric value, so any Byte holding the same number matches,
            // not only the same boxed instance.
            if(one.getType().equals(type)){
                return one;
            }
        }
        return null;
    }

    /**
     * Runs the same scan as getEnum but yields a boolean, false for null or an unknown code such
     * as 4.
     */
    public static boolean checkHandler(Byte type){
        if(null == type){
            return false;
        }
        for(EnumsDataChangeType one : EnumsDataChangeType.values()){
            if(one.getType().equals(type)){
                return true;
            }
        }
        return false;
    }

    public Byte getType() {
        return type;
    }
}
