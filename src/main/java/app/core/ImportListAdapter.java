package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.valrinia.pro.R;

import java.lang.ref.WeakReference;

public final class ImportListAdapter extends RecyclerView.Adapter
{
	public static final class ItemViewHolder extends RecyclerView.ViewHolder implements SessionItemFormatter.ItemListener, View.OnClickListener
	{
		public ItemViewHolder(View view, int viewType)
		{
			super(view);
			this.viewType = viewType;

			// Kind 2 is a title-only row that reacts to taps; kind 1 carries the status controls
			// and has its row tap listener cleared, leaving taps to the remove button.
			switch (viewType)
			{
				case 2:
					titleText = (TextView) view.findViewById(R.id.title_text);

					view.setOnClickListener(this);
					break;

				case 1:
					titleText = (TextView) view.findViewById(R.id.title_text);
					removeButton = view.findViewById(R.id.remove_button);
					progressBar = (ProgressBar) view.findViewById(R.id.progress);
					statusText = (TextView) view.findViewById(R.id.status_text);
					errorText = (TextView) view.findViewById(R.id.error_text);

					view.setOnClickListener(null);
					break;
			}
		}

		/**
		 * Set by onBindViewHolder before refresh; refresh and onClick read it without a null
		 * check.
		 */
		SessionItemFormatter itemPresenter;
		final int viewType;

		private TextView titleText;
		View removeButton;
		private ProgressBar progressBar;
		private TextView statusText;
		private TextView errorText;

		@Override
		public final void refresh()
		{
			switch (viewType)
			{
				case 2:
					titleText.setText(itemPresenter.getTitle());
					break;

				case 1:
					titleText.setText(itemPresenter.getTitle());

					ViewBinder.bind(removeButton, new ClearCallback(itemPresenter));

					// the status controls.

					if (!itemPresenter.item.meta.completed)
					{
						progressBar.setVisibility(View.VISIBLE);

						// A NaN progress means no fraction is known, so the bar spins instead.
						if (Float.isNaN(itemPresenter.item.meta.progress.getProgress()))
						{
							progressBar.setIndeterminate(true);
						}
						else
						{
							progressBar.setIndeterminate(false);
							// Scales the fraction to thousandths: a progress of 0.4257 becomes 426
							// of 1000.
							progressBar.setProgress(Math.round(itemPresenter.item.meta.progress.getProgress() * 1000));
							progressBar.setMax(1000); // progress is shown in thousandths.
						}
					}
					else
					{
						progressBar.setVisibility(View.GONE);
					}

					String w = itemPresenter.getWarningText();

					// A null text hides its line, so rows without a warning or error take no
					// space.
					statusText.setVisibility((w != null) ? View.VISIBLE : View.GONE);
					statusText.setText(w);

					String e = itemPresenter.getErrorText();

					errorText.setVisibility((e != null) ? View.VISIBLE : View.GONE);
					errorText.setText(e);
					break;
			}
		}

		@Override
		public final void onClick(View v)
		{
			// Taps only act when the item has an error, handing the tap to that error object.
			if (itemPresenter.item.error != null)
				itemPresenter.item.error.refresh();
		}
	}

	// the state.

	private final LayoutInflater inflater;
	private final ImportManager model;

	// RecyclerView.Adapter overrides.

	public ImportListAdapter(Context context, ImportManager model)
	{
		inflater = LayoutInflater.from(context);
		this.model = model;
	}

	@Override
	public final int getItemViewType(int position)
	{
		// Item kinds double as view types, so they must be 1 or 2; any other kind gets no holder
		// from onCreateViewHolder.
		return model.items.get(position).kind;
	}

	@Override
	public final int getItemCount()
	{
		return model.items.size();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v;
		RecyclerView.ViewHolder h = null;

		switch (viewType)
		{
			case 2:
				v = inflater.inflate(R.layout.view_import_picker_item, parent, false);

				h = new ItemViewHolder(v, viewType);
				break;

			case 1:
				v = inflater.inflate(R.layout.view_import_file_item, parent, false);

				h = new ItemViewHolder(v, viewType);
				break;
		}

		if (h != null)
			return h;
		else
			return null;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int index)
	{
		ItemViewHolder h = (ItemViewHolder) holder;

		ImportManager.ApiResult item = model.items.get(index);

		final SessionItemFormatter formatter = new SessionItemFormatter(model, item, h);

		// drop the listeners that are gone, then register the new one.

		for (int i = model.listeners.size() - 1; i >= 0; i--)
		{
			// Walking from the end keeps the indices still to check valid after each removal.
			if (model.listeners.get(i).get() == null)
				model.listeners.remove(i);
		}

		// The manager holds only a weak reference, so the formatter stays reachable through the
		// holder's itemPresenter.
		model.listeners.add(new WeakReference<>(formatter));

		h.itemPresenter = formatter;

		switch (h.viewType)
		{
			case 1:
				// Only file rows have a remove button; it gets a fresh listener built on the new
				// formatter at each bind.
				h.removeButton.setOnClickListener(new ClickListenerAdapter(new ClearCallback(formatter)));
				break;
		}

		h.refresh();
	}
}
