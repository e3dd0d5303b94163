package app.core;

public final class TrackTabsPresenter$4 extends CheckableItem2 {
   private TrackTabsPresenter presenter;

   public TrackTabsPresenter$4(TrackTabsPresenter presenter) {
      this.presenter = presenter;
   }

   @Override
   public final void execute(Object data) {
      TrackTabsPresenter.Tab tab = this.presenter.tabs.get(this.presenter.tabSelector.getTabIndex());
      this.presenter.setTabActive(true);
      // Only Nearby forces a new fix; other tabs just get loading set.
      if (tab == TrackTabsPresenter.Tab.Nearby) {
         this.presenter.loadLocation(true);
      }

   }

   @Override
   public final boolean isEnabled() {
      boolean whenEnabled = false;
      TrackTabsPresenter.Tab tab = this.presenter.tabs.get(this.presenter.tabSelector.getTabIndex());
      BaseItem controller = this.presenter.tabControllers.get(tab);
      // A missing controller counts as non-empty.
      boolean isEmpty = controller != null ? controller.isEmpty() : false;
      // Library also needs the library setting, Nearby needs no load in progress, and MyTracks is
      // never enabled.
      if(tab == TrackTabsPresenter.Tab.Library && !isEmpty && this.presenter.app.getSettings().libraryEnabled
              || tab == TrackTabsPresenter.Tab.Nearby && !isEmpty && !this.presenter.loading) {
         whenEnabled = true;
      } else {
         whenEnabled = false;
      }

      return whenEnabled;
   }
}
