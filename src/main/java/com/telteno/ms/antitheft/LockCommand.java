/*
 * Handles a remote lock request, including a lock triggered by a SIM change. start defers to
 * checkLocked. execute acknowledges a SIM-change lock at once, sends a reply when the request
 * carries a body, and otherwise reports failure. canFinish lets a successful command finish only
 * while DeviceLocker reports the device locked.
 */
package com.telteno.ms.antitheft;

import com.telteno.antitheft.DeviceLocker;

import java.util.Calendar;

class LockCommand extends ATCommand {

	@SuppressWarnings("unused")
	private final String tag = "LockCommand";

	public LockCommand(ATCommandRequest request) {
		super(request);
	}

	@Override
	void start() {
		checkLocked();
	}

	@Override
	protected final void execute() {
		// command type 8 is the lock triggered by a SIM change
		boolean realCommand = (request.commandType != 8);
		if (!realCommand) {
			super.postResult(true);
			return;
		}

		// A non-empty body means a reply is owed, so the result comes from sendResponse rather
		// than postResult.
		boolean message = (request.body != null) && (request.body.length() > 0);
		if (message) {
			request.sendResponse(null, Calendar.getInstance().getTimeInMillis(), this);
			return;
		}
		super.postResult(false);
	}

	@Override
	protected final boolean canFinish(boolean success) {
		boolean canFinish = success && DeviceLocker.getInstance().isLocked();
		return canFinish;
	}

}
