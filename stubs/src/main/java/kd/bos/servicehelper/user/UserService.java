// Stand-in for the platform: the user service a filter builder uses for "current user" values.
package kd.bos.servicehelper.user;

public class UserService {
}
