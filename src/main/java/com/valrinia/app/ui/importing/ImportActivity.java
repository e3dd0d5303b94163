/*
 * Lets the user pick files to import from several sources and shows the progress of the import run
 * by the ImportManager presenter. onCreate registers a Google Drive source, the public Downloads
 * and DCIM folders and folders taken from the storage directories. It also sets up the format
 * spinner and start button, logs an event, then imports any file the launching intent points to;
 * onNewIntent does the same for later intents. Drive sign-in and file picking return through
 * onActivityResult, where sign-in must set the Drive clients before the picker and metadata calls
 * use them. refreshView and persistState mirror presenter state, and back or up navigation first
 * tries to cancel the import.
 */
package com.valrinia.app.ui.importing;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.tasks.Task;
import com.valrinia.pro.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import app.core.AppContext;
import app.core.ViewTag;
import app.core.AppSingleton;
import app.core.BaseActivity;
import app.core.ClickListenerAdapter;
import app.core.EditorPage;
import app.core.ClassLoaderHelper;
import app.core.DriveConnector;
import app.core.EventLogger;
import app.core.KeyValueStore;
import app.core.FileStore;
import app.core.FolderBrowserEntry;
import android.app.FragmentManager;
import app.core.ImportListAdapter;
import app.core.ImportManager;
import app.core.ImportManager.ImportListener;
import app.core.ImportSettings;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.core.ListSetting;
import app.core.LocalFile;
import app.core.MetadataSuccessListener;
import app.core.FormatSettings2;
import app.core.SpinnerBinder;
import app.core.StreamFileSink;
import app.core.ViewBinder;

/**
 * Import activity.
 */
