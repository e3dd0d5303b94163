// Stand-in for Google Analytics' StandardExceptionParser (com.google.android.gms.analytics),
// which no registry serves. It describes an exception by its class, message and the frame that
// threw it, with the thread's name.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        if (cause.getMessage() != null) {
            description.append(" (").append(cause.getMessage()).append(")");
        }
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace != null && trace.length > 0) {
            description.append(" @").append(trace[0].getClassName()).append(':').append(trace[0].getMethodName())
                    .append(':').append(trace[0].getLineNumber());
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append("}");
        }
        return description.toString();
    }
}
