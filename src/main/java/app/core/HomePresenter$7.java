package app.core;

public final class HomePresenter$7 extends Action2
{
	private HomePresenter presenter;

	public HomePresenter$7(HomePresenter presenter)
	{

		this.presenter = presenter;
	}
	@Override
	public final boolean isVisible()
	{

		// Visible only while the navigator is active; $6 covers the inactive case.
		return !false && presenter.navigator.isActive();
	}
	@Override
	public final void execute(Object ref)
	{

		presenter.navigator.clearErrors();
	}
}
