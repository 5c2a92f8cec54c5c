/*
 * Stand-in for the billing SDK: a billing period read from its ISO 8601 form (P1W, P1M, P1Y, P3D).
 */
package com.revenuecat.purchases.models;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Period {
    private static final Pattern ISO = Pattern.compile("P(\\d+)([DWMY])");
    private final int value;
    private final String unit;
    private final String iso8601;

    public Period(String iso8601) {
        Matcher m = ISO.matcher(iso8601);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a period: " + iso8601);
        }
        this.iso8601 = iso8601;
        value = Integer.parseInt(m.group(1));
        unit = m.group(2).equals("D") ? "DAY" : m.group(2).equals("W") ? "WEEK" : m.group(2).equals("M") ? "MONTH" : "YEAR";
    }

    public int getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public String getIso8601() {
        return iso8601;
    }

    /** The end of one period that starts at start. */
    public Date after(Date start) {
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        int field = unit.equals("DAY") ? Calendar.DAY_OF_MONTH : unit.equals("WEEK") ? Calendar.WEEK_OF_YEAR
                : unit.equals("MONTH") ? Calendar.MONTH : Calendar.YEAR;
        c.add(field, value);
        return c.getTime();
    }
}
