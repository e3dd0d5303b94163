package app.core;

public final class TrackTabsPresenter$3 extends CheckableItem2 {
   private TrackTabsPresenter presenter;

   public TrackTabsPresenter$3(TrackTabsPresenter presenter) {
      this.presenter = presenter;
   }

   @Override
   public final void execute(Object data) {
      TrapLine trap = TrapLineFactory.createTrapLine(this.presenter.app.getLibrary(), this.presenter.app.getSession().trapLines, null);
      // The new line is added and saved before its id is handed on, so the receiver can find it.
      this.presenter.app.getSession().trapLines.add(trap);
      this.presenter.app.getSession().trapLines.save();
      // In select mode the new id goes back to the caller under "libraryId"; otherwise the editor
      // opens for it.
      if (this.presenter.doSelect) {
         KeyValueStore bundle = this.presenter.app.newBundle();
         bundle.putLong("libraryId", trap.id);
         this.presenter.view.save(bundle);
         this.presenter.view.close();
      } else {
         KeyValueStore args = TrapEditorPresenter.buildArgs(this.presenter.app, TrackSelection.ofId(trap.id), this.presenter.sessionPath, false, true);
         this.presenter.view.validatePreference(args);
      }

   }
}
