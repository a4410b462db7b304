// Stand-in for YSDK (see README, "Stand-ins").
package com.tencent.ysdk.module.antiaddiction.model;

/**
 * Stand-in for YSDK (a sign-in, billing and anti-addiction service that no registry serves).
 * type 1 asks for a dialog, 2 hands the notice to the game, 3 a web page; modal 1 ends the game.
 */
public class AntiAddictRet {
    public int ret;
    public int type;
    public String ruleFamily = "";
    public String title = "";
    public String content = "";
    public int modal;
    public String url = "";
}
