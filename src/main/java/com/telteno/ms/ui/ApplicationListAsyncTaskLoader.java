/*
 * Builds, on a background thread, the list of packages that the runtime engine's application
 * control reports as pending requests, and sorts it by label. The list is cached and delivered
 * through the AsyncTaskLoader lifecycle. onStartLoading hands back the cached list, registers a
 * settings listener, and forces a reload when content changed, when nothing is cached, or when
 * density, locale, screen layout or UI mode changed. An enabled-settings event marks content as
 * changed. onReset cancels the load, drops the cache and unregisters the listener.
 */
package com.telteno.ms.ui;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;

import com.telteno.applicationcontrol.OnApplicationControlSettingsChangedListener;
import com.telteno.browser.BrowserActivity;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ApplicationListAsyncTaskLoader extends AsyncTaskLoader
{
    /**
     * Listener bound to the enclosing loader at construction; it reacts only to settings becoming
     * enabled, so disabling never triggers a reload.
     */
    final class ApplicationControlSettingsChangedListener implements OnApplicationControlSettingsChangedListener
    {
        private ApplicationListAsyncTaskLoader loader;

        private ApplicationControlSettingsChangedListener()
        {
            loader = ApplicationListAsyncTaskLoader.this;
        }

        @Override
        public final void onSettingsChanged(boolean enabled)
        {
            if (enabled)
            {
                // While the loader is started this forces a new load; while stopped it only sets
                // the flag that takeContentChanged reads on the next start.
                loader.onContentChanged();
                return;
            } else
            {
                return;
            }
        }

    }

    /**
     * Holds the last configuration and density seen by onStartLoading; densityDpi starts at 0, so
     * the first start differs from any nonzero display density and reloads.
     */
    public static class InterestingConfigChanges
    {

        int densityDpi;
        final Configuration configuration = new Configuration();

    }


    public ApplicationListAsyncTaskLoader(FragmentActivity activity)
    {
        super(activity);
        configChanges = new InterestingConfigChanges();
        // Cached once because every label and icon lookup in buildAppList goes through it.
        packageManager = getContext().getPackageManager();
    }

    /**
     * Runs on the worker thread: each PackageInfo becomes an item of package name, class name,
     * icon and label, where the class name stays null except for this app's own package, which
     * gets the browser activity's class name, label and icon when that activity resolves.
     */
    private List<IconCheckBoxListAdapter.AppControlListItem> buildAppList()
    {
        List packages = RuntimeEngine.getInstance().getApplicationControl().getPendingRequests();
        String ownPackageName = MobileSecurityApplication.getInstance().getPackageName();
        ArrayList items = new ArrayList(packages.size());
        Iterator packageIterator = packages.iterator();
        do
        {
            if (!packageIterator.hasNext())
            {
                break;
            }
            // Label and icon are taken from the application first, so they remain the fallback if
            // the activity lookup below throws.
            PackageInfo packageInfo = (PackageInfo) packageIterator.next();
            String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
            String className;
            if (ownPackageName.equals(packageInfo.packageName))
            {
                // This app is listed with the label and icon of its browser activity
                ComponentName browserComponent = new ComponentName(MobileSecurityApplication.getInstance(), com.telteno.browser.BrowserActivity.class);
                try
                {
                    // Throws NameNotFoundException when the component is unknown; the catch then
                    // leaves the application's label and icon in place and a null class name.
                    ActivityInfo activityInfo = packageManager.getActivityInfo(browserComponent, PackageManager.GET_ACTIVITIES);
                    icon = activityInfo.loadIcon(packageManager);
                    label = activityInfo.loadLabel(packageManager).toString();
                    className = BrowserActivity.class.getName();
                }
                catch (PackageManager.NameNotFoundException namenotfoundexception)
                {
                    className = null;
                }
            } else
            {
                className = null;
            }
            items.add(new IconCheckBoxListAdapter.AppControlListItem(packageInfo.applicationInfo.packageName, className, icon, label));
        } while (true);
        // Sorted by label with the locale-aware collator, not by package name.
        Collections.sort(items, NAME_COMPARATOR);
        return items;
    }

    /**
     * The result is cached even when the loader is stopped, so the next onStartLoading can hand it
     * over without reloading.
     */
    @Override
    public final void deliverResult(Object data)
    {
        List list = (List) data;
        appList = list;
        if (isStarted())
        {
            super.deliverResult(list);
        }
    }

    @Override
    public final void onCanceled(Object data)
    {
        super.onCanceled((List)data);
    }

    /**
     * Unregistering here and nulling the field lets the next onStartLoading register a fresh
     * listener.
     */
    @Override
    protected final void onReset()
    {
        super.onReset();
        cancelLoad();
        if (appList != null)
        {
            appList = null;
        }
        if (settingsListener != null)
        {
            RuntimeEngine.getInstance().getApplicationControl().removeSettingsListener(settingsListener);
            settingsListener = null;
        }
    }

    @Override
    protected final void onStartLoading()
    {
        // Shows the previous list at once; a reload below may still replace it.
        if (appList != null)
        {
            deliverResult(appList);
        }
        // Registered once per start/reset cycle; later starts find the field set and skip this.
        if (settingsListener == null)
        {
            settingsListener = new ApplicationControlSettingsChangedListener();
            RuntimeEngine.getInstance().getApplicationControl().addSettingsListener(settingsListener);
        }
        InterestingConfigChanges changes = configChanges;
        Resources resources = getContext().getResources();
        // updateFrom copies the current configuration into the stored one and returns a bit mask
        // of fields that changed, for example CONFIG_LOCALE after a language switch.
        int changedFields = changes.configuration.updateFrom(resources.getConfiguration());
        boolean configChanged;
        // Reload when the density, locale, screen layout or UI mode changed
        if (changes.densityDpi != resources.getDisplayMetrics().densityDpi || (changedFields & (ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_SCREEN_LAYOUT | ActivityInfo.CONFIG_UI_MODE)) != 0)
        {
            // Stores the new density so the next start compares against it and does not reload
            // again.
            changes.densityDpi = resources.getDisplayMetrics().densityDpi;
            configChanged = true;
        } else
        {
            configChanged = false;
        }
        // takeContentChanged also clears the flag; when none of the three conditions holds, the
        // cached delivery above is the only result.
        if (takeContentChanged() || appList == null || configChanged)
        {
            forceLoad();
            return;
        } else
        {
            return;
        }
    }

    @Override
    protected final void onStopLoading()
    {
        // Only the running load is cancelled; appList stays cached for the next start.
        cancelLoad();
    }

    @Override
    public final Object loadInBackground()
    {
        return buildAppList();
    }

    private List<IconCheckBoxListAdapter.AppControlListItem> appList;
    private InterestingConfigChanges configChanges;
    private PackageManager packageManager;
    private ApplicationControlSettingsChangedListener settingsListener;
    /**
     * Compares the labels of list items with a Collator for the default locale at class load, so
     * accented and mixed-case names order by locale rules rather than raw character codes.
     */
    private static Comparator NAME_COMPARATOR = new Comparator() {

        private Collator collator = Collator.getInstance();

        @Override
        public final int compare(Object a, Object b)
        {
            com.telteno.ms.ui.IconCheckBoxListAdapter.ListItem first = (com.telteno.ms.ui.IconCheckBoxListAdapter.ListItem)a;
            com.telteno.ms.ui.IconCheckBoxListAdapter.ListItem second = (com.telteno.ms.ui.IconCheckBoxListAdapter.ListItem)b;
            return collator.compare(first.label, second.label);
        }

    };

}
