package com.cynelin.calendar.capacitorcalendar;

public final class R {
    private R() { }
}
