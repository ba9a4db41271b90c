package android.os.storage;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the platform's hidden storage service interface (gone from current Android): the
 * members DiskVolume calls. asInterface finds only a local implementation, as AIDL stubs do; with
 * none the caller sees no mount service.
 */
public interface IMountService extends IInterface {
    String DESCRIPTOR = "android.os.storage.IMountService";

    String getVolumeState(String mountPoint) throws RemoteException;

    int formatVolume(String mountPoint) throws RemoteException;

    abstract class Stub {
        public static IMountService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IMountService) ? (IMountService) local : null;
        }
    }
}
