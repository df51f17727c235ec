/*
 * Merges a newly picked hour and minute with the date on the widget's date picker, and stores the
 * result through DateTimeWidget.setDateTime.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.DateTimeWidget;

final class TimePickerListener implements TimePicker.OnTimeChangedListener {

    TimePickerListener(DigipassActivity activity) {
    }

    public final void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // set() leaves the current time's seconds and milliseconds untouched; getMonth() is
        // zero-based, which matches Calendar.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.set(DateTimeWidget.getDatePicker().getYear(), DateTimeWidget.getDatePicker().getMonth(),
                DateTimeWidget.getDatePicker().getDayOfMonth(), hourOfDay, minute);
        DateTimeWidget.setDateTime(calendar);
    }
}
