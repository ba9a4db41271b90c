/*
 * Binder interface for bookmark, history, setting and download operations, split into a
 * client-side Proxy that packs each call into a Parcel and a server-side Stub whose onTransact
 * unpacks it and dispatches to the methods an implementation supplies. asInterface picks between
 * them: a caller in the same process gets the implementing object itself, while a remote caller
 * gets a Proxy around the IBinder. Each call is identified by a TRANSACTION_ code and starts with
 * the DESCRIPTOR token. Proxy and Stub must write and read arguments and results in exactly the
 * same order and types, and a nullable object travels as an int flag, 1 for present and 0 for
 * null, followed by the object's own data.
 */
package com.mimeren.browser.addons;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

public interface BrowserUtil extends IInterface {

	/**
	 * Server side: an implementation extends this and provides the interface methods, and the
	 * Binder framework delivers incoming calls to onTransact.
	 */
	public static abstract class Stub extends Binder implements
			BrowserUtil {

		/**
		 * Client-side wrapper that turns each interface call into a transact on the remote binder;
		 * flags 0 makes every call synchronous, so the caller blocks until the reply arrives.
		 */
		static class Proxy implements BrowserUtil {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Sends the id and reads back an optional node: a leading int of 0 means the server
			 * returned null, otherwise the node follows and is rebuilt with CREATOR.
			 */
			public final BookmarkTreeNode getBookmark(long id) throws RemoteException {

				BookmarkTreeNode bookmark = null;
				// Parcels come from a pool and are recycled in the finally block, so they go back
				// even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(id);
					remote.transact(TRANSACTION_getBookmark, data, reply, 0);
					// readException must come before any value read: it rethrows an exception the
					// server wrote in place of a result, so the reads below run only on success.
					reply.readException();
					if (0 != reply.readInt()) {
						bookmark = BookmarkTreeNode.CREATOR.createFromParcel(reply);
					}

				} finally {
					reply.recycle();
					data.recycle();
				}

				return bookmark;
			}

			/**
			 * The reply holds a typed list; createTypedArrayList gives null when the server wrote
			 * a null list and an empty list for zero entries.
			 */
			public final ArrayList getChildBookmarks(long id) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {

					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(id);
					remote.transact(TRANSACTION_getChildBookmarks, data, reply, 0);
					reply.readException();

					// The finally block still recycles both parcels after this list has been built
					// from reply.
					return reply.createTypedArrayList(BookmarkTreeNode.CREATOR);

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * A null bookmark is sent as a lone 0 flag, and the Stub then calls addBookmark with
			 * null; the long the server returns is passed back unchanged.
			 */
			public final long addBookmark(BookmarkTreeNode bookmark)
					throws RemoteException {

				long ret = -1;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {

					data.writeInterfaceToken(DESCRIPTOR);
					if (null != bookmark) {
						data.writeInt(1);
						bookmark.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_addBookmark, data, reply, 0);
					reply.readException();
					ret = reply.readLong();
				} finally {
					reply.recycle();
					data.recycle();
				}

				return ret;
			}

			/**
			 * The folder id is written before the bookmark id and the Stub reads them in that
			 * order, so reordering either side alone would swap the two values.
			 */
			public final long copyBookmark(long dest_folderId, long bookId)
					throws RemoteException {

				long ret = -1;

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(dest_folderId);
					data.writeLong(bookId);
					remote.transact(TRANSACTION_copyBookmark, data, reply, 0);
					reply.readException();
					ret = reply.readLong();

				} finally {
					reply.recycle();
					data.recycle();
				}

				return ret;
			}

			/**
			 * There is no result value, but readException still runs so a server-side exception
			 * surfaces here as a thrown exception.
			 */
			public final void deleteBookmark(long bookId) throws RemoteException { 

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(bookId);
					remote.transact(TRANSACTION_deleteBookmark, data, reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Uses the same 1/0 presence flag as addBookmark, so null reaches the implementation
			 * as null.
			 */
			public final void updateBookmark(BookmarkTreeNode bookmark)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (null != bookmark) {
						data.writeInt(1);
						bookmark.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_updateBookmark, data, reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Either argument may be null; writeString and writeStringArray encode null, so the
			 * Stub's readString and createStringArray yield null again.
			 */
			public final ArrayList queryBookmarks(String title,
					String[] keywords) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {

					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(title);
					data.writeStringArray(keywords);
					remote.transact(TRANSACTION_queryBookmarks, data, reply, 0);
					reply.readException();
					return reply.createTypedArrayList(BookmarkTreeNode.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}

			}

			/**
			 * Key is written before value, matching the two readString calls in the Stub.
			 */
			@Override
			public final void putSetting(String key, String value) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(key);
					data.writeString(value);
					remote.transact(TRANSACTION_putSetting, data, reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Same argument layout as queryHistory, under its own transaction code.
			 */
			@Override
			public final void deleteHistory(String url, String[] keywords)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(url);
					data.writeStringArray(keywords);
					remote.transact(TRANSACTION_deleteHistory, data, reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Result entries are rebuilt with HistoryInfo.CREATOR rather than the bookmark creator
			 * used by the bookmark queries.
			 */
			@Override
			public final ArrayList queryHistory(String url, String[] keywords)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {

					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(url);
					data.writeStringArray(keywords);
					remote.transact(TRANSACTION_queryHistory, data, reply, 0);
					reply.readException();

					return reply.createTypedArrayList(HistoryInfo.CREATOR);

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Same 1/0 presence flag as the bookmark writes; the Stub rebuilds the info with
			 * DownloadInfo.CREATOR.
			 */
			@Override
			public final void addDownload(DownloadInfo info) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (null != info) {
						data.writeInt(1);
						info.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					remote.transact(TRANSACTION_addDownload, data, reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Observers cross as binder references, not by value: the observer's binder is
			 * written, or null when observer is null, and the Stub passes the binder it reads to
			 * IContentObserver.Stub.ˊ.
			 */
			@Override
			public final void registerBookmarkObserver(IContentObserver observer)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(observer != null ? observer.asBinder() : null);
					remote.transact(TRANSACTION_registerBookmarkObserver, data, reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Same binder encoding as registerBookmarkObserver, dispatched under its own code.
			 */
			@Override
			public final void unregisterBookmarkObserver(IContentObserver observer)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(observer != null ? observer.asBinder() : null);
					remote.transact(TRANSACTION_unregisterBookmarkObserver, data, reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Same binder encoding as the bookmark observer calls, for the history transaction
			 * code.
			 */
			@Override
			public final void registerHistoryObserver(IContentObserver observer)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder((observer != null ? observer.asBinder() : null));
					remote.transact(TRANSACTION_registerHistoryObserver, data, reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Mirrors registerHistoryObserver under its own transaction code.
			 */
			@Override
			public final void unregisterHistoryObserver(IContentObserver observer)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(observer != null ? observer.asBinder() : null);
					remote.transact(TRANSACTION_unregisterHistoryObserver, data, reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * Written as the first item of every request and checked by enforceInterface in
		 * onTransact; attachInterface also registers the Stub under this string, so both sides
		 * must use it unchanged.
		 */
		private static final String DESCRIPTOR = "com.mimeren.browser.addons.BrowserUtil";

		/**
		 * Codes are offsets from IBinder.FIRST_CALL_TRANSACTION, which is 1, so getBookmark is 1
		 * and unregisterHistoryObserver is 15; the offsets 0 to 14 are each used once and both
		 * sides must agree on them.
		 */
		static final int TRANSACTION_copyBookmark = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_deleteBookmark = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_addBookmark = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getBookmark = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getChildBookmarks = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_queryBookmarks = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_updateBookmark = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_putSetting = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_addDownload = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_deleteHistory = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_queryHistory = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_registerBookmarkObserver = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_unregisterBookmarkObserver = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_registerHistoryObserver = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_unregisterHistoryObserver = (IBinder.FIRST_CALL_TRANSACTION + 14);

		/**
		 * Cast an IBinder object into a BrowserUtil interface, generating a
		 * proxy if needed.
		 */
		public static BrowserUtil asInterface(IBinder obj) {

			// A null binder yields a null interface instead of a Proxy around nothing.
			if ((obj == null)) {
				return null;
			}
			// A binder in this process was registered under DESCRIPTOR by the Stub constructor, so
			// the object itself is returned and calls skip parceling; otherwise a Proxy is built.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof BrowserUtil))) {
				return ((BrowserUtil) iin);
			}
			return new Proxy(obj);
		}

		/**
		 * attachInterface lets queryLocalInterface find this object, which asInterface depends on
		 * for same-process calls.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Binder calls this for each incoming transaction; returning true tells the caller the
		 * code was handled.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {

			switch (code) {
			// INTERFACE_TRANSACTION is the framework's descriptor query, answered with DESCRIPTOR
			// and no token check.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);

				return true;
			}
			case TRANSACTION_getBookmark: {
				
				// enforceInterface reads the token the Proxy wrote first and throws
				// SecurityException on a mismatch, leaving data positioned at the arguments.
				data.enforceInterface(DESCRIPTOR);
				BookmarkTreeNode bookmark = getBookmark(data.readLong());
				// writeNoException precedes the result so the Proxy's readException sees success
				// before reading the flag and node.
				reply.writeNoException();
				if (null != bookmark) {
					reply.writeInt(1);
					// Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the node as a return value.
					bookmark.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}

				return true;
			}
			case TRANSACTION_getChildBookmarks: {
				data.enforceInterface(DESCRIPTOR);
				ArrayList bookmarks = getChildBookmarks(data.readLong());
				reply.writeNoException();
				// writeTypedList writes a length of -1 for a null list, which the Proxy turns back
				// into null.
				reply.writeTypedList(bookmarks);

				return true;
			}
			case TRANSACTION_addBookmark: {
				data.enforceInterface(DESCRIPTOR);
				BookmarkTreeNode b = null;
				// Mirrors the Proxy: a flag of 0 means the caller sent null.
				if (0 != data.readInt()) {
					b = BookmarkTreeNode.CREATOR.createFromParcel(data);
				}
				long i = addBookmark(b);
				reply.writeNoException();
				reply.writeLong(i);

				return true;
			}
			case TRANSACTION_copyBookmark: {
				data.enforceInterface(DESCRIPTOR);
				// Folder is read before id, matching the write order in the Proxy's copyBookmark.
				long folder = data.readLong();
				long id = data.readLong();
				long ret = copyBookmark(folder, id);
				reply.writeNoException();
				reply.writeLong(ret);

				return true;
			}
			case TRANSACTION_deleteBookmark: {
				data.enforceInterface(DESCRIPTOR);
				deleteBookmark(data.readLong());
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_updateBookmark: {
				data.enforceInterface(DESCRIPTOR);
				BookmarkTreeNode b = null;
				if (0 != data.readInt()) {
					b = BookmarkTreeNode.CREATOR.createFromParcel(data);
				}
				updateBookmark(b);
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_queryBookmarks: {
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates arguments left to right, so the title is read before the keyword
				// array, matching the write order.
				ArrayList bookmarks = queryBookmarks(data.readString(),
						data.createStringArray());
				reply.writeNoException();
				reply.writeTypedList(bookmarks);

				return true;
			}
			case TRANSACTION_putSetting: {
				data.enforceInterface(DESCRIPTOR);
				String key = data.readString();
				String value = data.readString();
				putSetting(key, value);
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_deleteHistory: {
				data.enforceInterface(DESCRIPTOR);
				String url = data.readString();
				// The URL is read into a local first, making the read order explicit before the
				// array.
				deleteHistory(url, data.createStringArray());
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_queryHistory: {
				data.enforceInterface(DESCRIPTOR);
				// Left-to-right argument evaluation keeps the read order equal to the Proxy's
				// write order.
				ArrayList history = queryHistory(data.readString(),
						data.createStringArray());
				reply.writeNoException();
				reply.writeTypedList(history);

				return true;
			}
			case TRANSACTION_addDownload: {
				data.enforceInterface(DESCRIPTOR);
				DownloadInfo info = null;
				if (0 != data.readInt()) {
					info = DownloadInfo.CREATOR.createFromParcel(data);
				}
				addDownload(info);
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_registerBookmarkObserver: {
				data.enforceInterface(DESCRIPTOR);
				// The binder read here is the one the Proxy wrote, or null if the observer was
				// null.
				IContentObserver observer = IContentObserver.Stub.ˊ(data
						.readStrongBinder());
				registerBookmarkObserver(observer);
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_registerHistoryObserver: {

				data.enforceInterface(DESCRIPTOR);
				registerHistoryObserver(IContentObserver.Stub.ˊ(data.readStrongBinder()));
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_unregisterBookmarkObserver: {
				data.enforceInterface(DESCRIPTOR);
				unregisterBookmarkObserver(IContentObserver.Stub
						.ˊ(data.readStrongBinder()));
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_unregisterHistoryObserver: {
				data.enforceInterface(DESCRIPTOR);
				unregisterHistoryObserver(IContentObserver.Stub.ˊ(data
						.readStrongBinder()));
				reply.writeNoException();

				return true;
			}
			}

			// Codes not matched above go to Binder's default handling, which returns false for
			// codes it does not know.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * When reached through a Proxy, every method can throw RemoteException if the transaction
	 * fails.
	 */
	void registerBookmarkObserver(IContentObserver observer) throws RemoteException;

	void unregisterBookmarkObserver(IContentObserver observer) throws RemoteException;

	void registerHistoryObserver(IContentObserver observer) throws RemoteException;

	void unregisterHistoryObserver(IContentObserver observer) throws RemoteException;

	BookmarkTreeNode getBookmark(long id) throws RemoteException;

	ArrayList getChildBookmarks(long id) throws RemoteException;

	long addBookmark(BookmarkTreeNode bookmark) throws RemoteException;

	long copyBookmark(long dest_folderId, long bookId) throws RemoteException;

	void deleteBookmark(long bookId) throws RemoteException;

	void updateBookmark(BookmarkTreeNode bookmark) throws RemoteException;

	ArrayList queryBookmarks(String title, String[] keywords)
			throws RemoteException;

	void putSetting(String key, String value) throws RemoteException;

	void deleteHistory(String url, String[] keywords) throws RemoteException;

	ArrayList queryHistory(String title, String[] keywords) throws RemoteException;

	void addDownload(DownloadInfo infoToAdd) throws RemoteException;

}
