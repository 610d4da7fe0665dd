// Stand-in for the platform: the permission service helpers' common messages.
package kd.bos.servicehelper.permission.constant.entity;

import kd.bos.dataentity.resource.ResManager;

public interface NormalConst {
    String BOS_SERVICEHELPER = "bos-servicehelper";

    static String getINFO_DEL() {
        return ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "NormalConst_0", BOS_SERVICEHELPER);
    }

    static String getINFO_ENABLE() {
        return ResManager.loadKDString("启用成功", "NormalConst_1", BOS_SERVICEHELPER);
    }

    static String getINFO_DISABLE() {
        return ResManager.loadKDString("禁用成功", "NormalConst_2", BOS_SERVICEHELPER);
    }

    static String getINFO_ALREADY_DISABLE() {
        return ResManager.loadKDString("数据未启用，不能禁用。", "NormalConst_3", BOS_SERVICEHELPER);
    }

    static String getINFO_ALREADY_ENABLE() {
        return ResManager.loadKDString("数据未禁用，不能启用。", "NormalConst_4", BOS_SERVICEHELPER);
    }
}
