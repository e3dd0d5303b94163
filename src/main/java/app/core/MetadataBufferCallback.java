package app.core;

import com.google.android.gms.drive.MetadataBuffer;

/**
 * Delivers the entries of a response as a {@link MetadataBuffer}.
 */
public final class MetadataBufferCallback extends StatusResultCallback2<MetadataBuffer> {

    public MetadataBufferCallback(ResultHolder2<MetadataBuffer> resultHolder) {
        super(resultHolder);
    }

    @Override
    public void onResult(ListEntriesResponse response) {
        // Wraps the response's data holder. The buffer should be released when no longer needed.
        getResultHolder().setResult(new MetadataBuffer(response.getDataHolder()));
    }
}
