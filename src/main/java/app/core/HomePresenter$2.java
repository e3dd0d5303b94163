package app.core;

public final class HomePresenter$2 extends Action2
{
	private HomePresenter presenter;

	public HomePresenter$2(HomePresenter presenter)
	{

		this.presenter = presenter;
	}
	@Override
	public final boolean isEnabled()
	{
		if (false) {
			Object holder = (presenter.appContext.getStateHolder());

			try
			{

				Class cls = (Class) ClassLoaderHelper.callReflective(186, 3, '\u918e');

				if ((Boolean)cls.getMethod("\u0640\u1d63", null).invoke(holder, null)) return false;

			}
			catch (Throwable t)
			{
				Throwable cause = t.getCause();
				if (cause != null) {
					throw rethrow(cause);
				}
				throw rethrow(t);
			}
		}

		return true;
	}
	@Override
	public final void execute(Object ref)
	{

		// Clears the flag the poll checks, so no prompt is scored until another action sets it.
		// Then invokes the pending editor recorded for state 2, unwrapping reflective failures to
		// their cause.
		presenter.actionPending = false;
		if (HomePresenter.getPendingEditor(presenter) != null) {
			Presenter presenter = (HomePresenter.getPendingEditor(this.presenter));
			try
			{

				Class cls = (Class) ClassLoaderHelper.callReflective(209, 4, '\u1ff7');

				cls.getMethod("\u1da8", null).invoke(presenter, null);

			}
			catch (Throwable t)
			{
				Throwable cause = t.getCause();
				if (cause != null) {
					throw rethrow(cause);
				}
				throw rethrow(t);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
