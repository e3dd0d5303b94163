/*
 * Builds an I/O exception message from three parts: the base message, an optional suffix that
 * subclasses supply through getDetailSuffix, and an optional ErrorDetails value printed on its own
 * line. The constructors are protected, so only subclasses create instances.
 */
package app.core;

import java.io.IOException;

/**
 * I/O exception whose message may carry an extra suffix and details.
 */
public class ConfigException extends IOException {
    private ErrorDetails details;

    protected ConfigException(String message) {
        super(message);
    }

    protected ConfigException(String message,  Throwable rootCause) {
        this(message, null, rootCause);
    }

    protected ConfigException(String message,  ErrorDetails details) {
        this(message, details, null);
    }

    /**
     * initCause may run only once, so skipping it for a null cause leaves the cause open to be set
     * later.
     */
    protected ConfigException(String message,  ErrorDetails details, Throwable rootCause) {
        super(message);
        if (rootCause != null) {
            initCause(rootCause);
        }
        this.details = details;
    }

    /**
     * Returns null here; subclasses override it to append text directly after the base message.
     */
    protected String getDetailSuffix() {
        return null;
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        // A null base message becomes empty, so the result never starts with null.
        if (msg == null) {
            msg = "";
        }

        String detailSuffix = getDetailSuffix();
        ErrorDetails details = this.details;
        if (details != null || detailSuffix != null) {
            StringBuilder msgSuffix = new StringBuilder(100);
            msgSuffix.append(msg);
            if (detailSuffix != null) {
                msgSuffix = msgSuffix.append(detailSuffix);
            }
            // For the message bad, the suffix at x and the details D, the result is bad at x, a
            // newline, then D.
            if (details != null) {
                msgSuffix.append('\n');
                String originRef = "";
                msgSuffix.append(originRef);
                String details2 = details.toString();
                msgSuffix.append(details2);
            }
            msg = msgSuffix.toString();
        }
        return msg;
    }

    @Override
    public String toString() {
        // Always appends the colon and getMessage, so the text includes the suffix and the
        // details.
        StringBuilder sb = new StringBuilder();
        Class<?> class1 = getClass();
        String name = class1.getName();
        sb.append(name);
        sb.append(": ");
        String msg = getMessage();
        sb.append(msg);
        return sb.toString();
    }

}
