package app.core;

public final class HomePresenter$5 extends Action2
{
	private HomePresenter presenter;

	public HomePresenter$5(HomePresenter presenter)
	{

		this.presenter = presenter;
	}
	@Override
	public final void execute(Object ref)
	{

		// Sets the flag that lets the next scheduled poll score the prompt.
		presenter.actionPending = true;
		presenter.navigator.showTime(VideoPlayer.currentItem(presenter.appContext));
	}
}
