// Stand-in for YSDK (see README, "Stand-ins").
package com.tencent.ysdk.module.user;

/**
 * Stand-in for YSDK (a sign-in, billing and anti-addiction service that no registry serves).
 * type 1 is a QQ access token, type 3 a WeChat one.
 */
public class UserToken {
    public int type;
    public String value;

    public UserToken(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
