/*
 * Turns a Calendar time into a localized label chosen by how many milliseconds have passed since
 * now. The label is computed once in the constructor and returned by getText. The bands are under
 * a minute, minutes, hours, 24 to 48 hours, 48 to 72 hours, and anything older. Each band fills a
 * string-resource format pattern looked up through ResourceIds.
 */
package net.talveren.asdk.core.notifications;

import android.content.res.Resources;

import java.util.Calendar;

import net.talveren.asdk.core.ResourceIds;

public class RelativeTimeFormatter {

    private static final long MINUTE_MS = 60 * 1000;
    private static final long HOUR_MS = MINUTE_MS * 60;
    private static final long DAY_MS = HOUR_MS * 24;
    private static final long TWO_DAYS_MS = DAY_MS * 2;
    private static final long THREE_DAYS_MS = DAY_MS * 3;

    private String text;

    public RelativeTimeFormatter(Resources resources, Calendar time) {
        Calendar now = Calendar.getInstance();
        // diff is now minus time. A time in the future gives a negative diff, which falls into the
        // first band.
        long diff = now.getTimeInMillis() - time.getTimeInMillis();
        String result;
        if (diff < MINUTE_MS) {
            result = resources.getString(ResourceIds
                    .getStringId("gree_notification_just_now"));
        } else if (diff < HOUR_MS) {
            String pattern = resources.getString(ResourceIds
                    .getStringId("gree_notification_minutes_ago"));
            // Integer division truncates: diff 125,000 ms gives 2 minutes, and 3,599,999 ms still
            // gives 59.
            long diffMinutes = diff / MINUTE_MS;
            result = String.format(pattern, diffMinutes);
        } else if (diff < DAY_MS) {
            String pattern = resources.getString(ResourceIds
                    .getStringId("gree_notification_hours_ago"));
            long diffHours = diff / HOUR_MS;
            result = String.format(pattern, diffHours);
        } else if (diff < TWO_DAYS_MS) {
            String pattern = resources.getString(ResourceIds
                    .getStringId("gree_notification_yesterday"));
            int hours = time.get(Calendar.HOUR_OF_DAY);
            int minutes = time.get(Calendar.MINUTE);
            // Pads minutes to two digits: 5 gives "0" + "5" = "05", and 42 gives "4" + "2" = "42".
            String minutesString = (minutes / 10) + "" + (minutes % 10);
            result = String.format(pattern, hours,
                    minutesString);
        } else if (diff < THREE_DAYS_MS) {
            String pattern = resources.getString(ResourceIds
                    .getStringId("gree_notification_day_of_week"));
            String resourceDayOfWeek = null;
            // The seven cases cover every DAY_OF_WEEK value, so resourceDayOfWeek is set before
            // the lookup.
            switch (time.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                resourceDayOfWeek = "gree_sunday";
                break;
            case Calendar.MONDAY:
                resourceDayOfWeek = "gree_monday";
                break;
            case Calendar.TUESDAY:
                resourceDayOfWeek = "gree_tuesday";
                break;
            case Calendar.WEDNESDAY:
                resourceDayOfWeek = "gree_wednesday";
                break;
            case Calendar.THURSDAY:
                resourceDayOfWeek = "gree_thursday";
                break;
            case Calendar.FRIDAY:
                resourceDayOfWeek = "gree_friday";
                break;
            case Calendar.SATURDAY:
                resourceDayOfWeek = "gree_saturday";
                break;
            }

            String dayOfWeek = resources.getString(ResourceIds
                    .getStringId(resourceDayOfWeek));
            int hours = time.get(Calendar.HOUR_OF_DAY);
            int minutes = time.get(Calendar.MINUTE);
            String minutesString = (minutes / 10) + "" + (minutes % 10);
            result = String.format(pattern, dayOfWeek, hours, minutesString);
        } else {

            String resourceMonth = null;
            // Calendar.MONTH is zero-based, and these cases map it to a month-name resource key.
            switch (time.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                resourceMonth = "gree_january";
                break;
            case Calendar.FEBRUARY:
                resourceMonth = "gree_february";
                break;
            case Calendar.MARCH:
                resourceMonth = "gree_march";
                break;
            case Calendar.APRIL:
                resourceMonth = "gree_april";
                break;
            case Calendar.MAY:
                resourceMonth = "gree_may";
                break;
            case Calendar.JUNE:
                resourceMonth = "gree_june";
                break;
            case Calendar.JULY:
                resourceMonth = "gree_july";
                break;
            case Calendar.AUGUST:
                resourceMonth = "gree_august";
                break;
            case Calendar.SEPTEMBER:
                resourceMonth = "gree_september";
                break;
            case Calendar.OCTOBER:
                resourceMonth = "gree_october";
                break;
            case Calendar.NOVEMBER:
                resourceMonth = "gree_november";
                break;
            case Calendar.DECEMBER:
                resourceMonth = "gree_december";
                break;
            }
            String month = resources.getString(ResourceIds
                    .getStringId(resourceMonth));
            String pattern;
            // The year is shown only when it differs from the current year. A time earlier in the
            // current year is formatted with month and day; a time from a prior year also gets the
            // year as a third argument.
            if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
                pattern = resources.getString(ResourceIds
                        .getStringId("gree_notification_date"));
                result = String.format(pattern, month, time.get(Calendar.DATE));
            } else {
                pattern = resources.getString(ResourceIds
                        .getStringId("gree_notification_year_date"));
                result = String.format(pattern, month, time.get(Calendar.DATE),
                        time.get(Calendar.YEAR));
            }
        }
        // The text is fixed at construction, so later getText calls return the same label even as
        // time passes.
        this.text = result;
    }

    public String getText() {
        return this.text;
    }
}
