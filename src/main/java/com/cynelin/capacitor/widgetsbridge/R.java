package com.cynelin.capacitor.widgetsbridge;

public final class R {

    private R() {

    }

}