public class ImportActivity
	extends BaseActivity<ImportManager>
	implements ImportListener {

	private Spinner formatSpinner;
	private TextView messageView;
	private View progressLayout;
	private ProgressBar progressBar;
	private View formLayout;
	private View startButton;
	/**
	 * Kept so onActivityResult can give it the Drive clients after sign-in and pass picked items
	 * back to it.
	 */
	private DriveConnector driveFileSource;
	/**
	 * Adapter over the presenter's sources; persistState redraws it.
	 */
	private ImportListAdapter sourceAdapter;

	public ImportActivity() {
		super(true);
	}

// ======= INTERFACE =======

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup and the reflective lookup below share one try so any throwable is rethrown
		// unchecked by rethrow.
		try {
			super.onCreate(savedInstanceState);
			setTitle(R.string.title_import);
			setContentView(R.layout.activity_import);

			// Get views
			progressLayout = findViewById(R.id.progress_layout);
			progressBar = (ProgressBar)findViewById(R.id.progress_bar);
			formLayout = findViewById(R.id.form_layout);
			formatSpinner = (Spinner)findViewById(R.id.format_spinner);
			startButton = findViewById(R.id.start_button);
			messageView = (TextView)findViewById(R.id.message);
			RecyclerView listView = (RecyclerView)findViewById(R.id.list);

			// Views are looked up before this check, but without a presenter no sources,
			// listeners, event or intent import are set up.
			if (presenter == null) {
				return;
			}
			
			// Setup source list
			sourceAdapter = new ImportListAdapter(this, presenter);
			listView.setAdapter(sourceAdapter);
			listView.setLayoutManager(new LinearLayoutManager(this));
			
			// Add Google Drive source
			driveFileSource = new DriveConnector(this, "googleDrive", getString(R.string.import_file_source_google_drive));
			presenter.addSource(driveFileSource);

			// Add Downloads folder source
			presenter.addSource(
				new FolderBrowserEntry(
					presenter.context,
					presenter.view,
					"downloads",
					getString(R.string.import_file_source_downloads),
					new LocalFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)),
					true,
					true));

			// Add DCIM folder source
			presenter.addSource(
				new FolderBrowserEntry(
					presenter.context,
					presenter.view,
					"dcim",
					getString(R.string.import_file_source_dcim),
					new LocalFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)),
					true,
					true));

			// Add removable storage root folder sources
			List<FileStore> fileStores = AppSingleton.getInstance().listStorageDirs();
			// Only session-mode stores whose target directory exists add a root folder entry, with
			// an id of rootFolder: plus the store id so it differs from the same store's raw video
			// entry.
			for (FileStore fileStore : fileStores) {
				if (fileStore.isSessionMode() && fileStore.getTargetFile() != null && fileStore.getTargetFile().exists()) {
					presenter.addSource(
						new FolderBrowserEntry(
							presenter.context,
							presenter.view,
							"rootFolder:" + fileStore.getId(),
							fileStore.describe(AppSingleton.getInstance(), false),
							new LocalFile(fileStore.getTargetFile()),
							true,
							true));
				}
			}

			// Add video folder sources
			for (FileStore fileStore : fileStores) {
				// Any store whose source directory exists adds a raw video entry, created with
				// both flags false where the other folder entries pass true.
				if (fileStore.getSourceFile() != null && fileStore.getSourceFile().exists()) {
					// A session-mode store's label gets its description in parentheses after the
					// raw videos label, as in label + " (" + description + ")"; other stores get
					// no suffix.
					String displayName = fileStore.isSessionMode() ?
							" (" + fileStore.describe(AppSingleton.getInstance(), false) + ")" :
							"";
					presenter.addSource(
						new FolderBrowserEntry(
							presenter.context,
							presenter.view,
							"rawVideo:" + fileStore.getId(),
							getString(R.string.import_file_source_raw_videos) + displayName,
							new LocalFile(fileStore.getSourceFile()),
							false,
							false));
				}
			}
			
			// Format
			SpinnerBinder.setupSpinner(
				this,
				formatSpinner, 
				presenter.formatPreference, 
				R.layout.view_normal_spinner_item);

			// Start
			startButton.setOnClickListener(new ClickListenerAdapter(presenter.new ImportEnabledState()));

			// Log import activity start
			android.app.FragmentManager fragmentStore = getFragmentManager();
			AppContext appContext = presenter.context;
			// Same reflective parameter lookup as the main screen, using the field aCn; the event
			// is logged under the name appStart.
			Object eventType = ((Class) ClassLoaderHelper.loadClass(268, 7, '\0')).getField("aCn").get(null);
			KeyValueStore eventParameters;
			try {
				eventParameters = (KeyValueStore) ((Class) ClassLoaderHelper.loadClass(209, 4, '\u1ff7'))
						.getMethod("\u02cf", AppContext.class, (Class) ClassLoaderHelper.loadClass(268, 7, '\0'))
						.invoke(null, new Object[]{appContext, eventType});
			} catch (Throwable e) {
				// Unwraps the reflective wrapper so the underlying exception is the one rethrown,
				// falling back to the throwable itself.
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
			EventLogger.log(fragmentStore, "appStart", eventParameters);

			// Import file (if the activity has been started from an intent)
			Intent intent = getIntent();
			// A null stream means the intent had no usable content or file URI, so nothing is
			// imported.
			InputStream inputStream = openInputStream(intent);
			if (inputStream != null) {
				presenter.addInputFile(new StreamFileSink(inputStream, getFileName(intent)));
			}
		} catch (Throwable throwable) {
			// Never returns; the throw keeps the compiler satisfied.
			throw rethrow(throwable);
		}
	}
	
	@Override
	public void onNewIntent (Intent intent) {
		// Import file
		InputStream inputStream = openInputStream(intent);
		if (inputStream != null) {
			presenter.addInputFile(new StreamFileSink(inputStream, getFileName(intent)));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation acts like back: the activity finishes only when cancelImport
				// returns false.
				if (!presenter.cancelImport()) {
					finish();
				}
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
	    	// Request 1000: after a successful sign-in both Drive clients are created for the
	    	// account before launchFilePicker runs; a failed or cancelled sign-in does nothing.
	    	case 1000:
	    		// Google sign-in result
	    		if (resultCode == RESULT_OK) {
	    			Task<GoogleSignInAccount> signInTask = GoogleSignIn.getSignedInAccountFromIntent(data);
	    			if (signInTask.isSuccessful()) {
	    				GoogleSignInAccount account = signInTask.getResult();
	    				driveFileSource.driveClient = Drive.getDriveClient(driveFileSource.activity, account);
	    				driveFileSource.driveResourceClient = Drive.getDriveResourceClient(driveFileSource.activity, account);
	    				driveFileSource.launchFilePicker();
	    			}
	    		}
	    		break;
	    	case 1001:
	    		// Drive item picked
	    		if (resultCode == RESULT_OK) {
	    			// Request 1001: the picked item's DriveId is read from the result and its
	    			// metadata fetched asynchronously, and MetadataSuccessListener handles it when
	    			// it arrives. This relies on driveResourceClient having been set after request
	    			// 1000.
	    			DriveId driveId = (DriveId) data.getParcelableExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID);
	    			driveFileSource.driveResourceClient.getMetadata(driveId.asDriveFile())
	    				.addOnSuccessListener(new MetadataSuccessListener(driveFileSource, driveId));
	    		}
	    		break;
	    }
	}

	// Cancel import on back press
	@Override
	public void onBackPressed() {
		// The default back handling runs only when cancelImport returns false.
		if (!presenter.cancelImport()) {
			super.onBackPressed();
		}
	}

	@Override
	public final EditorPage createPresenter(ViewTag navigator) {
		// Each presenter gets a new ImportSettings, plus the shared AppSingleton and this activity
		// as its listener.
		return new ImportManager(AppSingleton.getInstance(), new ImportSettings(), navigator, this);
	}

