/*
 * A date-and-time picker built from four wheels: hours, minutes, AM/PM and a day wheel. The day
 * wheel has DAYS_COUNT + 1 entries, and its middle index stands for the date held in calendar.
 * getDay, getMonth, getYear and getDate each turn the selected index into a day offset and add it
 * to a clone of calendar. The 12- or 24-hour mode comes from XML attributes and must be read
 * before the wheels are built, because it decides the hour range and whether the AM/PM wheel
 * shows.
 */
package com.telsaria.taxidroid.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaria.taxidroid.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TaxidroidTimePicker extends LinearLayout {

    private static final int HOURS_IN_HALF_DAY = 12;
    private Boolean mIs24HourView = true;
    private WheelView hours;
    private WheelView mins;
    private WheelView ampm;
    private WheelView day;

    public static final int DAYS_COUNT = 20000;

    public Calendar calendar;

    public TaxidroidTimePicker(Context context) {
        this(context, null);
    }

    public TaxidroidTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.time_picker, this, true);
        // Must run before initControl, which reads mIs24HourView to choose the hour adapter and to
        // hide the AM/PM wheel.
        setAttrs(attrs);
        initControl(context);
    }

    private void initControl(Context context) {

        // Taken at construction; every day offset is counted from this instant. The day adapter
        // keeps this same instance, so assigning a new calendar later changes what the getters use
        // but not what the wheel shows.
        calendar = Calendar.getInstance(Locale.US);
        hours = (WheelView) findViewById(R.id.timePicker_hour);
        // In 24-hour mode the index equals the hour (0..23). In 12-hour mode index 0 shows 01, so
        // the index is the shown hour minus one.
        final NumericWheelAdapter hourAdapter = mIs24HourView ?
                new NumericWheelAdapter(context, 0, 23, "%02d") :
                new NumericWheelAdapter(context, 1, 12, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setItemTextResource(R.id.text);
        hours.setViewAdapter(hourAdapter);
        hours.setCyclic(true);


        mins = (WheelView) findViewById(R.id.timePicker_minutes);
        NumericWheelAdapter minAdapter = new NumericWheelAdapter(context, 0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);
        mins.setViewAdapter(minAdapter);
        mins.setCyclic(true);

        ampm = (WheelView) findViewById(R.id.timePicker_ampm);
        ArrayWheelAdapter<String> ampmAdapter = new ArrayWheelAdapter<String>(context, new String[]{"AM", "PM"});
        ampmAdapter.setItemResource(R.layout.wheel_text_item);
        ampmAdapter.setItemTextResource(R.id.text);
        ampm.setViewAdapter(ampmAdapter);
        if (mIs24HourView)
            ampm.setVisibility(View.GONE);

        day = (WheelView) findViewById(R.id.timePicker_day);
        final DayArrayAdapter dayAdapter = new DayArrayAdapter(context, calendar);
        day.setViewAdapter(dayAdapter);
        // set current time
        hours.setCurrentItem(mIs24HourView ? calendar.get(Calendar.HOUR_OF_DAY) : calendar.get(Calendar.HOUR) - 1);
        mins.setCurrentItem(calendar.get(Calendar.MINUTE));
        ampm.setCurrentItem(calendar.get(Calendar.AM_PM));
        // Index 10000 (DAYS_COUNT / 2) is offset zero, the calendar's own date.
        day.setCurrentItem(DAYS_COUNT / 2);
    }

    public int getHour() {
        int hour = hours.getCurrentItem();
        if (!mIs24HourView) {
            // Index 0 is AM and 1 is PM, matching Calendar.AM and Calendar.PM.
            if (getAMPM() == Calendar.AM) {
                // Example: index 11 shows 12; with AM, (11 + 1) % 12 = 0 (midnight), and with PM
                // it gives 12. Index 2 with PM gives 3 + 12 = 15.
                hour = (hour + 1) % HOURS_IN_HALF_DAY;
            } else {
                hour = (hour + 1) % HOURS_IN_HALF_DAY + HOURS_IN_HALF_DAY;
            }
        }
        return hour;
    }

    public int getMinutes() {
        return mins.getCurrentItem();
    }

    public int getAMPM() {
        return ampm.getCurrentItem();
    }

    public int getDay() {
        // Example: index 10003 gives +3 days. The clone leaves calendar unchanged, and adding to
        // DAY_OF_YEAR rolls over month and year boundaries.
        final int days = day.getCurrentItem() - DAYS_COUNT / 2;
        final Calendar dayCalendar = (Calendar) calendar.clone();
        dayCalendar.add(Calendar.DAY_OF_YEAR, days);
        return dayCalendar.get(Calendar.DATE);
    }

    public int getMonth() {
        final int days = day.getCurrentItem() - DAYS_COUNT / 2;
        final Calendar dayCalendar = (Calendar) calendar.clone();
        dayCalendar.add(Calendar.DAY_OF_YEAR, days);
        // Calendar.MONTH is zero-based, so January is 0.
        return dayCalendar.get(Calendar.MONTH);
    }

    public int getYear() {
        final int days = day.getCurrentItem() - DAYS_COUNT / 2;
        final Calendar dayCalendar = (Calendar) calendar.clone();
        dayCalendar.add(Calendar.DAY_OF_YEAR, days);
        return dayCalendar.get(Calendar.YEAR);
    }

    /**
     * The time of day comes from calendar, not from the hour and minute wheels, which are not
     * applied here.
     */
    public Date getDate() {
        final int days = day.getCurrentItem() - DAYS_COUNT / 2;
        Calendar dayCalendar = (Calendar) calendar.clone();
        dayCalendar.add(Calendar.DAY_OF_YEAR, days);
        return dayCalendar.getTime();
    }

    /**
     * Only the hour, minute and AM/PM come from the argument. The day wheel returns to its middle,
     * which is the field calendar's date, not the argument's.
     */
    public void setCurrentDateAndTime(Calendar calendar) {
        hours.setCurrentItem(mIs24HourView ? calendar.get(Calendar.HOUR_OF_DAY) : calendar.get(Calendar.HOUR) - 1);
        mins.setCurrentItem(calendar.get(Calendar.MINUTE));
        ampm.setCurrentItem(calendar.get(Calendar.AM_PM));
        day.setCurrentItem(DAYS_COUNT / 2);
    }

    public void setLocale(Locale locale) {
        // Gives a new instance with the current time. The wheels are not rebuilt, and the day
        // adapter keeps its earlier calendar.
        calendar = Calendar.getInstance(locale);
    }

    private void setAttrs(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TaxidroidTimePicker, 0, 0);
            // Defaults to true when the attribute is absent; without any attributes the field
            // stays true.
            setIs24HourFormat(a.getBoolean(R.styleable.TaxidroidTimePicker_is24HourFormat, true));
            a.recycle();
        }
    }

    private void setIs24HourFormat(Boolean isTwentyFourHour) {
        mIs24HourView = isTwentyFourHour;
    }

    /**
     * Builds each day entry itself, filling separate weekday and month-day views in
     * R.layout.wheel_day.
     */
    private class DayArrayAdapter extends AbstractWheelTextAdapter {
        Calendar calendar;

        protected DayArrayAdapter(Context context, Calendar calendar) {
            super(context, R.layout.wheel_day, NO_RESOURCE);
            this.calendar = calendar;

            setItemTextResource(R.id.wheel_monthday);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            int days = index - DAYS_COUNT / 2;
            Calendar dayCalendar = (Calendar) calendar.clone();
            dayCalendar.add(Calendar.DAY_OF_YEAR, days);

            View view = super.getItem(index, cachedView, parent);

            TextView weekday = (TextView) view.findViewById(R.id.wheel_weekday);
            // The middle entry shows the localized "today" string in its own color and leaves the
            // weekday blank.
            if (days == 0) {
                weekday.setText("");
            } else {
                // Formats in the default locale, not the locale of calendar.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE");
                weekday.setText(sdf.format(dayCalendar.getTime()));
            }

            TextView monthday = (TextView) view.findViewById(R.id.wheel_monthday);

            if (days == 0) {
                monthday.setText(R.string.taxidroidTimePicker_today);
                monthday.setTextColor(0xFF0000F0);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
                monthday.setText(sdf.format(dayCalendar.getTime()));
                monthday.setTextColor(0xFF111111);
            }

            return view;
        }

        @Override
        public int getItemsCount() {
            // Indices 0..20000, giving 10000 days on each side of the middle entry.
            return DAYS_COUNT + 1;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Empty because getItem overwrites the month-day text after the superclass fills it.
            return "";
        }
    }
}
