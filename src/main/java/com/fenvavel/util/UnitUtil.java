/*
 * Static helpers that turn doubles and server timestamps into display strings through shared
 * DecimalFormat and SimpleDateFormat instances.
 */
package com.fenvavel.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class UnitUtil {

    private static final String TAG = UnitUtil.class.getSimpleName();

    public static final DecimalFormat DECIMAL_FORMAT_PLACE_6 = new DecimalFormat("#.######");
    public static final DecimalFormat DECIMAL_FORMAT_PLACE_2 = new DecimalFormat("#.##");
    public static final DecimalFormat DECIMAL_FORMAT_PLACE_8 = new DecimalFormat("#.########");
    public static final DecimalFormat DECIMAL_FORMAT_INT = new DecimalFormat("#");
    public static final SimpleDateFormat DATE_FORMAT_SERVER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");

    public static String doubleDecimalToString(double number){
        // Values below 0.01, negatives included, keep up to six decimals so that small amounts
        // don't show as 0. For example, 0.004567891 gives 0.004568, while 12.3456 gives 12.35.
        if(number < 0.01 )
            return DECIMAL_FORMAT_PLACE_6.format(number);
        else
            return DECIMAL_FORMAT_PLACE_2.format(number);
    }

    public static String getAvgRating(double rating){
        // The default half-even rounding applies here, so 0.875 scales to 87.5 and is returned as
        // 88.
        return DECIMAL_FORMAT_INT.format(rating * 100);
    }

    public static String doubleCurrencyDecimalToString(double number){
        return DECIMAL_FORMAT_PLACE_8.format(number);
    }

    public static String getDate(String lastUpdate) {
        // If parsing fails, the stack trace is printed and the input string is returned unchanged.
        String date = lastUpdate;
        try {
            // The parsed instant is reformatted in the formatter's default time zone, with two
            // spaces between the date and the time.
            date = DATE_FORMAT.format(DATE_FORMAT_SERVER.parse(lastUpdate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
