package com.telteno.ms.browserhistory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.HashSet;

/**
 * Watches one browser's history provider. Each change is read on the handler's own thread; every
 * new history item is handed to the requester for a reputation check, and process() later tells
 * whether an answered URL was one of this watcher's.
 */
final class BrowsingHistoryHandler extends ContentObserver {
	interface IRequester {
		boolean checkUrl(String url);
	}

	interface HistoryChangeProcessor {
		void onItem(BrowserItem.HistoryItem item);

		void onDone();
	}

	final ContentResolver contentResolver;
	final Flow flow;
	private final IRequester requester;
	private final BrowserItem item;
	private final BrowserHistory history;
	private final HashSet<String> pendingUrls = new HashSet<String>();
	private volatile boolean paused;
	private int pages;

	BrowsingHistoryHandler(Context context, IRequester requester, BrowserItem item, BrowserHistory history) {
		super(null);
		this.contentResolver = context.getContentResolver();
		this.requester = requester;
		this.item = item;
		this.history = history;
		HandlerThread thread = new HandlerThread("history " + item.browser.packageName);
		thread.start();
		this.flow = new Flow(thread);
		contentResolver.registerContentObserver(item.browser.uri, true, this);
		flow.sendEvent(1);
	}

	@Override
	public final void onChange(boolean selfChange) {
		flow.sendEvent(2);
	}

	/**
	 * Returns true when the answered URL was asked by this watcher and, for a warning, the watcher
	 * is not paused. Each answered URL counts as one checked page.
	 */
	final boolean process(String url, boolean warn) {
		synchronized (pendingUrls) {
			if (!pendingUrls.remove(url)) {
				return false;
			}
			++pages;
		}
		return !(warn && paused);
	}

	private void readHistory() {
		Cursor cursor = item.browser.query(contentResolver);
		if (cursor == null) {
			return;
		}
		HistoryChangeProcessor processor = new HistoryChangeProcessor() {
			@Override
			public void onItem(BrowserItem.HistoryItem historyItem) {
				if (historyItem.url == null) {
					return;
				}
				synchronized (pendingUrls) {
					pendingUrls.add(historyItem.url);
				}
				history.broadcastState(2, pages);
				if (!requester.checkUrl(historyItem.url)) {
					synchronized (pendingUrls) {
						pendingUrls.remove(historyItem.url);
					}
				}
			}

			@Override
			public void onDone() {
				history.broadcastState(1, pages);
			}
		};
		try {
			while (cursor.moveToNext()) {
				item.browser.processItem(item.browser.parseItem(cursor), processor);
			}
		} finally {
			cursor.close();
		}
		item.browser.finish(processor);
	}

	/**
	 * Events: 1 started, 2 history changed, 3 stop, 5 pause, 6 resume.
	 */
	final class Flow extends Handler {
		private final HandlerThread thread;

		Flow(HandlerThread thread) {
			super(thread.getLooper());
			this.thread = thread;
		}

		final void sendEvent(int event) {
			sendEmptyMessage(event);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				history.broadcastState(1, pages);
				break;
			case 2:
				if (!paused) {
					readHistory();
				}
				break;
			case 3:
				removeCallbacksAndMessages(null);
				history.broadcastState(3, pages);
				thread.quit();
				break;
			case 5:
				paused = true;
				history.broadcastState(0, pages);
				break;
			case 6:
				paused = false;
				if (item.browser.supportsClear()) {
					item.browser.clearItems();
				}
				BrowserHistory.decrementPending();
				history.broadcastState(1, pages);
				break;
			default:
				break;
			}
		}
	}
}
