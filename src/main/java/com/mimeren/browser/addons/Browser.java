/*
 * Holds one browser's state, which the extension stubs read through their owner reference. Add-ons
 * reach it through the public objects: addonBarAction stores the favicon, ready flag and
 * addonService, while windowExtension and webViewsExtension add or remove listeners in the sets
 * the stubs iterate over. Favicon and ready changes schedule message 1 on the main-looper
 * BrowserHandler.
 */
package com.mimeren.browser.addons;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.HashSet;

public class Browser {

	int state;

	private final int browserId;

	private int counter = 0;

	UIUtil uiUtil;
	
	
	public final int getBrowserId() {
		return browserId;
	}
	
	boolean ready = false;
	Bitmap favicon;
	TabManager tabManager;
	BrowserUtil browserUtil;
	OnClickListener addonService;
	
	private final String logTag;
	
	
	public AddonBarAction addonBarAction = new AddonBarAction() {
		
		@Override
		public void ˊ(Bitmap bmp) {
			Browser.this.favicon = bmp;
			// Removing any pending 1 before sending keeps at most one queued, so a burst of
			// favicon updates causes a single run that sees the latest bitmap.
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessage(1);
		}
		
		@Override
		public void ˊ() {
			
			// The flag is set before the message is posted, so the handler run already finds it
			// true.
			ready = true;

			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessage(1);
			
		}

		@Override
		public void ˊ(OnClickListener addonService) {
			
			Browser.this.addonService = addonService;
		}
	};
	
	
	public Window windowExtension =  new Window() {
		
		@Override
		public void ˊ(Window.Listener addon) {
			
			// A HashSet holds the listeners, so adding the same one twice registers it once, and
			// one removal drops it.
			windowListeners.add(addon);
		}
		
		@Override
		public void ˋ(Window.Listener addon) {
			
			windowListeners.remove(addon);
			
		}
	};
	
	HashSet<Window.Listener> windowListeners = new HashSet<Window.Listener>();
	
	
	private Downloads downloadsExtension = new Downloads() {
	};
	
	HashSet<Downloads.DownloadClient> downloadClients = new HashSet<Downloads.DownloadClient>();
	private boolean destroyed;
	
	
	private Object addonLock = new Object() {
		
	};
	
	
	HashSet<Object> titleBarListeners = new HashSet<Object>();
	private BrowserHandler uiHandler;
	HashSet<Object> webViewListeners = new HashSet<Object>();
	HashSet<WebViews.PageListener> pageListeners = new HashSet<WebViews.PageListener>();
	public WebViews webViewsExtension = new WebViews() {
		
		@Override
		public void ˋ(WebViews.PageListener addon) {
			pageListeners.add(addon);
			
		}

		@Override
		public IWebView ˊ(int id) {
			// Any exception from the lookup, including one from a null tabManager, yields null, so
			// callers get null rather than an exception.
			try {
				return tabManager.ˏ(id);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		public void ˊ(WebViews.PageListener addon) {
			pageListeners.remove(addon);
			
		}
	};
	
	private Object webViewLock = new Object() {
		
	};
	private Object titleBarLock = new Object() {
		
	};
	
	
	private Object iconLock = new Object() {
	
	};
	
	
	Browser(int browserId) {
		this.logTag = "Browser " + browserId;
		this.browserId = browserId;
		// Binding to the main looper makes message handling run on the UI thread whatever thread
		// an add-on calls from.
		uiHandler = new BrowserHandler(this, Looper.getMainLooper());
	}
    
}
