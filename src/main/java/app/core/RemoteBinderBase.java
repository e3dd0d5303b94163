/*
 * Wraps a given IBinder with an interface descriptor string and returns that binder from asBinder,
 * so subclasses can serve as IInterface objects.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;

public class RemoteBinderBase implements IInterface {

	private final String descriptor;
	private final IBinder binder;

	protected RemoteBinderBase(IBinder iBinder, String interfaceDescriptor) {
		binder = iBinder;
		descriptor = interfaceDescriptor;
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}

}
