/*
 * Combines a newly picked date with the hour and minute now on the widget's time picker, and
 * stores the result through DateTimeWidget.setDateTime.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.DateTimeWidget;

final class DatePickerListener implements DatePicker.OnDateChangedListener {

    DatePickerListener(DigipassActivity activity) {
    }

    public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // set() leaves the seconds and milliseconds of the current time in place; monthOfYear is
        // zero-based, as Calendar expects.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.set(year, monthOfYear, dayOfMonth, DateTimeWidget.getTimePicker().getCurrentHour().intValue(),
                DateTimeWidget.getTimePicker().getCurrentMinute().intValue());
        DateTimeWidget.setDateTime(calendar);
    }
}
