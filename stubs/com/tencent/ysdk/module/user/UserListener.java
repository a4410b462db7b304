// Stand-in for YSDK (see README, "Stand-ins").
package com.tencent.ysdk.module.user;

/**
 * Stand-in for YSDK (a sign-in, billing and anti-addiction service that no registry serves).
 */
public interface UserListener {
    void OnLoginNotify(UserLoginRet ret);

    void OnWakeupNotify(WakeupRet ret);

    void OnRelationNotify(UserRelationRet ret);
}
