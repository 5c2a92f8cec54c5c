/*
 * Stand-in for the billing SDK: who finishes the store's transactions.
 */
package com.revenuecat.purchases;

public enum PurchasesAreCompletedBy { REVENUECAT, MY_APP }
