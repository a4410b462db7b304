// Stand-in for YSDK (see README, "Stand-ins").
package com.tencent.ysdk.framework.common;

/**
 * Stand-in for YSDK (a sign-in, billing and anti-addiction service that no registry serves).
 */
public enum ePlatform {
    QQ, WX
}
