/*
 * Forwards log entries made of a level, a tag and a message over Binder. asInterface returns the
 * local Stub or wraps a remote binder in Proxy. Proxy sends code 1 one-way with the descriptor and
 * the three fields, and Stub.onTransact verifies the descriptor, then calls log with the fields
 * read back in the same order.
 */
package com.telteno.ufo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for passing log messages.
 */
public interface ILogger extends IInterface {
	public static abstract class Stub extends Binder implements ILogger {
		static class Proxy implements ILogger {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public final void log(int level, String tag, String message) 
			throws RemoteException {
				Parcel parcel = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.telteno.ufo.ILogger");
					parcel.writeInt(level);
					parcel.writeString(tag);
					parcel.writeString(message);
					// Passing no reply Parcel and FLAG_ONEWAY means the caller does not wait for
					// log to run in the receiver.
					remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
				} finally {
					parcel.recycle();
				}
			}
		}
		
		public Stub() {
			this.attachInterface(this, "com.telteno.ufo.ILogger");
		}

		public static ILogger asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface iInterface 
				= binder.queryLocalInterface("com.telteno.ufo.ILogger");
			if (iInterface != null && iInterface instanceof ILogger) 
				return (ILogger) iInterface;
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
		throws RemoteException {
			switch (code) {
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString("com.telteno.ufo.ILogger");
				return true;
			case 1:
				data.enforceInterface("com.telteno.ufo.ILogger");
				// Java evaluates arguments left to right, so level, tag and message are read in
				// the order Proxy wrote them.
				log(data.readInt(), data.readString(), data.readString());
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}
	
	public void log(int level, String tag, String message) 
	throws RemoteException;
}
