/*
 * Stand-in for com.applandeo.materialcalendarview.EventDay (not served for this build: Maven
 * Central has only the Kotlin/AndroidX release). A day with the icon the calendar shows on it
 * (0 for none).
 */
package com.applandeo.materialcalendarview;

import java.util.Calendar;

public class EventDay {
    private final Calendar calendar;
    private final int imageResource;

    public EventDay(Calendar day, int imageResource) {
        this.calendar = day;
        this.imageResource = imageResource;
    }

    Calendar getCalendar() {
        return calendar;
    }

    int getImageResource() {
        return imageResource;
    }
}
