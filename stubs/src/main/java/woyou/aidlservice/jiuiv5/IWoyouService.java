/*
 * Stand-in for the interface of Sunmi's built-in printer and customer display service
 * (woyou.aidlservice.jiuiv5), which no registry serves: only the members that Main calls.
 * The service itself is the device's; a test hands in its own Stub.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {

    void setFontSize(float fontSize, Object callback) throws RemoteException;

    void sendRAWData(byte[] data, Object callback) throws RemoteException;

    void sendLCDCommand(int flag) throws RemoteException;

    void sendLCDString(String text, Object callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Unlike AIDL-generated code, a binder from another process gives null here, because no
         * Proxy is made to wrap it.
         */
        public static IWoyouService asInterface(IBinder binder) {
            if (null == binder) return null;
            return (IWoyouService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
