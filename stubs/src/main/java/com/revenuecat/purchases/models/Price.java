/*
 * Stand-in for the billing SDK: a price in millionths of its currency, formatted for the device locale.
 */
package com.revenuecat.purchases.models;

import java.text.NumberFormat;
import java.util.Currency;

public final class Price {
    private final long amountMicros;
    private final String currencyCode;

    public Price(long amountMicros, String currencyCode) {
        this.amountMicros = amountMicros;
        this.currencyCode = currencyCode;
    }

    public String getFormatted() {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(amountMicros / 1e6);
    }

    public long getAmountMicros() {
        return amountMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
