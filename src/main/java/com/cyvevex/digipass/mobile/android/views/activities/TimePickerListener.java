package com.cyvevex.digipass.mobile.android.views.activities;

import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.DateTimeWidget;

final class TimePickerListener implements TimePicker.OnTimeChangedListener {

    TimePickerListener(DigipassActivity paramActivity) {
    }

    /**
     * Combines the date picker's current date with the new hour and minute in GMT. Seconds and
     * milliseconds keep the current instant's values.
     */
    public final void onTimeChanged(TimePicker paramTimePicker, int paramInt1, int paramInt2) {
        Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        localCalendar.set(DateTimeWidget.getDatePicker().getYear(), DateTimeWidget.getDatePicker().getMonth(),
                DateTimeWidget.getDatePicker().getDayOfMonth(), paramInt1, paramInt2);
        DateTimeWidget.setDateTime(localCalendar);
    }
}
