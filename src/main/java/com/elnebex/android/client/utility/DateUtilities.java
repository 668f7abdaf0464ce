package com.elnebex.android.client.utility;

import android.content.Context;
import android.text.format.DateUtils;

public class DateUtilities {

    /**
     * The date and time in the phone's own format, e.g. "Mar 5, 2016, 14:03".
     */
    public static String getFriendlyDate(Context context, long timeMillis) {
        return DateUtils.formatDateTime(context, timeMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
