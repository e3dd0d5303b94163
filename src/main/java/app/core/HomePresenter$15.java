package app.core;

public final class HomePresenter$15 extends CheckableItem2
{
	private HomePresenter presenter;

	public HomePresenter$15(HomePresenter presenter)
	{

		this.presenter = presenter;
	}
	@Override
	public final void execute(Object ref)
	{

		presenter.navigator.openMap(presenter.appContext.newBundle());
	}
	@Override
	public final boolean isVisible()
	{

		// Shown only after app start completes and the navigator reports ready.
		return presenter.appStartDone && presenter.navigator.isReady();
	}
}
