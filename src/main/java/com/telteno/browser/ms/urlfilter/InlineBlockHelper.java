/*
 * Builds the HTML pages that replace blocked or redirected loads, and keeps the per-tab state
 * behind a block page's enter-anyway link. A single process-wide instance holds two maps keyed by
 * tab. One holds a block id with its original URL, stored when a browsing-protection page is
 * shown; the other holds a URL allowed through once after that id is echoed back.
 * WebResourcePostcheckLoader receives a result, picks a BlockType from the status or category,
 * assembles the page from asset templates and releases a latch for the waiting thread. Map access
 * goes through synchronized methods on the instance.
 */
package com.telteno.browser.ms.urlfilter;

import android.content.Context;
import android.util.Pair;
import android.webkit.WebResourceResponse;

import com.telteno.browser.Tab;
import com.telteno.common.FileUtility;
import com.telteno.ms.tracking.BrowserTrackingHelper;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

final class InlineBlockHelper {
    private final String launchUrlPrefix = "http://urltolaunchfsmsbuyintent/";
    private final Context context;
    private final Random random;
    /**
     * Maps a tab to (block id, original URL). Entries are added only for browsing-protection pages
     * and removed on the tab's next verdict or on an enter-anyway match.
     */
    private final HashMap<WebContentHolder, Pair<Long, String>> blockIds;
    /**
     * Maps a tab to a URL that shouldInterceptRequest lets through without a check. The entry is
     * removed on that tab's next request, whatever its URL.
     */
    private final HashMap<WebContentHolder, String> pendingUrls;
    private static InlineBlockHelper instance;

    private InlineBlockHelper(Context paramContext) {
        this.context = paramContext;
        random = new Random(System.currentTimeMillis());
        blockIds = new HashMap<WebContentHolder, Pair<Long, String>>();
        pendingUrls = new HashMap<WebContentHolder, String>();
    }

    static synchronized InlineBlockHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity. The first
            // caller creates the instance.
            instance = new InlineBlockHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the fragment as a number when the host is urltoenteranyway and the fragment equals
     * the tab's stored id, and 0 otherwise, including for a bad URI or a non-numeric fragment.
     * Example: with stored id 42, fragment 42 gives 42, while 43 or no fragment gives 0.
     */
    final long matchBlockId(Tab tab, String url) {
        Pair pair = getBlockId(tab);
        if (pair == null) {
            return 0L;
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (host == null || !"urltoenteranyway".equals(host)) {
                return 0L;
            }
            String fragment = uri.getFragment();
            if (fragment == null) {
                return 0L;
            }
            long hash = Long.parseLong(fragment);
            if (hash != (long) pair.first) {
                return 0L;
            }
            return hash;
        } catch (URISyntaxException localURISyntaxException) {
        } catch (NumberFormatException localNumberFormatException) {
        }
        return 0L;
    }

