package app.core;

public final class ReloadAction extends CheckableItem2
{
    private FileBrowserAdapter browser;

    public ReloadAction(FileBrowserAdapter browser)
	{
		this.browser = browser;
	}

    /**
     * Closes the browser's navigator; the folder stack is left untouched.
     */
    @Override
    public void execute(Object parameter)
	{
		this.browser.navigator.close();
	}
}
