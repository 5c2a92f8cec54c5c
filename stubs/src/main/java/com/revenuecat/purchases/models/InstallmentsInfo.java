/*
 * Stand-in for the billing SDK: an instalment plan's terms (the stand-in's catalog sells none).
 */
package com.revenuecat.purchases.models;

public interface InstallmentsInfo {
    int getCommitmentPaymentsCount();

    int getRenewalCommitmentPaymentsCount();
}
