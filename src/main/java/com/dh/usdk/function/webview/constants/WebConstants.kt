/*
 * Compile-time keys, orientation codes and bridge method names shared across the web view package,
 * with the method names grouped under Method.
 */
package com.dh.usdk.function.webview.constants

object WebConstants {

    const val NATIVE_METHOD = "native_method"
    const val WEB_MESSAGE = "web_message"

    const val WEB_ORI = "web_ori"
    const val GAME_ORI = "game_ori"
    const val THEME_COLOR = "theme_color"
    /**
     * KeyboardPopWindow compares these two codes with the system configuration orientation to
     * decide whether a layout pass is measured.
     */
    const val ORIENTATION_LANDSCAPE = 0
    const val ORIENTATION_PORTRAIT = 1

    const val WEB_ATTRIBUTES = "web_attributes"


    object Method {
        const val ON_DESTROY = "destroy"
        const val SET_THEME_COLOR = "setThemeColor"
        const val ON_HIDE = "hide"
        const val CALL_SHARE = "callShare"

        const val GET_GAME_DATA = "getGameData"

        const val GET_URL_INFO = "getUrlInfo"
        /**
         * The constant's name and its value differ: it carries "getRoleInfo".
         */
        const val GET_USER_INFO = "getRoleInfo"
        const val GET_GAME_INFO= "getGameInfo"
        const val GET_SCREEN_RECT = "getScreenRect"
        const val ON_KEY_BOARD_HEIGHT = "onKeyBoardHeight"

        const val SET_BACK_ACTION = "setBackAction"
    }


}
