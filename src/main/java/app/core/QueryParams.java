/*
 * Wraps a string map of query values. toMap returns a copy, and toString formats the values
 * through BaseInfo.formatMap after stripping one leading "&" from each key.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

public final class QueryParams
{
    public Map<String, String> values;

    public final Map<String, String> toMap() { return new HashMap(values); }

    @Override
    public final String toString()
    {
        Map<String, String> outputMap = new HashMap();
        for (Map.Entry<String, String> entry : values.entrySet())
            if (entry.getKey().startsWith("&"))
                outputMap.put(entry.getKey().substring(1), entry.getValue());
        else
                outputMap.put(entry.getKey(), entry.getValue());

        return BaseInfo.formatMap(outputMap);
    }
}
