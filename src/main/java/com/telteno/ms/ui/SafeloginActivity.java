/*
 * Runs a web sign-in or account-creation flow in an embedded web view, or shows the free-version
 * home page when asked to. The login URL carries a random redirect host. When the page navigates
 * to that host with uuid and shared_secret, the web view is torn down and, after a delay, both
 * values are saved to ApplicationSettings. Saving the activation code triggers onSettingChanged,
 * which leads to opening WelcomeScreenActivity, returning result 1 and finishing. A main-thread
 * Handler sequences the delayed steps. loadingState decides which of the page, progress bar, error
 * label and retry button are visible.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telteno.common.LocaleHelper;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettingsNotifier;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.tutorial.TutorialActivity;
import com.telteno.ms.web.CookieManager;
import com.telteno.ms.web.FsmsWeb;
import com.telteno.ms.web.WebSettings;
import com.telteno.ms.web.WebView;
import com.telteno.ms.web.WebViewClient;

import java.util.UUID;

import org.xwalk.core.internal.XWalkSettings;

public class SafeloginActivity extends FragmentActivity implements View.OnClickListener,
        ApplicationSettingsNotifier.OnSettingsChangedListener, Handler.Callback {

    private static final String STATE_LOADING_STATE = "loading_state";
    private static final String EXTRA_SHOW_SAFE_HOME = "safe.show.home";
    private static final String EXTRA_CREATE_NEW_ACCOUNT = "safe.create.account";
    private static final String EXTRA_START_MAIN_ON_BACK = "safe.start.main.on.back";
    /**
     * Message ids handled in handleMessage, each paired with its delay in milliseconds where one
     * is used.
     */
    private static final int MSG_LOAD_WEB_DELAY = 100;
    private static final long LOAD_WEB_DELAY = 1000;
    private static final int MSG_CATCH_SHARED_SECRET_DELAY = 101;
    private static final long CATCH_SHARED_SECRET_DELAY = 1000;
    private static final int MSG_FINISH_ACTIVITY = 102;

    /**
     * Values for loadingState; NOT_STARTED is only an input to setLoadingState, which stores
     * STARTED in its place.
     */
    private static final int STATE_NOT_STARTED = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_ENDED = 2;
    private static final int STATE_OVER = 3;
    private static final int STATE_ERROR = 600;

    private WebView webView;
    private int loadingState;
    private boolean createAccount;
    private boolean showHome;
    private Handler handler;
    private FrameLayout container;
    /**
     * Random host of the redirect address. It is regenerated whenever the login URL is built and
     * matched against navigations to catch the sign-in result.
     */
    private String redirectUuid;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before this activity creates any web view.
        FsmsWeb.init(this);
        UiHelper.lockOrientationOnSmallScreen(this);
        final String currentURL = getString(R.string.config_safe_services_center_uuid);
        setContentView(R.layout.activity_safe_login);
        // Bound to the thread running onCreate, so every delayed message is handled on the main
        // thread.
        handler = new Handler(this);

        findViewById(R.id.safe_login_button_retry).setOnClickListener(this);
        container = (FrameLayout) findViewById(R.id.webview_container);

        Intent intent = getIntent();
        createAccount = intent.getBooleanExtra(EXTRA_CREATE_NEW_ACCOUNT, false);
        showHome = intent.getBooleanExtra(EXTRA_SHOW_SAFE_HOME, false);

        // When an activation code already exists and the home page was not requested, nothing is
        // loaded. After one second the finish message opens WelcomeScreenActivity and returns
        // result 1.
        if (!showHome && ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE) != null) {
            handler.sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY, 1000);
            return;
        }
        // A recreated screen starts a new login page, whose redirect address is new too.
        setLoadingState(STATE_NOT_STARTED);
        loadWebView();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // webView is null after a successful sign-in tears it down, or when onCreate returned
        // early, hence the null checks here and in onPause.
        if (null != webView) {
            webView.resume();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        if (null != webView) {
            webView.pause();
        }
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Pending reload and finish messages are dropped so they cannot run against a destroyed
        // activity.
        handler.removeMessages(MSG_LOAD_WEB_DELAY);
        handler.removeMessages(MSG_FINISH_ACTIVITY);
        // Undoes the registration made in handleMessage when the shared secret is stored.
        ApplicationSettingsNotifier.getInstance().removeListener(this);
        if (webView != null) {
            // The view is detached from its container before being destroyed.
            container.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (null != webView) {
            webView.saveState(outState);
        }
        // The mode flags are saved under the same keys as the intent extras.
        outState.putInt(STATE_LOADING_STATE, loadingState);
        outState.putBoolean(EXTRA_SHOW_SAFE_HOME, showHome);
        outState.putBoolean(EXTRA_CREATE_NEW_ACCOUNT, createAccount);
        super.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the first URL was already built from the intent; the
        // restored flags apply to later reloads and to redirect handling.
        showHome = savedInstanceState.getBoolean(EXTRA_SHOW_SAFE_HOME);
        createAccount = savedInstanceState.getBoolean(EXTRA_CREATE_NEW_ACCOUNT);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // Opens the main activity first only when the launching screen asked for it;
        // SafeWelcomeActivity passes false.
        if (intent.getBooleanExtra(EXTRA_START_MAIN_ON_BACK, false)) {
            TutorialActivity.openMainActivity(this);
        }
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        // Only the retry button is registered with this listener. It shows the progress view at
        // once and reloads after one second.
        setLoadingState(STATE_STARTED);
        handler.sendEmptyMessageDelayed(MSG_LOAD_WEB_DELAY, LOAD_WEB_DELAY);
    }

    private void setLoadingState(final int state) {
        loadingState = state;
        switch (loadingState) {
        case STATE_NOT_STARTED:
            // Stored as STARTED and falls through, so loadingState never holds NOT_STARTED after
            // this call.
            loadingState = STATE_STARTED;
            // fall through
        case STATE_STARTED:
        // STARTED and OVER both show progress with the page hidden; OVER follows a caught secret
        // while the delayed save is pending.
        case STATE_OVER:
            container.setVisibility(View.GONE);
            findViewById(R.id.safe_login_loading_view).setVisibility(View.VISIBLE);
            findViewById(R.id.safe_login_progressbar).setVisibility(View.VISIBLE);
            findViewById(R.id.safe_login_error_label).setVisibility(View.GONE);
            findViewById(R.id.safe_login_button_retry).setVisibility(View.GONE);
            break;

        // Shows the page and hides the loading view, leaving the progress, error and retry
        // visibilities as they were.
        case STATE_ENDED:
            container.setVisibility(View.VISIBLE);
            findViewById(R.id.safe_login_loading_view).setVisibility(View.GONE);
            break;

        // The error label and retry button replace the progress bar while the page stays hidden.
        case STATE_ERROR:
            container.setVisibility(View.GONE);
            findViewById(R.id.safe_login_loading_view).setVisibility(View.VISIBLE);
            findViewById(R.id.safe_login_progressbar).setVisibility(View.GONE);
            findViewById(R.id.safe_login_error_label).setVisibility(View.VISIBLE);
            findViewById(R.id.safe_login_button_retry).setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }

    private void loadWebView() {
        // A view is built only on the first load or after a successful sign-in cleared it; a retry
        // reuses the existing one.
        if (null == webView) {
            webView = new WebView(this, null);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            webView.getXWalkSettings().setLoadsImagesAutomatically(true);
            WebSettings settings = webView.settings;
            // JavaScript is turned on, but scripts may not open windows on their own; each
            // settings lookup is null-checked separately.
            XWalkSettings javaScriptSettings = settings.webView.getXWalkSettings();
            if (javaScriptSettings != null) {
                javaScriptSettings.setJavaScriptEnabled(true);
            }
            XWalkSettings popupSettings = settings.webView.getXWalkSettings();
            if (popupSettings != null) {
                popupSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            }
            // Cookies are accepted through the shared cookie manager.
            CookieManager.getInstance().setAcceptCookies(true);
            final SafeloginActivity activity = this;
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public final void shouldOverrideUrlLoading(final WebView view, final String url) {
                    // Navigations are not inspected in home mode or once an error is shown.
                    if (activity.loadingState == STATE_ERROR || activity.showHome) {
                        return;
                    }
                    Uri uri = Uri.parse(url);
                    String authority = uri.getAuthority();
                    // Only a navigation whose host equals redirectUuid is inspected, and other
                    // URLs are left alone here. If the query carries uuid and shared_secret, it
                    // counts as a successful sign-in.
                    if (authority != null && authority.equals(activity.redirectUuid)) {
                        String errorCode = uri.getQueryParameter("error_code");
                        // An error_code from the service leads straight to the error state below.
                        if (errorCode != null) {
                            String errorMessage = uri.getQueryParameter("error_description");
                        } else {
                            String safeSecret = uri.getQueryParameter("shared_secret");
                            String uuid = uri.getQueryParameter("uuid");
                            // Both values are required; a redirect missing either one also ends in
                            // the error state.
                            if (safeSecret != null && uuid != null) {
                                TrackingHelper.getInstance().track(31);
                                // The web view is destroyed and nulled so the page can do nothing
                                // further, and the lifecycle methods skip it from here on.
                                setLoadingState(STATE_OVER);
                                if (activity.webView != null) {
                                    activity.container.removeView(activity.webView);
                                    activity.webView.destroy();
                                    activity.webView = null;
                                }
                                // The uuid and the formatted secret travel as a Pair to
                                // handleMessage, which stores them after one second.
                                activity.handler.sendMessageDelayed(activity.handler.obtainMessage(MSG_CATCH_SHARED_SECRET_DELAY,
                                    new Pair<String, String>(uuid, UiHelper.formatSubscriptionNumber(safeSecret))),
                                    CATCH_SHARED_SECRET_DELAY);
                                return;
                            }
                        }

                        setLoadingState(STATE_ERROR);
                    }
                }

                @Override
                public final void onPageFinished(final WebView view, final String url) {
                    // Skip if is already in error state
                    if (activity.loadingState == STATE_ERROR) {
                        return;
                    }
                    // A finished load reveals the page unless an error was set earlier; the error
                    // state lasts until retry.
                    setLoadingState(STATE_ENDED);
                }

                @Override
                public final void onReceivedError(final int errorCode, final String description) {
                    // Any load error shows the error view with its retry button.
                    setLoadingState(STATE_ERROR);
                }

                @Override
                public final void onReceivedSslError(final WebView view, final WebView.SslErrorHandler handler, final SslError error) {
                    if (activity.getResources().getBoolean(R.bool.bypass_self_signed_ssl_error)
                            && error.getPrimaryError() == SslError.SSL_UNTRUSTED
                            && !error.hasError(SslError.SSL_IDMISMATCH)
                            && !error.hasError(SslError.SSL_EXPIRED)
                            && !error.hasError(SslError.SSL_NOTYETVALID)) {
                        handler.callback.onReceiveValue(true);
                    } else {
                        setLoadingState(STATE_ERROR);
                    }
                }
            });

            // Session cookies are cleared only for the login flow, so each sign-in starts without
            // a previous session; home mode keeps them.
            if (!showHome) {
                CookieManager.getInstance().cookieManager.removeSessionCookies();
            }
            container.addView(webView);
        }
        // Runs on every call, so each retry rebuilds the URL and gets a fresh redirect host.
        webView.loadUrl(buildLoginUrl());
    }

    private String buildLoginUrl() {
        // Home mode loads the configured free-version URL as is and sets no redirect host.
        if (showHome) {
            return Uri.parse(getString(R.string.config_safe_free_version_url)).toString();
        } else {
            // A new random value on every login load; only redirects to this host are treated as
            // results.
            redirectUuid = UUID.randomUUID().toString();
            Uri uri = Uri.parse(getString(R.string.config_safe_services_center_uuid));
            Uri.Builder builder = uri.buildUpon();
            String scheme = uri.getScheme();
            // Keeps the configured scheme and falls back to https when it has none.
            builder.scheme(scheme ==  null ? "https" : scheme);
            String operator = getString(R.string.config_security_center_operator_uuid);
            // The operator parameter is added only when the configured value is non-empty.
            if (!operator.isEmpty()) {
                builder.appendQueryParameter("operator", operator);
            }
            builder.appendQueryParameter("client_os", "mob-android");
            builder.appendQueryParameter("redirect_url", "https://" + redirectUuid);
            builder.appendQueryParameter("locale", LocaleHelper.getLocaleTag(this));
            builder.appendQueryParameter("device_name", Build.MODEL);
            if (createAccount) {
                builder.appendQueryParameter("initial_view", "create_account");
            }
            // The referrer is sent only when tracking is allowed and a referrer is known.
            if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED)) {
                RuntimeEngine instance = RuntimeEngine.getInstance();
                String referrer = RuntimeEngine.getTrackingHelper().getReferrer();
                if (referrer != null) {
                    builder.appendQueryParameter("referrer", referrer);
                }
            }
            return builder.build().toString();
        }
    }

    @Override
    public final void onSettingChanged(ApplicationSettings.Key settingType) {
        // The listener is registered only while the shared secret is being stored, so this reacts
        // to that write. The exit is posted as a message so it runs through handleMessage.
        if (ApplicationSettings.Key.SAFE_ACTIVATION_CODE == settingType) {
            // As soon as the shared secret is saved finish current activity and go to main one
            handler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
        case MSG_LOAD_WEB_DELAY:
            loadWebView();
            break;

        case MSG_CATCH_SHARED_SECRET_DELAY:
            // obj is the Pair posted when the redirect was caught: uuid first, formatted secret
            // second.
            Pair<String, String> userInfo = (Pair<String, String>) msg.obj;
            // The uuid is stored first, then the listener is registered, then the activation code
            // is written. This order means the finishing change is not missed and the uuid is
            // already saved when it fires.
            ApplicationSettings.getInstance().putString(ApplicationSettings.Key.SAFE_USER_UUID, userInfo.first);
            ApplicationSettingsNotifier.getInstance().addListener(this);
            ApplicationSettings.getInstance().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, userInfo.second);
            break;

        case MSG_FINISH_ACTIVITY:
            // Unregisters before leaving; result 1 tells SafeWelcomeActivity to finish as well.
            ApplicationSettingsNotifier.getInstance().removeListener(this);
            startActivity(new Intent(getApplicationContext(), WelcomeScreenActivity.class));
            setResult(1);
            finish();
            break;

        default:
            // Unknown messages are left to the Handler's own processing.
            return false;
        }
        return true;
    }
}
