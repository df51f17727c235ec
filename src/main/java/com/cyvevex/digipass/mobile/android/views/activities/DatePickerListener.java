package com.cyvevex.digipass.mobile.android.views.activities;

import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.DateTimeWidget;

final class DatePickerListener implements DatePicker.OnDateChangedListener {

    DatePickerListener(DigipassActivity paramActivity) {
    }

    /**
     * Combines the new date with the time picker's current hour and minute in GMT. Month is
     * zero-based for both the picker and Calendar, and seconds keep the current value.
     */
    public final void onDateChanged(DatePicker paramDatePicker, int paramInt1, int paramInt2, int paramInt3) {
        Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        localCalendar.set(paramInt1, paramInt2, paramInt3, DateTimeWidget.getTimePicker().getCurrentHour().intValue(),
                DateTimeWidget.getTimePicker().getCurrentMinute().intValue());
        DateTimeWidget.setDateTime(localCalendar);
    }
}
