/*
 * Declares a remote service's calls as an IInterface, so each implementation also exposes
 * asBinder. Most methods take a request object and report through a StatusCallback. query and
 * subscribe also take an EventCallback and a name, while unregisterAll and stop take only the
 * callback. getSettingsIntent and getLauncherIntent return an IntentSender without a callback, and
 * release takes only an ItemReference.
 */
package app.core;

import android.content.IntentSender;
import android.os.IInterface;

public interface RemoteServiceApi extends IInterface {
	void sendItemInfo(DriveItemInfo request, StatusCallback callback);

	void setOption(DriveIdHolder request, StatusCallback callback);

	void sendBundle(DriveIdBundle request, StatusCallback callback);

	void sendClientRequest(ClientRequest request, StatusCallback callback);

	void unregisterAll(StatusCallback callback);

	void query(DriveQueryParams request, EventCallback listener, String name, StatusCallback callback);

	IntentSender getSettingsIntent(QueryRequest request);

	void stop(StatusCallback callback);

	void closeChannel(CloseChannelRequest request, StatusCallback callback);

	void route(RouteRequest request, StatusCallback callback);

	IntentSender getLauncherIntent(IntentRequest request);

	/**
	 * The only method that both returns a value and takes a StatusCallback.
	 */
	BinderParcelable queryState(OpenFileRequest request, StatusCallback callback);

	void sendContents(DriveContentsResponse request, StatusCallback callback);

	void sendSensorRequest(SensorRequest request, StatusCallback callback);

	void sendGenericRequest(GenericRequest request, StatusCallback callback);

	void sendFileRequest(DriveFileRequest request, StatusCallback callback);

	void subscribe(ListenerRequest request, EventCallback listener, String name, StatusCallback callback);

	void sendSetting(SettingRequest request, StatusCallback callback);

	void pause(PauseRequest request, StatusCallback callback);

	void sendServiceRequest(ServiceRequest request, StatusCallback callback);

	void requestCancel(CancelRequest request, StatusCallback callback);

	void release(ItemReference request);
}
