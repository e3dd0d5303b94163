package app.core;

public final class HomePresenter$10 extends CheckableItem2
{
	private HomePresenter presenter;

	public HomePresenter$10(HomePresenter presenter)
	{

		this.presenter = presenter;
	}
	@Override
	public final boolean isVisible()
	{

		// Shown only after app start completes and the navigator reports ready.
		return presenter.appStartDone && presenter.navigator.isReady();
	}
	@Override
	public final void execute(Object ref)
	{

		presenter.actionPending = true;
		presenter.navigator.finish();
	}
}
