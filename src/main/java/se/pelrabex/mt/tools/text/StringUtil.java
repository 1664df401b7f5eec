package se.pelrabex.mt.tools.text;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class StringUtil {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private StringUtil() {
    }

    /** Formats as yyyy-MM-dd HH:mm:ss; null gives an empty string. */
    public static String dateTime(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
    }
}
