package com.dh.usdk.plugin.res1639465484056;

public final class R {

    private R() {
    }
}
