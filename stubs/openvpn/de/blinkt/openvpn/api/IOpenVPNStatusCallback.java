// Stand-in for the OpenVPN for Android API's status callback (package de.blinkt.openvpn.api), which
// no registry serves: only the member that this app calls. See README.md.
package de.blinkt.openvpn.api;

import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNStatusCallback extends IInterface {
    void newStatus(String uuid, String state, String message, String level) throws RemoteException;
}
