// Stand-in for YSDK (see README, "Stand-ins").
package com.tencent.ysdk.module.user;

/**
 * Stand-in for YSDK (a sign-in, billing and anti-addiction service that no registry serves).
 */
public class UserRelationRet {
}