// ======= VIEW =======

	@Override
	public final void persistState() {
		// Only redraws the source list, so source changes show up without rebuilding the view.
		sourceAdapter.notifyDataSetChanged();
	}

	@Override
	public final void refreshView() {
		// Form and progress layouts are complementary: progress shows while an import task exists
		// and stays after the import has finished.
		formLayout.setVisibility(presenter.finished || presenter.importTask != null ? View.GONE : View.VISIBLE);
		progressLayout.setVisibility(presenter.finished || presenter.importTask != null ? View.VISIBLE : View.GONE);

		// Update progress 
		float progressRatio;
		if (presenter.importTask != null) {
			// With a task, the ratio comes from its progress; without one it is 1 when finished
			// and 0 otherwise.
			progressRatio = presenter.importTask.task.getProgress();
		} else {
			progressRatio = presenter.finished ? 1.0f : 0.0f; 
		}
		// Scaled to 0..1000 for finer steps than a percentage: a ratio of 0.4567 gives
		// round(456.7) = 457.
		progressBar.setProgress(Math.round(progressRatio * 1000));
		progressBar.setMax(1000);
		
		// Update format
		SpinnerBinder.updateSpinner(formatSpinner, presenter.formatPreference);

		// Toggle start button
		ViewBinder.bind(startButton, presenter.new ImportEnabledState());

		// Show message if required
		ListSetting formatSetting = presenter.formatPreference;
		// Options are loaded on first use and cached on the setting so the membership check below
		// has a list to test.
		if (formatSetting.options == null) {
			formatSetting.options = formatSetting.loadOptions();
		}
		String message;
		// The selected format counts only if it is among the options, else the default is used.
		// The message appears only for a generic format while the view has no changes and is
		// ready.
		if (ImportManager.isGeneric((ImportManager.ImportFormat) (formatSetting.options.contains(formatSetting.selected) ? formatSetting.selected : formatSetting.getDefaultValue()))
				&& !presenter.view.hasChanges() && presenter.view.isReady()) {
			FormatSettings2 resources = presenter.context.getPrefs();
			// The message is a format string filled with one argument, and both are read from
			// getPrefs with numeric keys.
			String argument = presenter.context.getPrefs().getString(10, 1603, "");
			message = String.format(resources.getString(10, 1519, ""), argument);
		} else {
			message = null;
		}
		if (message != null) {
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

// ======= PRIVATE =======

	private InputStream openInputStream(Intent intent) {
		InputStream inputStream = null;
		// Only intents with an action are considered, and only content or file URIs are opened;
		// any other scheme yields null.
		if (intent.getAction() != null) {
			@SuppressWarnings("unused")
			String type = intent.getType();
			String scheme = intent.getScheme();
			Uri uri = intent.getData();
			if (uri != null && scheme != null && ("content".equals(scheme) || ("file".equals(scheme)))) {
				try {
					inputStream = getContentResolver().openInputStream(uri);
				} catch (FileNotFoundException e) {
					String message = e.getMessage();
					@SuppressWarnings("unused")
					String x = message; // Avoid exception variable unused warning
				} catch (SecurityException e) {
					String message = e.getMessage();
					@SuppressWarnings("unused")
					String x = message; // Avoid exception variable unused warning
				}
			}
		}
		return inputStream;
	}
	
	private String getFileName(Intent intent) {
		// Returns null when no name can be found; callers pass the result to StreamFileSink
		// unchanged.
		String retValue = null;
		if (intent.getAction() != null) {
			String scheme = intent.getScheme();
			Uri uri = intent.getData();
			if (uri != null && scheme != null) {
				if (scheme.equals("file")) {
					List<String> path = uri.getPathSegments();
					retValue = path.size() > 0 ? path.get(path.size() - 1) : null;
				} else if (scheme.equals("content")) {
					try {
						// For a content URI the provider's display name column is queried; any
						// exception from the query leaves the name null.
						Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
						if (cursor != null) {
							try {
								if (cursor.moveToFirst()) {
									int c = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
									if (c >= 0) {
										retValue = cursor.getString(c);
									}
								}
							} finally {
								// Closed in finally so the cursor is released even when reading
								// the row throws.
								cursor.close();
							}
						}
					} catch (Exception e) {
						// Do nothing
					}
				}
			}
		}
		return retValue;
	}

	// Rethrows a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Same unchecked rethrow as in the main screen: T is inferred as RuntimeException, so
		// checked throwables escape without a throws clause.
		throw (T) thrown;
	}
}
