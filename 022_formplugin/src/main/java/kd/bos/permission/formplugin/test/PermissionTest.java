/*
 * Holds an empty entry point and empty test stubs; getService is the only member with a body, and
 * it looks up the PermissionService implementation through ServiceFactory.
 */
package kd.bos.permission.formplugin.test;

import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public class PermissionTest {

    public static void main(String[] args) {
    }

    private static PermissionService getService() {
        return ServiceFactory.getService(PermissionService.class);
    }

    /**
     * 测试用户组继承
     */
    private void testUserGroupInherit() {
    }

    /**
     * 过虑不可用的实体
     */
    private void testGetUsableEntitiesInfo() {
    }
}
