package app.core;

public final class HomePresenter$6 extends Action2
{
	private HomePresenter presenter;

	public HomePresenter$6(HomePresenter presenter)
	{

		this.presenter = presenter;
	}
	@Override
	public final boolean isVisible()
	{

		// Visible only while the navigator is inactive; $7 covers the active case.
		return !false && !presenter.navigator.isActive();
	}
	@Override
	public final void execute(Object ref)
	{

		presenter.navigator.clearErrors();
	}
}
