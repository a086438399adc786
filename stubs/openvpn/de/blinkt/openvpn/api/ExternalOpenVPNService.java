// Stand-in for the OpenVPN for Android API service (package de.blinkt.openvpn.api). The VPN engine
// is a device-level host and is not rebuilt: this service only checks that a config names a server
// and reports the states the real one would, to each registered callback stub. See README.md.
package de.blinkt.openvpn.api;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class ExternalOpenVPNService extends Service {
    private final List<IOpenVPNStatusCallback> callbacks = new ArrayList<>();

    private final IOpenVPNAPIService.Stub binder = new IOpenVPNAPIService.Stub() {
        @Override
        public Intent prepare(String packageName) {
            return VpnService.prepare(ExternalOpenVPNService.this);
        }

        @Override
        public void startVPN(String inlineConfig) throws RemoteException {
            if (!inlineConfig.matches("(?s)(.*\\n)?\\s*remote\\s.*")) {
                throw new RemoteException("The config names no remote server");
            }
            tell("CONNECTED");
        }

        @Override
        public void disconnect() throws RemoteException {
            tell("NOPROCESS");
        }

        @Override
        public void registerStatusCallback(IOpenVPNStatusCallback cb) {
            // As with the real AIDL interface, only the callback's binder reaches the service.
            IOpenVPNStatusCallback remote = IOpenVPNStatusCallback.Stub.asInterface(cb.asBinder());
            if (remote != null) callbacks.add(remote);
        }

        @Override
        public void unregisterStatusCallback(IOpenVPNStatusCallback cb) {
            callbacks.remove(IOpenVPNStatusCallback.Stub.asInterface(cb.asBinder()));
        }
    };

    private void tell(String state) throws RemoteException {
        for (IOpenVPNStatusCallback cb : callbacks) {
            // Only the state is filled; the real service also passes the profile UUID, a message
            // and a level.
            cb.newStatus("", state, "", "");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
