package se.synenia.media.reader.utils.billing;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import se.synenia.media.reader.base.R;

public final class ProductUtils {
    /** The units of a subscription period (ISO 8601, as Play gives it), shortest first. */
    public static final List<String> sortedPeriods = Arrays.asList("D", "W", "M", "Y");
    private static final int[] PLURALS = {R.plurals.period_days, R.plurals.period_weeks, R.plurals.period_months,
            R.plurals.period_years};

    private ProductUtils() {
    }

    /**
     * @param unit one of sortedPeriods
     * @return e.g. "3 months"
     */
    public static String getReadablePeriod(Context context, char unit, int count) {
        return context.getResources().getQuantityString(PLURALS[sortedPeriods.indexOf(String.valueOf(unit))], count, count);
    }
}
