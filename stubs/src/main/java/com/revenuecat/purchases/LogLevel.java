/*
 * Stand-in for the billing SDK: its log levels.
 */
package com.revenuecat.purchases;

public enum LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }
