package com.telteno.ms.ui;

import android.view.View;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.telteno_pc.R;

/**
 * Basic implementation for custom Safe Banking overlay notification. The
 * visuals are predefined in XML resource - only it needs to be created and
 * displayed.
 * 
 */
public class FsmsToastBanking extends FsmsToast {

	@Override
	protected final View createView(MobileSecurityApplication application) {
		// The layout root must be a ViewGroup, because the handler casts the created view to one.
		return View.inflate(application, R.layout.view_toast_safe_banking_app,
				null);
	}

}
