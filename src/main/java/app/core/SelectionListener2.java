/*
 * Callback for a device picker: it reports either a chosen DeviceInfo2 with its service type, or a
 * dismissal.
 */
package app.core;

public interface SelectionListener2 {

    void onItemSelected(DeviceInfo2 selectedItem, int serviceType);

    void onDismiss();

}
