/*
 * Builds one HTML page from the license files bundled as assets and shows it in a WebView. The
 * files are appended in the order listed, with a horizontal rule between them.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Activity for showing legal information
 *
 */
public class LegalActivity extends TrackableActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UiHelper.lockOrientationOnSmallScreen(this);
        setContentView(R.layout.activity_legal);

        final WebView webView = (WebView) findViewById(R.id.legal_webview);
        final StringBuilder builder = new StringBuilder();
        // A read error stops the remaining files from being added, but whatever was appended so
        // far is still shown.
        try
        {
            appendLicense("licenses/Intel.html", builder);
            appendLicense("licenses/Apache.html", builder);
            appendLicense("licenses/BSD.html", builder);
            appendLicense("licenses/CURL.html", builder);
            appendLicense("licenses/json.html", builder);
            appendLicense("licenses/Dolphin.html", builder);
            appendLicense("licenses/Adobe.html", builder);
            appendLicense("licenses/jquery.html", builder);
            appendLicense("licenses/crosswalk.html", builder);
            appendLicense("licenses/MPAndroidChart.html", builder);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // The built markup is loaded as UTF-8 text/html, with no base URL given.
        webView.loadDataWithBaseURL(null, builder.toString(), "text/html", "UTF-8", null);
    }

    private void appendLicense(final String path, final StringBuilder target) throws IOException
    {
        InputStream is;
        // A file that can't be opened is skipped without touching target, so no separator is added
        // for it.
        try
        {
            is = getAssets().open(path);
        }
        catch (IOException e)
        {
            // A license file that can't be opened is skipped
            return;
        }

        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(is));
            // The rule goes only between entries, so the first file appended gets none.
            if (target.length() > 0)
                target.append("<hr />");

            // readLine drops line endings, so the lines are joined directly one after another.
            for(String line = reader.readLine(); line != null; line = reader.readLine())
            {
                target.append(line);
            }
        }
        finally
        {
            // Closing the reader also closes the asset stream it wraps.
            if (reader != null)
                reader.close();
        }
    }
}
