/*
 * Supplies keys shared by the constant interfaces that extend it: common property names,
 * f-prefixed names, suffixes for building id paths, status and enable codes, and getters for five
 * prompt messages. Each getter calls ResManager.loadKDString on every call, passing a Chinese
 * default text, its own key NormalConst_0 to NormalConst_4, and BOS_SERVICEHELPER.
 */
package kd.bos.permission.cache.constant;

import kd.bos.dataentity.resource.ResManager;

public interface NormalConst {
    String ID = "id";
    String NUMBER = "number";
    String NAME = "name";
    String STATUS = "status";
    String ENABLE = "enable";


    String CREATOR = "creator";
    String CREATETIME = "createtime";
    String MODIFIER = "modifier";
    String MODIFYTIME = "modifytime";


    String F_NAME = "fname";
    String F_NUMBER = "fnumber";


    /**
     * Appending these to a reference key gives its id forms: "org" + ID_POINT_SUFFIX is "org.id",
     * and "org" + ID_SUFFIX is "org_id".
     */
    String ID_SUFFIX = "_id";
    String ID_POINT_SUFFIX = ".id";
    String POINT = ".";


    /**
     * The status codes are the single letters "A", "B" and "C"; the enable codes below are the
     * Strings "0" and "1", not ints.
     */
    String STATUS_DRAFT = "A";
    String STATUS_SUBMIT = "B";
    String STATUS_AUDIT = "C";

    String ABLE_DISABLE = "0";
    String ABLE_ENABLE = "1";


    String BOS_SERVICEHELPER = "bos-servicehelper";

    static String getINFO_DEL() {
        return ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
                "NormalConst_0", BOS_SERVICEHELPER, new Object[0]);
    }

    static String getINFO_ENABLE() {
        return ResManager.loadKDString("启用成功",
                "NormalConst_1", BOS_SERVICEHELPER, new Object[0]);
    }

    static String getINFO_DISABLE() {
        return ResManager.loadKDString("禁用成功",
                "NormalConst_2", BOS_SERVICEHELPER, new Object[0]);
    }

    static String getINFO_ALREADY_DISABLE() {
        return ResManager.loadKDString("数据未启用，不能禁用。",
                "NormalConst_3", BOS_SERVICEHELPER, new Object[0]);
    }

    static String getINFO_ALREADY_ENABLE() {
        return ResManager.loadKDString("数据未禁用，不能启用。",
                "NormalConst_4", BOS_SERVICEHELPER, new Object[0]);
    }
}
