/*
 * Holds a date and time as six public integer fields and renders them as "year-month-day
 * hour:minute:second" with no zero padding.
 */
package drarorix;

public final class DateTime {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;

	public final String Format() {
		return Integer.toString(year) + "-" + Integer.toString(month) + "-" + Integer.toString(day) + " " +
				Integer.toString(hour) + ":" + Integer.toString(minute) + ":" + Integer.toString(second);
	}
}
