package com.velberia.support.stat;

public final class R {
    private R() {}
}
