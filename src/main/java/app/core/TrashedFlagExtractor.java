/*
 * Boolean field that reads the trashed column of a DataHolder row. getValue delegates to
 * readTrashed.
 */
package app.core;

import com.google.android.gms.common.data.DataHolder;

import java.util.Collection;

final class TrashedFlagExtractor extends BaseRequest2 {
    TrashedFlagExtractor(String apiKey, Collection<String> fields, Collection<String> dependencies, int id) {
        super(apiKey, fields, dependencies, 7000000);
    }

    @Override
    public final Object getValue(DataHolder dataHolder, int rowIndex, int colIndex) {
        return readTrashed(dataHolder, rowIndex, colIndex);
    }

    @Override
    public final Boolean readTrashed(DataHolder dataHolder, int rowIndex, int colIndex) {
        // Only a lookup result of exactly 2 yields true; every other value yields false.
        return Boolean.valueOf(dataHolder.ˊ("trashed", rowIndex, colIndex) == 2);
    }
}
