/*
 * Renders one device status card by inflating a layout and keeping its child views. It mirrors an
 * ObdDeviceStatus controller. setController registers this view as the controller's state listener
 * and wires the two edit buttons to PidListTask instances. It then resizes the virtual item list
 * to match the controller's sensor groups and renders once. Each later onStateChanged call
 * re-renders all text and children. onStateChanged reads the controller field, so setController
 * must run first.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrinia.pro.R;

@SuppressLint("ViewConstructor")
public final class LiveStatusItemView extends FrameLayout implements ObdDeviceStatus.StateListener {
  private final TextView titleText;
  private final TextView descriptionText;
  private final TextView statusText;
  private final ViewGroup virtualItemsLayout;
  private final View obdLayout;
  private final View fastEditButton;
  private final View slowEditButton;
  private ObdDeviceStatus controller;

  public LiveStatusItemView(Context context) {
    super(context);
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // Inflated without attaching so the root can be added explicitly below; the fields are looked
    // up on the inflated root rather than on this view.
    View inflate = layoutInflater.inflate(R.layout.view_live_large_status_item, this, false);
    this.titleText = (TextView) inflate.findViewById(R.id.title_text);
    this.descriptionText = (TextView) inflate.findViewById(R.id.description_text);
    this.statusText = (TextView) inflate.findViewById(R.id.status_text);
    this.virtualItemsLayout = (ViewGroup) inflate.findViewById(R.id.virtual_items_layout);
    this.obdLayout = inflate.findViewById(R.id.obd_layout);
    this.fastEditButton = inflate.findViewById(R.id.fast_edit_button);
    this.slowEditButton = inflate.findViewById(R.id.slow_edit_button);
    addView(inflate);
  }

  public final void setController(ObdDeviceStatus controller) {
    this.controller = controller;
    this.controller.stateListener = this;

    View fastEditButton = this.fastEditButton;
    ObdDeviceStatus deviceStatus = this.controller;
    // The fast and slow tasks are built the same way and differ only in their last argument, 2
    // here and 1 for the slow button.
    PidListTask pidListTask = new PidListTask(deviceStatus, 5, 2);
    fastEditButton.setOnClickListener(new ClickListenerAdapter(pidListTask));
    ViewBinder.bind(fastEditButton, pidListTask);

    View slowEditButton = this.slowEditButton;
    deviceStatus = this.controller;
    pidListTask = new PidListTask(deviceStatus, 5, 1);
    slowEditButton.setOnClickListener(new ClickListenerAdapter(pidListTask));
    ViewBinder.bind(slowEditButton, pidListTask);

    // Match the number of child views to the controller's items
    while (this.controller.sensorGroups.size() > this.virtualItemsLayout.getChildCount()) {
      this.virtualItemsLayout.addView(new VirtualItemView(getContext()));
    }
    // Removes from the end so the remaining children keep their positions; with 3 groups and 5
    // children it removes index 4, then index 3.
    while (this.controller.sensorGroups.size() < this.virtualItemsLayout.getChildCount()) {
      this.virtualItemsLayout
          .removeViewAt(this.virtualItemsLayout.getChildCount() - 1);
    }
    // The child count now equals the group count, so each getChildAt call returns a child. The
    // cast holds because this method only ever adds VirtualItemView children.
    int childIndex = 0;
    for (ObdDeviceStatus.SensorGroup sensorGroup : this.controller.sensorGroups) {
      ((VirtualItemView) this.virtualItemsLayout.getChildAt(childIndex)).setVirtualItem(sensorGroup);
      childIndex++;
    }
    // Gives the first render the connected flag true, whatever the controller's actual state.
    onStateChanged(true);
  }

  @Override
  public final void onStateChanged(boolean isConnected) {
    int index = 0;
    while (index < this.virtualItemsLayout.getChildCount()) {
      ((VirtualItemView) this.virtualItemsLayout.getChildAt(index)).refresh(isConnected);
      index++;
    }
    this.titleText.setText(this.controller.displayName);
    this.descriptionText.setText(this.controller.description);
    this.descriptionText.setVisibility(this.controller.description != null ? View.VISIBLE : View.GONE);
    this.statusText.setText(this.controller.getStatusText());
    // The OBD section is shown only when the connection's builder has obdRequested set.
    this.obdLayout.setVisibility(!this.controller.connection.builder.obdRequested ? View.GONE : View.VISIBLE);
  }
}
