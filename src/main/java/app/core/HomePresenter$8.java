package app.core;

public final class HomePresenter$8 extends CheckableItem2
{
	private HomePresenter presenter;

	public HomePresenter$8(HomePresenter presenter)
	{

		this.presenter = presenter;
	}
	@Override
	public final void execute(Object ref)
	{

		// Same screen dispatchTransfer opens for a pending import task.
		presenter.navigator.showColor(ImportManager.resolveSession(presenter.appContext));
	}
	@Override
	public final boolean isVisible()
	{

		// Shown only after app start completes and the navigator reports ready.
		return presenter.appStartDone && presenter.navigator.isReady();
	}
}
