/*
 * Carries an error description and fatal flag; toString renders both through buildString, and
 * mergeFrom copies only a non-empty description and a true fatal flag onto the report it is given.
 */
package app.core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class ErrorReport extends AnalyticsParams
{
	public String description;
	public boolean fatal;
	
	@Override public String toString()
	{
		final Map<String, Object> fields = new HashMap<>();
		fields.put("description", this.description);
		fields.put("fatal", this.fatal);
		return buildString(fields);
	}
	
	@Override public void mergeFrom(final AnalyticsParams params)
	{
		final ErrorReport report = (ErrorReport)params;
		if (!TextUtils.isEmpty(this.description))
			report.description = this.description;
		if (this.fatal)
			report.fatal = this.fatal;
	}
}
