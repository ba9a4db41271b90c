/*
 * Hand-written Binder interface whose Stub decodes incoming transactions and dispatches them to
 * processXmlContent. Callers must write the interface token, then the string, then the int, in
 * that order.
 */
package com.telteno.ms.settings.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDMService extends IInterface
{
    void processXmlContent(final String p0, final int p1);
    
    public abstract static class Stub extends Binder implements IDMService
    {
        public Stub() {
            this.attachInterface(this, "com.telteno.ms.settings.remote.IDMService");
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(final int code, final Parcel inputParcel, final Parcel outputParcel, final int flags) throws RemoteException {
            switch (code) {
                default: {
                    return super.onTransact(code, inputParcel, outputParcel, flags);
                }
                // This is the Binder interface-descriptor query (IBinder.INTERFACE_TRANSACTION),
                // and it is answered with the descriptor string.
                case 1598968902: {
                    outputParcel.writeString("com.telteno.ms.settings.remote.IDMService");
                    return true;
                }
                case 1: {
                    // enforceInterface rejects parcels that lack the matching token. The read
                    // order must match the write order: the string first, then the int.
                    inputParcel.enforceInterface("com.telteno.ms.settings.remote.IDMService");
                    this.processXmlContent(inputParcel.readString(), inputParcel.readInt());
                    return true;
                }
            }
        }
    }
}
