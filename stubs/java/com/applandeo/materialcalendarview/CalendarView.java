/*
 * Stand-in for com.applandeo.materialcalendarview.CalendarView (not served for this build: Maven
 * Central has only the Kotlin/AndroidX release, which would bring AndroidX next to the support
 * library). A small month calendar: the month with buttons for the months before and after, the
 * weekday names and six weeks of days, each with its event icon. Days before the minimum date and
 * disabled days are grey and ignore clicks. The XML attribute pickerType picks what a click
 * selects: one_day_picker (the default) that day, many_days_picker toggles the day, range_picker
 * takes two clicks and selects the enabled days from one to the other.
 */
package com.applandeo.materialcalendarview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.applandeo.materialcalendarview.utils.DateUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CalendarView extends LinearLayout {
    // Values of the pickerType attribute.
    private static final int ONE_DAY_PICKER = 0;
    private static final int MANY_DAYS_PICKER = 1;
    private static final int RANGE_PICKER = 2;

    /**
     * Colours are fixed here and no day is marked as today, whereas the library reads colours from
     * XML attributes such as selectionColor and todayLabelColor, with its own defaults.
     */
    private static final int TEXT_COLOR = 0xFF212121;
    private static final int DISABLED_COLOR = 0xFFBDBDBD;
    private static final int SELECTED_COLOR = 0xFF1565C0;

    private final int pickerType;
    private final float density;
    // The first day of the month shown.
    private final Calendar shownMonth = DateUtils.getCalendar();
    private final TextView monthTitle;
    private final TextView[] dayCells = new TextView[42];
    private final List<Calendar> selectedDates = new ArrayList<>();
    private final List<EventDay> events = new ArrayList<>();
    private final List<Calendar> disabledDays = new ArrayList<>();
    private Calendar minimumDate;
    private OnDayClickListener onDayClickListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pickerTypeAttr = context.getResources().getIdentifier("pickerType", "attr", context.getPackageName());
        if (pickerTypeAttr != 0) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{pickerTypeAttr});
            pickerType = typedArray.getInt(0, ONE_DAY_PICKER);
            typedArray.recycle();
        } else {
            pickerType = ONE_DAY_PICKER;
        }
        density = getResources().getDisplayMetrics().density;
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);

        // Months change only through these two arrows; the library also lets the user swipe
        // between months in a pager.
        LinearLayout header = new LinearLayout(context);
        TextView previous = cell("\u2039");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shownMonth.add(Calendar.MONTH, -1);
                render();
            }
        });
        monthTitle = cell("");
        monthTitle.setTypeface(Typeface.DEFAULT_BOLD);
        TextView next = cell("\u203A");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shownMonth.add(Calendar.MONTH, 1);
                render();
            }
        });
        header.addView(previous, new LayoutParams(0, dp(40), 1));
        header.addView(monthTitle, new LayoutParams(0, dp(40), 5));
        header.addView(next, new LayoutParams(0, dp(40), 1));
        addView(header);

        LinearLayout weekdays = new LinearLayout(context);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            int dayOfWeek = (shownMonth.getFirstDayOfWeek() - 1 + i) % 7 + 1;
            weekdays.addView(cell(names[dayOfWeek]), new LayoutParams(0, dp(32), 1));
        }
        addView(weekdays);

        for (int week = 0; week < 6; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < 7; i++) {
                final int index = week * 7 + i;
                dayCells[index] = cell("");
                dayCells[index].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar day = firstShownDay();
                        day.add(Calendar.DATE, index);
                        if (day.get(Calendar.MONTH) == shownMonth.get(Calendar.MONTH) && isEnabled(day)) {
                            onDayClicked(day);
                        }
                    }
                });
                row.addView(dayCells[index], new LayoutParams(0, dp(40), 1));
            }
            addView(row);
        }
        render();
    }

    public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    /**
     * The selected days at midnight, earliest first.
     */
    public List<Calendar> getSelectedDates() {
        List<Calendar> dates = new ArrayList<>();
        for (Calendar day : selectedDates) {
            dates.add((Calendar) day.clone());
        }
        return dates;
    }

    /**
     * Days before this day can not be selected.
     */
    public void setMinimumDate(Calendar calendar) {
        minimumDate = startOfDay(calendar);
        render();
    }

    /**
     * Replaces the days that can not be selected.
     */
    public void setDisabledDays(List<Calendar> days) {
        disabledDays.clear();
        for (Calendar day : days) {
            disabledDays.add(startOfDay(day));
        }
        render();
    }

    /**
     * Replaces the days shown with an icon.
     */
    public void setEvents(List<EventDay> eventDays) {
        events.clear();
        events.addAll(eventDays);
        render();
    }

    private void onDayClicked(Calendar day) {
        if (pickerType == MANY_DAYS_PICKER) {
            if (indexOfDay(selectedDates, day) >= 0) {
                selectedDates.remove(indexOfDay(selectedDates, day));
            } else {
                selectedDates.add(day);
            }
        } else if (pickerType == RANGE_PICKER && selectedDates.size() == 1) {
            Calendar from = day.before(selectedDates.get(0)) ? day : selectedDates.get(0);
            Calendar to = day.before(selectedDates.get(0)) ? selectedDates.get(0) : day;
            selectedDates.clear();
            for (Calendar d = (Calendar) from.clone(); !d.after(to); d.add(Calendar.DATE, 1)) {
                if (isEnabled(d)) {
                    selectedDates.add((Calendar) d.clone());
                }
            }
        } else {
            selectedDates.clear();
            selectedDates.add(day);
        }
        Collections.sort(selectedDates);
        render();
        if (onDayClickListener != null) {
            EventDay event = eventOn(day);
            onDayClickListener.onDayClick(event != null ? event : new EventDay((Calendar) day.clone(), 0));
        }
    }

    private void render() {
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(shownMonth.getTime()));
        Calendar day = firstShownDay();
        for (TextView cell : dayCells) {
            Drawable icon = null;
            if (day.get(Calendar.MONTH) != shownMonth.get(Calendar.MONTH)) {
                cell.setText("");
                cell.setBackgroundColor(Color.TRANSPARENT);
            } else {
                boolean selected = indexOfDay(selectedDates, day) >= 0;
                cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                cell.setTextColor(selected ? Color.WHITE : isEnabled(day) ? TEXT_COLOR : DISABLED_COLOR);
                cell.setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
                EventDay event = eventOn(day);
                if (event != null && event.getImageResource() != 0) {
                    icon = ContextCompat.getDrawable(getContext(), event.getImageResource());
                    icon.setBounds(0, 0, dp(12), dp(12));
                }
            }
            cell.setCompoundDrawables(null, icon, null, null);
            day.add(Calendar.DATE, 1);
        }
    }

    private boolean isEnabled(Calendar day) {
        return (minimumDate == null || !day.before(minimumDate)) && indexOfDay(disabledDays, day) < 0;
    }

    private EventDay eventOn(Calendar day) {
        for (EventDay event : events) {
            if (startOfDay(event.getCalendar()).getTimeInMillis() == day.getTimeInMillis()) {
                return event;
            }
        }
        return null;
    }

    // The day in the top-left cell: the start of the week holding the first of the month.
    private Calendar firstShownDay() {
        Calendar day = (Calendar) shownMonth.clone();
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7));
        return day;
    }

    private static int indexOfDay(List<Calendar> days, Calendar day) {
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).getTimeInMillis() == day.getTimeInMillis()) {
                return i;
            }
        }
        return -1;
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private TextView cell(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(TEXT_COLOR);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * density);
    }
}
