package com.cynelin.capacitor.nfc;

public final class R {

    private R() {

    }

}
