// Stand-in for YSDK (see README, "Stand-ins").
package com.tencent.ysdk.module.pay;

/**
 * Stand-in for YSDK (a sign-in, billing and anti-addiction service that no registry serves).
 */
public class PayRet {
    public int ret;
    public int payState;
    public int flag;
    public String ysdkExtInfo = "";

    @Override
    public String toString() {
        return "PayRet{ret=" + ret + ", payState=" + payState + ", flag=" + flag + ", ysdkExtInfo=" + ysdkExtInfo + "}";
    }
}
