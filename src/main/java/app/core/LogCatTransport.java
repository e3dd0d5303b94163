package app.core;

import android.net.Uri;
import android.text.TextUtils;
import android.util.LogPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public final class LogCatTransport implements DataSource {
    private static final Uri LOCAL_URI;

    static {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("uri");
        builder.authority("local");
        LOCAL_URI = builder.build();
    }

    private final LogPrinter printer = new LogPrinter(4, "GA/LogCatTransport");

    @Override
    public final Uri getUri() {
        return LOCAL_URI;
    }

    @Override
    public final void send(SessionData sessionData) {
        Collection<AnalyticsParams> allMetadata = sessionData.getDataTypes();
        // Copied into a list because Collections.sort needs a List, and the session's own
        // collection is left unchanged.
        ArrayList<AnalyticsParams> sortedMetadata = new ArrayList<>(allMetadata);
        Collections.sort(sortedMetadata, new DataTypeComparator(this));

        StringBuilder logStringBuilder = new StringBuilder();
        for (AnalyticsParams metadata : sortedMetadata) {
            String temp = metadata.toString();
            if (!TextUtils.isEmpty(temp)) {
                // The separator goes only between non-empty entries, so skipped empty strings
                // leave no stray commas.
                if (logStringBuilder.length() != 0) {
                    logStringBuilder.append(", ");
                }
                logStringBuilder.append(temp);
            }
        }

        LogPrinter logPrinter = printer;
        logPrinter.println(logStringBuilder.toString());
    }
}
