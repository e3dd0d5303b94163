package app.core;

public final class HomePresenter$9 extends CheckableItem2
{
	private HomePresenter presenter;

	public HomePresenter$9(HomePresenter presenter)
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

		presenter.navigator.startPreference(UnitsScreen.extractState(presenter.appContext));
	}
}