    /**
     * Returns a page whose meta refresh with delay 0 sends the WebView to redirectUrl, after
     * percent-encoding quotes and angle brackets in it. Returns null if UTF-8 encoding is
     * unsupported.
     */
    static WebResourceResponse createRedirectResponse(String redirectUrl) {
        String redirect = String.format("<html> <head><meta http-equiv=\"refresh\" content=\"0; url=%s\" /></head></html>", encodeUrlForPage(redirectUrl));
        WebResourceResponse response = null;
        try {
            response = new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(redirect.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
            return null;
        }
        return response;
    }

    static boolean isLaunchUrl(String url) {
        return "http://urltolaunchfsmsbuyintent/".equals(url);
    }

    /**
     * Percent-encodes control characters, DEL, space, both quote kinds, angle brackets, backslash,
     * backtick and U+2028/U+2029, and copies every other character, non-ASCII included. Example: a
     * b"c becomes a%20b%22c. A null input gives null.
     */
    private static String encodeUrlForPage(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '\u2028') {
                sb.append("%E2%80%A8");
            } else if (c == '\u2029') {
                sb.append("%E2%80%A9");
            } else if (c < 0x20 || c == 0x7f || c == ' ' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '\\' || c == '`') {
                sb.append(String.format(Locale.US, "%%%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    final synchronized void clear() {
        blockIds.clear();
        pendingUrls.clear();
    }

    /**
     * Clears both entries for a tab, so a new verdict discards any earlier block id and
     * pass-through URL.
     */
    private synchronized void removeTab(WebContentHolder tab) {
        blockIds.remove(tab);
        pendingUrls.remove(tab);
    }

    private synchronized void putBlockId(WebContentHolder tab, Pair<Long, String> pair) {
        blockIds.put(tab, pair);
    }

    private synchronized Pair getBlockId(Tab tab) {
        return blockIds.get(tab);
    }

    final synchronized Pair removeBlockId(Tab tab) {
        return blockIds.remove(tab);
    }

    final synchronized void putUrl(Tab tab, String url) {
        pendingUrls.put(tab, url);
    }

    final synchronized String removeUrl(Tab tab) {
        return pendingUrls.remove(tab);
    }

    /**
     * Loads five assets, each read whole: the \A delimiter matches only at input start, so next()
     * returns everything, and an empty asset gives "". It then fills the template placeholders.
     * Returns null for a null type or if any asset cannot be read, in which case no block page is
     * served.
     */
    private WebResourceResponse buildBlockPage(BlockType blockType, String blockedSiteUrl, long viewId) {
        if (blockType == null) {
            return null;
        }
        String localization = getLocalization(context);
        String stringsPath = String.format("%s/%s/%s", "localization", localization, "strings.js");
        Scanner scanner = null;
        InputStream stream = null;
        String stringResources;
        String style;
        String footer;
        String icon;
        String pageSource;
        try {
            stream = context.getAssets().open(stringsPath);
            scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
            stringResources = scanner.hasNext() ? scanner.next() : "";
            // Each stream is closed before the variable is reused. The finally block closes the
            // last one opened.
            FileUtility.closeQuietly((Closeable) stream);
            stream = context.getAssets().open("inline/inline_style.css");
            scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
            style = scanner.hasNext() ? scanner.next() : "";
            FileUtility.closeQuietly((Closeable) stream);
            stream = context.getAssets().open("inline/inline_footer.base64");
            scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
            footer = scanner.hasNext() ? scanner.next() : "";
            FileUtility.closeQuietly((Closeable) stream);
            stream = context.getAssets().open(blockType.hasWarningIcon() ? "inline/inline_warning_icon.base64" : "inline/inline_attention_icon.base64");
            scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
            icon = scanner.hasNext() ? scanner.next() : "";
            FileUtility.closeQuietly((Closeable) stream);
            stream = context.getAssets().open(blockType.pagePath.toString());
            scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
            pageSource = scanner.hasNext() ? scanner.next() : "";
        } catch (IOException localIOException) {
            return null;
        } finally {
            FileUtility.closeQuietly((Closeable) stream);
        }
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE and gives "l"; any other value
        // gives "p". The blocked URL passes through encodeUrlForPage before insertion.
        pageSource = pageSource.replace("/*style*/", style).replace("/*StringResources*/", stringResources).replace("/*icon*/", icon).replace("/*viewId*/", Long.toString(viewId)).replace("blockedSiteUrl", encodeUrlForPage(blockedSiteUrl)).replace("/*footer*/", footer).replace("initialBodyOrientaion", context.getResources().getConfiguration().orientation == 2 ? "l" : "p");
        try {
            return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(pageSource.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
            return null;
        }
    }

    /**
     * Picks the asset folder under localization: the full locale such as de_DE if present, else
     * the language such as de, else "default". "default" is also used if listing fails.
     */
    private static String getLocalization(Context context) {
        String[] list;
        String localization = "default";
        try {
            Locale locale = Locale.getDefault();
            list = context.getAssets().list("localization");
            List localizations = Arrays.asList(list);
            if (localizations.contains(locale.toString())) {
                localization = locale.toString();
            } else if (localizations.contains(locale.getLanguage())) {
                localization = locale.getLanguage();
            }
        } catch (IOException ioe) {
        }
        return localization;
    }

    /**
     * One-shot receiver for a single request's verdict. shouldInterceptRequest waits on the latch
     * and then reads response and redirectUrl, which are set before countDown.
     */
    class WebResourcePostcheckLoader implements IWebviewPostReputationCheckHandler {
        final CountDownLatch latch = new CountDownLatch(1);
        WebResourceResponse response = null;
        String redirectUrl;
        private String blockReason;
        private InlineBlockHelper helper = InlineBlockHelper.this;

        private WebResourcePostcheckLoader() {
        }

        @Override
        public final void onReputationChecked(ReputationRequester.RequestWrapper wrapper) {
            // Fields are reset first, so null response and redirect values mean the load proceeds.
            response = null;
            redirectUrl = null;
            blockReason = null;
            WebContentHolder webContentHolder = wrapper.getTab();
            String originalUrl = wrapper.getUrl();
            try {
                helper.removeTab(webContentHolder);
                BlockType blockType = null;
                int status = wrapper.getStatus();
                // Account states (status -6, -7, -8) take priority over the site category. Other
                // nonzero statuses fall through to the category check.
                if (status != 0) {
                    if (status == -6) {
                        blockType = BlockType.IMSI_NOT_ALLOWED;
                    } else if (status == -7) {
                        blockType = BlockType.NOT_ACTIVATED;
                    } else if (status == -8) {
                        blockType = BlockType.SUBSCRIPTION_EXPIRED;
                    }
                }
                if (blockType == null) {
                    int category = wrapper.getCategory();
                    if (category == 3) {
                        blockType = BlockType.BROWSINGPROTECTION;
                        blockReason = "malicious";
                    } else if (category == 2) {
                        blockType = BlockType.PARENTAL_CONTROL;
                        blockReason = "blocked_by_PC";
                    } else if (category == 6) {
                        // Category 6 does not block. It redirects only when SafeSearch gives a
                        // non-null URL that differs from the original.
                        String safeSearchUrl = SafeSearch.toSafeSearchUrl(wrapper.getUrl());
                        if (safeSearchUrl != null && !safeSearchUrl.equals(wrapper.getUrl())) {
                            redirectUrl = safeSearchUrl;
                        }
                    }
                }
                if (blockType != null) {
                    // Random positive id that the "enter anyway" link must echo back
                    double randomDouble = helper.random.nextDouble();
                    // Adding 1 keeps the id nonzero when nextDouble returns 0.0, since
                    // matchBlockId uses 0 for no match. Example: a draw of 0.5 gives about 4.6e18
                    // plus 1.
                    long viewId = 1L + (long) (randomDouble * 9.223372036854776E18);
                    response = helper.buildBlockPage(blockType, originalUrl, viewId);
                    if (response != null) {
                        if (blockType == BlockType.BROWSINGPROTECTION) {
                            // Only browsing-protection pages get an enter-anyway id, so the other
                            // block types cannot be passed this way.
                            helper.putBlockId(webContentHolder, Pair.create(viewId, originalUrl));
                        }
                        if (blockReason != null) {
                            BrowserTrackingHelper.trackBlockPageShown(helper.context, blockReason, "fs_browser");
                        }
                    }
                }
            } finally {
                // Released even when an exception is thrown, so a failure here does not make the
                // waiting thread sit out its timeout.
                latch.countDown();
            }
        }

        /**
         * Constructor used by FilterHandler; the byte argument is ignored.
         */
        WebResourcePostcheckLoader(byte marker) {
            this();
        }
    }

    /**
     * Each constant names its template under inline/ and whether the page shows the warning icon
     * or the attention icon.
     */
    enum BlockType {
        BROWSINGPROTECTION("inline_blockpage.html"),
        PARENTAL_CONTROL("inline_pc_blockpage.html"),
        IMSI_NOT_ALLOWED("inline_imsi_not_allowed.html"),
        NOT_ACTIVATED("inline_subscription_not_activated.html") {
            @Override
            final boolean hasWarningIcon() {
                return false;
            }
        },
        SUBSCRIPTION_EXPIRED("inline_subscription_expired.html") {
            @Override
            final boolean hasWarningIcon() {
                return false;
            }
        };

        private StringBuilder pagePath = new StringBuilder();

        /**
         * True for the site blocks and the IMSI page. NOT_ACTIVATED and SUBSCRIPTION_EXPIRED
         * override it to use the attention icon.
         */
        boolean hasWarningIcon() {
            return true;
        }

        private BlockType(String resourceName) {
            pagePath.append("inline/").append(resourceName);
        }
    }
}
