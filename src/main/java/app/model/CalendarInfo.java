package app.model;

/**
 * A calendar of the device (CalendarContract.Calendars).
 */
public class CalendarInfo {

    public String id;

    public String displayName;

    public String accountName;
}
