package app.core;

/**
 * Loads ReportDetails through a LoaderSource built from the same context.
 */
public final class DataLoader extends BaseLoader<ReportDetails>
{
	public DataLoader(JobContext context) {
		super(context, new LoaderSource(context));
	}
}
