package app.model;

/**
 * A T_HOLIDAY row; a day of 0 heads its year in the holiday list.
 */
public class HolidayEntry {

    public int year;

    public int month;

    public int day;

    public String name;
}
