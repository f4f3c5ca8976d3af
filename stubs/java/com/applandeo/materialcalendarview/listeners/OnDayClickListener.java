/*
 * Stand-in for com.applandeo.materialcalendarview.listeners.OnDayClickListener (not served for
 * this build: Maven Central has only the Kotlin/AndroidX release).
 */
package com.applandeo.materialcalendarview.listeners;

import com.applandeo.materialcalendarview.EventDay;

public interface OnDayClickListener {
    void onDayClick(EventDay eventDay);
}
