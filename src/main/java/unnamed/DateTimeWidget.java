package unnamed;

import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The date and time pickers of screen 22. The chosen date and time (GMT) is kept when the screen is
 * built again, until it is read or cleared.
 */
public final class DateTimeWidget {

	private static DatePicker datePicker;
	private static TimePicker timePicker;
	private static Calendar saved;

	private DateTimeWidget() {
	}

	/**
	 * Adds the two pickers to the layout, set to the saved date and time or else to the spec's time.
	 */
	public static DateTimeWidget create(final DateTimeSpec spec, final Calendar savedTime, final LinearLayout layout) {
		Calendar time = savedTime;
		if (time == null) {
			time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			time.setTimeInMillis(spec.getTime());
		}
		saved = time;
		datePicker = new DatePicker(DPMobileApplication.getActivity());
		datePicker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
		timePicker = new TimePicker(DPMobileApplication.getActivity());
		timePicker.setIs24HourView(Boolean.TRUE);
		timePicker.setCurrentHour(Integer.valueOf(time.get(Calendar.HOUR_OF_DAY)));
		timePicker.setCurrentMinute(Integer.valueOf(time.get(Calendar.MINUTE)));
		layout.addView(datePicker);
		layout.addView(timePicker);
		return new DateTimeWidget();
	}

	public static Calendar getSaved() {
		return saved;
	}

	public static void setDateTime(final Calendar time) {
		saved = time;
	}

	public static DatePicker getDatePicker() {
		return datePicker;
	}

	public static TimePicker getTimePicker() {
		return timePicker;
	}

	/**
	 * The chosen date and time in milliseconds since 1970 (GMT), seconds cut.
	 */
	public static long getValue() {
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		time.clear();
		time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour().intValue(), timePicker.getCurrentMinute().intValue(), 0);
		return time.getTimeInMillis();
	}

	public static void clear() {
		saved = null;
	}
}
