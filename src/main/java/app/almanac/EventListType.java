/*
 * Gson type token that keeps the ArrayList<CalendarDay> type for deserializing lists.
 */
package app.almanac;

import java.util.ArrayList;

import app.model.CalendarDay;

public final class EventListType extends com.google.gson.reflect.TypeToken<ArrayList<CalendarDay>> {}
