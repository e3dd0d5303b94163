// Stand-in for Google Analytics' Logger (com.google.android.gms.analytics), which no registry
// serves. It only keeps the level that it is given.
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel = LogLevel.WARNING;

    public void setLogLevel(int level) {
        this.logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
    }
}
