package velvilia.com.velvilia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the server's dates ("2020-01-02T14:30:00", local time) into display text.
 */
public class DateUtils {

    /**
     * Builds a new formatter on each call because SimpleDateFormat is not thread-safe. Text after
     * the seconds is ignored, so "2020-01-02T14:30:00.123" still parses.
     */
    private static Date parse(String isoDateTime) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(isoDateTime);
    }

    /** The clock time, e.g. "2:30 PM"; "" when the date can't be read. */
    public static String parseTime(String isoDateTime) {
        try {
            return new SimpleDateFormat("h:mm a", Locale.US).format(parse(isoDateTime));
        } catch (ParseException | NullPointerException e) {
            return "";
        }
    }

    /** The calendar date, e.g. "2020-01-02"; "" when the date can't be read. */
    public static String parseCalendarDate(String isoDateTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parse(isoDateTime));
        } catch (ParseException | NullPointerException e) {
            return "";
        }
    }
}
