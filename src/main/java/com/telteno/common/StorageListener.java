/*
 * Wakes threads waiting on this listener once the volume at mountPoint reports targetState, by
 * setting mounted and calling notifyAll under its monitor.
 */
package com.telteno.common;

import android.os.storage.StorageEventListener;

import java.io.File;

public class StorageListener extends StorageEventListener {

	/**
	 * Only ever set to true here, never reset.
	 */
	boolean mounted = false;
	private final File mountPoint;
	private final String targetState;

	public StorageListener(File mountPoint, String targetState) {
		this.mountPoint = mountPoint;
		this.targetState = targetState;
	}

	@Override
	public void onStorageStateChanged(String path, String oldState, String newState) {
		if (mountPoint.toString().equals(path) && targetState.equals(newState)) {
			synchronized (this) {
				mounted = true;
				notifyAll();
			}
		}
	}

}
