package app.model;

/**
 * A T_NOTIFICATION row: when the alert fires, and how often it was snoozed (-1 for a manual snooze).
 */
public class AlertEvent {

    public int year;

    public int month;

    public int day;

    public int hour;

    public int minute;

    public int snoozeState;
}
