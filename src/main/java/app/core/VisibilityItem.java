/*
 * Menu action shown only in lap mode that switches its PlaybackController to the session list, or
 * shows the controller's error dialog when the host is not loading.
 */
package app.core;

final public class VisibilityItem
  extends Action2
{
  private PlaybackController owner;

  public VisibilityItem(PlaybackController owner)
  {
    this.owner = owner;
  }

  @Override
  public final boolean isVisible() {
    return owner.state == 1;
  }

  @Override
  public void execute(Object arg) {
    // Switching is allowed only while the host reports it is loading.
    if (!owner.host.isLoading()) {
      owner.showErrorDialog();
      return;
    }
    owner.state = 2;
    owner.rebuildItems();
  }
}
