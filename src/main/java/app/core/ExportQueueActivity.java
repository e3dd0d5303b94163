/*
 * Lists queued export sessions and lets the user start the queue and open, share, delete, retry or
 * cancel single exports. An ExportFactory presenter owns the queue and calls refresh, which
 * redraws the rows, rebinds the storage spinner and picks which of the list, empty view, start
 * button and progress view are shown. On each bind a row holder gets a new ExportItemPresenter for
 * its session, registered in presenter.listeners, and that item supplies the row's click handlers
 * and text. Tapping a row opens its output file with a MIME type chosen from the session's format
 * and video format.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

public class ExportQueueActivity extends
    BaseActivity<ExportFactory> implements ExportFactory.Refresher {

  /**
   * Used only as the context for the row popup menus shown from showOverflowMenu.
   */
  private Context themedContext;

  private RecyclerView exportList;
  private ExportQueueAdapter queueAdapter;

  private View emptyLayout;
  private View progressLayout;
  private Spinner storageSpinner;
  private View startLayout;

  public ExportQueueActivity() {
    super(true);
  }

  @Override
  public void onCreate(final Bundle state) {
    super.onCreate(state);

    if (getActionBar() != null) {
      // Enable the Up button.
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Create the themed context.
    themedContext = new ContextThemeWrapper(this, R.style.Theme_ValriNia);

    setContentView(R.layout.activity_export_queue);

    exportList = (RecyclerView) findViewById(R.id.list);
    emptyLayout = findViewById(R.id.empty_layout);
    progressLayout = findViewById(R.id.progress_layout);
    storageSpinner = (Spinner) findViewById(R.id.storage_spinner);
    startLayout = findViewById(R.id.start_layout);

    final View startButton = findViewById(R.id.start_button);

    // The adapter and start handler exist only when a presenter was created. refresh calls
    // queueAdapter without a check, so it relies on this having run.
    if (presenter != null) {
      queueAdapter = new ExportQueueAdapter();
      exportList.setLayoutManager(new LinearLayoutManager(this));
      exportList.addItemDecoration(new ItemListener(this));
      exportList.setAdapter(queueAdapter);

      // One handler instance serves both the click listener and ClickBinder.bindClick on the same
      // button.
      final ExportFactory.StartExportHandler startHandler = presenter.new StartExportHandler();
      startButton.setOnClickListener(new ClickBinder.HandlerClickListener(startHandler));
      ClickBinder.bindClick(startButton, startHandler);
    }
  }

  @Override
  public final Presenter createPresenter(final ViewTag navigator) {
    return new ExportFactory(AppSingleton.getInstance(), navigator, this);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    if (presenter != null) {
      final List<PopupMenus.PopupMenuItem> items = new ArrayList<>();
      items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_delete_white_24dp, R.string.menu_delete_all,
                                         null, true, true, false, presenter.new DeleteAllHandler()));
      PopupMenus.populateMenu(this, menu, 5, items);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home :
        if (!presenter.confirmExit()) {
          finish();
        }
        return true;

      default :
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    if (!presenter.confirmExit()) {
      super.onBackPressed();
    }
  }

  /**
   * Called by the presenter through the Refresher interface whenever the queue or export state
   * changes.
   */
  @Override
  public final void refresh() {
    queueAdapter.notifyDataSetChanged();

    // A new StorageSelectHandler is made on each refresh. setupSpinner and updateSpinner both get
    // the same instance.
    final ExportFactory.StorageSelectHandler storageHandler = presenter.new StorageSelectHandler();
    SpinnerBinder.setupSpinner(this, storageSpinner, storageHandler, R.layout.view_form_spinner_item);
    SpinnerBinder.updateSpinner(storageSpinner, storageHandler);

    // Show the start button only if a session is pending and none is active.
    boolean startVisible = false;
    // The loop stops at the first session ready to start. For example, with items [finished,
    // ready] and a non-null queue.current, startVisible ends up false. With current null it ends
    // up true.
    if (presenter.view.isReady()) {
      for (final RecordingSession2 session : presenter.queue.items) {
        if (session.isReadyToStart()) {
          startVisible = presenter.queue.current == null;
          break;
        }
      }
    }
    startLayout.setVisibility(startVisible ? View.VISIBLE : View.GONE);
    // Once the view is ready, exactly one of the list and the empty layout is visible. Before
    // that, both are hidden.
    exportList.setVisibility(presenter.view.isReady() && presenter.queue.items.size() > 0
                             ? View.VISIBLE : View.GONE);
    emptyLayout.setVisibility(presenter.view.isReady() && presenter.queue.items.size() == 0
                              ? View.VISIBLE : View.GONE);
    // The progress stays visible until the screen is ready, loaded and idle.
    progressLayout.setVisibility(presenter.view.isReady() && !presenter.exporting
                                 && !presenter.context.getTimerProvider().requested
                                 ? View.GONE : View.VISIBLE);
  }

  /**
   * All rows share one view type. The row count always follows presenter.queue.items.
   */
  final class ExportQueueAdapter extends RecyclerView.Adapter<ExportItemViewHolder> {
    /**
     * Created once per adapter from the activity, so rows inflate with the activity's theme.
     */
    private final LayoutInflater inflater = LayoutInflater.from(ExportQueueActivity.this);

    @Override
    public final ExportItemViewHolder onCreateViewHolder(final ViewGroup parent,
                                                         final int viewType) {
      // attachToRoot is false because RecyclerView adds the row view to the parent itself.
      return new ExportItemViewHolder(inflater.inflate(R.layout.view_export_queue_item,
                                                       parent, false));
    }

    @Override
    public final void onBindViewHolder(final ExportItemViewHolder holder, final int position) {
      // The holder's item is replaced on every bind, so the click handlers below and in bind
      // always point at the session now at this position.
      holder.item = new ExportItemPresenter(presenter, presenter.queue.items.get(position),
                                            holder);
      presenter.listeners.add(holder.item);
      holder.overflowButton.setOnClickListener(
          new ClickBinder.HandlerClickListener(holder.item.new OverflowClickHandler()));
      holder.cancelButton.setOnClickListener(
          new ClickBinder.HandlerClickListener(holder.item.new CancelClickHandler()));
      holder.bind();
    }

    @Override
    public final int getItemCount() {
      return presenter.queue.items.size();
    }

    @Override
    public final int getItemViewType(final int position) {
      return 0;
    }
  }

  /**
   * Holds the views of one export row and acts as the view for that row's ExportItemPresenter.
   */
  final class ExportItemViewHolder
      extends RecyclerView.ViewHolder implements ExportItemPresenter.ExportItemView {

    private final TextView filenameText;
    private final TextView fileInfoText;
    private final View progressLayout;
    private final ProgressBar progressBar;
    private final TextView progressText;
    final View overflowButton;
    final View cancelButton;

    /**
     * The enclosing activity, kept so showOverflowMenu can reach its themedContext.
     */
    private ExportQueueActivity owner;
    ExportItemPresenter item;

    public ExportItemViewHolder(final View rootView) {
      super(rootView);

      owner = ExportQueueActivity.this;
      filenameText = (TextView) rootView.findViewById(R.id.filename_text);
      fileInfoText = (TextView) rootView.findViewById(R.id.file_info_text);
      progressLayout = rootView.findViewById(R.id.progress_layout);
      progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
      progressText = (TextView) rootView.findViewById(R.id.progress_text);
      overflowButton = rootView.findViewById(R.id.overflow_button);
      cancelButton = rootView.findViewById(R.id.cancel_button);


      // The listener reads holder.item when the row is clicked rather than when it is created, so
      // it follows whichever session was bound last.
      final ExportItemViewHolder holder = this;

      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
          final ExportItemPresenter export = holder.item;

          // Rows without an output file ignore taps.
          if (export.session.hasOutputFile()) {
            // getMimeTypeForFormat is used unless the session is overlaid video in MOV. For
            // example, overlaid video in any other video format still goes through
            // getMimeTypeForFormat, while overlaid video in MOV uses getMimeType on the format
            // alone.
            final String mimeType = export.session.getFormat() != SessionType.SessionOverlaidVideo
                                    || export.session.getVideoFormat() != VideoFormat.MOV
                                    ? FileTypeHelper.getMimeTypeForFormat(export.session.getFormat(),
                                                                          export.session.getVideoFormat())
                                    : FileTypeHelper.getMimeType(export.session.getFormat());
            export.view.importFile(export.session.getFile(), mimeType);
          }
        }
      });
    }

    @Override
    public final void showOverflowMenu(final Object view) {
      final List<PopupMenus.PopupMenuItem> menuItems = new ArrayList<>();
      menuItems.add(new PopupMenus.PopupMenuItem(R.drawable.ic_share_black_24dp, R.string.menu_share,
                                             null, false, false, false, item.new ShareHandler()));
      menuItems.add(new PopupMenus.PopupMenuItem(R.drawable.ic_delete_black_24dp, R.string.menu_delete,
                                             null, false, false, false, item.new DeleteHandler()));
      menuItems.add(new PopupMenus.PopupMenuItem(R.drawable.ic_refresh_black_24dp, R.string.menu_retry,
                                             null, false, false, false, item.new RetryHandler()));

      PopupMenus.showMenu(owner.themedContext, (View) view, menuItems, true, null);
    }

    @Override
    public final void bind() {
      filenameText.setText(item.session.getFileName());
      fileInfoText.setText(item.getFileInfoText());
      ClickBinder.bindClick(overflowButton, item.new OverflowClickHandler());
      ClickBinder.bindClick(cancelButton, item.new CancelClickHandler());
      // Progress views are filled only for started sessions. Rows that have not started keep their
      // old values hidden.
      progressLayout.setVisibility(item.session.isStarted() ? View.VISIBLE : View.GONE);
      if (item.session.isStarted()) {
        // The bar's position and maximum come from item.screen.selectedPosition and selectedCount,
        // and the label comes from item.getProgressText.
        progressBar.setProgress(item.screen.selectedPosition);
        progressBar.setMax(item.screen.selectedCount);
        progressText.setText(item.getProgressText());
      }
    }
  }
}
