package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Crashlytics crash-reporting service (not served here): what the app reports is
 * kept in memory and sent nowhere.
 */
public class Crashlytics {

    private static final List<String> reports = new ArrayList<>();

    public static synchronized void logException(Throwable throwable) {
        reports.add(String.valueOf(throwable));
    }

    public static synchronized void log(String message) {
        reports.add(message);
    }

    public static synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }
}
