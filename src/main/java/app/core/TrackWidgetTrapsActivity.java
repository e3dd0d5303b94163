/*
 * Shows five trap buttons and passes each tap to the TrapsPresenter as a TrapAction carrying a
 * fixed integer code for that button. onCreate loads the layout and wires the buttons only when a
 * presenter exists. refreshButtons, called through the presenter's view interface, rebinds each
 * button with a new action of the same code.
 */
package app.core;

import android.os.Bundle;
import android.view.View;

import com.valrinia.pro.R;

public class TrackWidgetTrapsActivity extends BaseActivity implements TrapsPresenter.View
{
	// state.

	private View startFinishButton;
	private View startButton;
	private View standingStartButton;
	private View finishButton;
	private View splitButton;

	// Activity overrides.

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// load the layout.

		setContentView(R.layout.fragment_trackwidget_traps);

		// cache the subviews.

		if (presenter != null)
		{
			// Without a presenter the buttons are neither found nor wired, so these fields stay
			// null.
			startFinishButton = findViewById(R.id.live_traps_start_finish_button);
			startButton = findViewById(R.id.live_traps_start_button);
			standingStartButton = findViewById(R.id.live_traps_standing_start_button);
			finishButton = findViewById(R.id.live_traps_finish_button);
			splitButton = findViewById(R.id.live_traps_split_button);

			// wire up the subviews, each button with its own trap type.

			startFinishButton.setOnClickListener(new ClickListenerAdapter(new TrapAction((TrapsPresenter) presenter, 3)));
			// Each button keeps one code here and in refreshButtons; changing a button's code
			// means changing it in both methods.
			startButton.setOnClickListener(new ClickListenerAdapter(new TrapAction((TrapsPresenter) presenter, 1)));
			standingStartButton.setOnClickListener(new ClickListenerAdapter(new TrapAction((TrapsPresenter) presenter, 5)));
			finishButton.setOnClickListener(new ClickListenerAdapter(new TrapAction((TrapsPresenter) presenter, 2)));
			splitButton.setOnClickListener(new ClickListenerAdapter(new TrapAction((TrapsPresenter) presenter, 4)));
		}
	}

	// View implementation.

	@Override
	public final void refreshButtons()
	{
		// Builds new actions on every call rather than reusing the ones behind the click
		// listeners.
		ViewBinder.bind(startFinishButton, new TrapAction((TrapsPresenter) presenter, 3));
		ViewBinder.bind(startButton, new TrapAction((TrapsPresenter) presenter, 1));
		ViewBinder.bind(standingStartButton, new TrapAction((TrapsPresenter) presenter, 5));
		ViewBinder.bind(finishButton, new TrapAction((TrapsPresenter) presenter, 2));
		ViewBinder.bind(splitButton, new TrapAction((TrapsPresenter) presenter, 4));
	}

	// presenter factory.

	@Override
	public final EditorPage createPresenter(ViewTag navigator)
	{
		// The presenter uses the shared AppSingleton instance and this activity as its view.
		return new TrapsPresenter(AppSingleton.getInstance(), navigator, this);
	}
}
