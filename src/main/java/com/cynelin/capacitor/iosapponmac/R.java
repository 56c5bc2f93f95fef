package com.cynelin.capacitor.iosapponmac;

public final class R {

    private R() {

    }

}
