package app.model;

/**
 * One day of a month: a T_CIRCLE row joined with T_HOLIDAY and T_NOTIFICATION. A day of 0 is the
 * month's memo entry.
 */
public class CalendarDay {

    public int year;

    public int month;

    public int day;

    // 1 (Monday) to 7 (Sunday), 0 for a month memo
    public int dayOfWeek;

    public boolean today;

    public boolean selected;

    // T_HOLIDAY.title, null when the day is no holiday
    public String holidayTitle;

    // null when the day has no T_CIRCLE row
    public CircleDetail circleDetail;

    // null when the day has no T_NOTIFICATION row
    public AlertEvent alertEvent;
}
