/*
 * Contract for an object that receives an activity's lifecycle callbacks, key presses, menu and
 * context-menu events, intents and activity results. It also answers queries about browser state
 * such as tabs, fullscreen, navigation, private mode and loading. The boolean handlers return
 * whether the event was consumed.
 */
package com.telteno.browser;

import android.content.Intent;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public interface ActivityController {
	void onResume();
	void onPause();
	boolean onSearchKey(int keyCode);
	boolean onKeyDown(int keyCode, KeyEvent event);
	boolean onKeyUp(int keyCode, KeyEvent event);
	boolean isTabOpen();
	boolean hasMenu();
	boolean isFullscreen();
	boolean canGoBack();
	boolean canGoForward();
	boolean isPrivateMode();
	boolean isLoading();
	void onDestroy();
	void onLowMemory();
	void onStart();
	void onSaveState();
	void onStop();
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onNewIntent(Intent intent);
	void onActionModeStarted(ActionMode mode);
	boolean onCreateOptionsMenu(Menu menu);
	boolean onOptionsItemSelected(MenuItem item);
	boolean onPrepareOptionsMenu(Menu menu);
	void onCreateContextMenu(ContextMenu menu, View view);
	boolean onContextItemSelected(MenuItem item);
	void onFinish();
	void handleIntent(Intent intent);
	void onRestart();
}
