package se.synenia.media.reader.utils;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public final class DateUtils {
    private DateUtils() {
    }

    /**
     * @return the date in the medium style of the device's language, e.g. "May 12, 2024"
     */
    public static String toMediumDateStamp(LocalDate date) {
        return DateTimeFormat.mediumDate().print(date);
    }
}
