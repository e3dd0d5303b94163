package app.core;

public final class HomePresenter$3 extends Action2
{
	private HomePresenter presenter;

	public HomePresenter$3(HomePresenter presenter)
	{

		this.presenter = presenter;
	}
	@Override
	public final void execute(Object ref)
	{

		// Opens the track tabs screen, expecting a result under request code 0.
		presenter.navigator.startPreferenceForResult(TrackTabsPresenter.createArgs(presenter.appContext), 0);
	}
}
