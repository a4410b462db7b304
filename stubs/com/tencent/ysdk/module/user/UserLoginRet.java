// Stand-in for YSDK (see README, "Stand-ins").
package com.tencent.ysdk.module.user;

import java.util.ArrayList;

/**
 * Stand-in for YSDK (a sign-in, billing and anti-addiction service that no registry serves).
 */
public class UserLoginRet {
    public int flag;
    public int ret;
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    public ArrayList<UserToken> token = new ArrayList<>();

    private String tokenOf(int type) {
        for (UserToken t : token) {
            if (t.type == type) {
                return t.value;
            }
        }
        return "";
    }

    public String getAccessToken() {
        String qq = tokenOf(1);
        return qq.isEmpty() ? tokenOf(3) : qq;
    }

    /**
     * The pay token is the QQ or WeChat access token itself.
     */
    public String getPayToken() {
        return getAccessToken();
    }
}
