// Stand-in for the platform: the clients a user logs in from.
package kd.bos.login;

public enum LoginClientEnum {
    WEB, MOBILE, YZJ, WXQY, DINGDING, WELINK
}
