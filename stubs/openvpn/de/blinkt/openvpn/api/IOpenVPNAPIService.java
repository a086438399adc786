// Stand-in for the OpenVPN for Android API's service interface (package de.blinkt.openvpn.api),
// which no registry serves: only the members that this app calls. The service runs in the app's own
// process, so asInterface hands back the bound object itself. See README.md.
package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNAPIService extends IInterface {
    Intent prepare(String packageName) throws RemoteException;

    void startVPN(String inlineConfig) throws RemoteException;

    void disconnect() throws RemoteException;

    void registerStatusCallback(IOpenVPNStatusCallback cb) throws RemoteException;

    void unregisterStatusCallback(IOpenVPNStatusCallback cb) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        public static IOpenVPNAPIService asInterface(IBinder binder) {
            // Other binders give null, unlike generated AIDL, which returns a proxy.
            return binder instanceof IOpenVPNAPIService ? (IOpenVPNAPIService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
