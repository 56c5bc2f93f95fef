package com.cynelin.capacitor.nativesettings;

public final class R {

    private R() {

    }

}
