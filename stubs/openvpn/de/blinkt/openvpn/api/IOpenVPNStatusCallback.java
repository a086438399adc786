// Stand-in for the OpenVPN for Android API's status callback (package de.blinkt.openvpn.api), which
// no registry serves: only the member that this app calls, and the Stub that receives those calls
// on the app's binder. See README.md.
package de.blinkt.openvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNStatusCallback extends IInterface {
    void newStatus(String uuid, String state, String message, String level) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNStatusCallback {
        /** The callback behind a binder, or null when the binder is no callback stub and so receives no calls. */
        public static IOpenVPNStatusCallback asInterface(IBinder binder) {
            // Generated AIDL returns a proxy here instead of null.
            return binder instanceof IOpenVPNStatusCallback ? (IOpenVPNStatusCallback) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
