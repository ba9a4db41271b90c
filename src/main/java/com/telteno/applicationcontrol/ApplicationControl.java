/*
 * Implements IApplicationControl by passing nearly every call to one ApplicationControlSettings
 * instance. Several methods read or write a setting key that differs from their own name, so the
 * key used is the one that counts. Only a few methods work directly: they query the package
 * manager to build the managed-package and launchable-package lists, leaving out core packages
 * found through dial, emergency-call and SMS intents, or they start ActivityControlService to
 * switch tracking.
 */
package com.telteno.applicationcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.common.DeviceInformation;
import com.telteno.common.PackageUtility;
import com.telteno.common.Utility;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ApplicationControl implements IApplicationControl {
	
	/**
	 * Created once per instance; every stored value below is read and written through it.
	 */
	private final ApplicationControlSettings settings;
	private final MobileSecurityApplication application;
	
	public ApplicationControl(MobileSecurityApplication application) {
		this.application = application;
		settings = new ApplicationControlSettings();
	}

	@Override
	public final boolean isSupported(Context context) 
	{
		// Needs both the parental-control feature to be active and the settings enabled flag set.
		return Feature.PARENTAL_CONTROL.isActive(context) && settings.isEnabled();
	}
	
	@Override
	public final void setTracking(boolean toggle) 
	{
		// Tracking is switched by starting ActivityControlService with a boolean extra; no result
		// comes back here.
		Intent activityControllerIntent = new Intent( application, ActivityControlService.class);
		activityControllerIntent.putExtra("com.telteno.activitymonitor.extra.enableApplicationControlling", toggle);
		application.startService(activityControllerIntent);
	}
	
	@SuppressWarnings("unchecked")
	@Override
    public final HashSet<String> getManagedPackages() {
		PackageManager packageManager = application.getPackageManager();
    	
    	// Starts from the core package set and adds every installed application;
    	// GET_UNINSTALLED_PACKAGES also includes apps removed with their data kept. The HashSet
    	// drops duplicates.
    	HashSet<String> managedPackages = getSystemPackages();

        for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES))
        	managedPackages.add(applicationInfo.packageName);
    	
    	return managedPackages;
    }
    
    @Override
    public final LinkedList getPendingRequests() {
    	PackageManager packageManager = application.getPackageManager();
    	Set<String> systemPackages = getSystemPackages();
    	
    	LinkedList<PackageInfo> pendingRequests = new LinkedList<PackageInfo>();

    	LinkedList<String> launchablePackages = new LinkedList<String>();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchableActivities = packageManager.queryIntentActivities(launcherIntent, 0);
        for (ResolveInfo info : launchableActivities)
        {
            if (systemPackages.contains(info.activityInfo.packageName))
                continue;

            // Settings is excluded from API level 20 on
            if ("com.android.settings".equals(info.activityInfo.packageName) && DeviceInformation.getSdkVersion() >= 20)
                continue;

            // A package with several launcher activities is added more than once, but the final
            // loop over installed packages returns it only once.
            launchablePackages.add(info.activityInfo.packageName);
        }

        // LinkedList.removeAll drops every copy of each browser package name.
        launchablePackages.removeAll(PackageUtility.getInstalledBrowserPackages(application, true));

        for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES))
            if (launchablePackages.contains(packageInfo.packageName)) {
                pendingRequests.add(packageInfo);
            }
    	
    	return pendingRequests;
    }
    
    @Override
    public final void clearUsage() {
    	// request a refresh of the application list
    	settings.setBooleanSetting(ApplicationControlSettings.Key.FORCE_REFRESH_APPS, true);
    }
	
	@Override
	public final void addSettingsListener(OnApplicationControlSettingsChangedListener listener) {
		settings.addListener(listener);
	}
	
	@Override
	public final void removeSettingsListener(OnApplicationControlSettingsChangedListener listener) {
		settings.removeListener(listener);
	}

	@Override
	public final boolean isLoaded() {
		return settings.isEnabled();
	}

	@Override
	public final boolean applySettings(boolean defaultSettings) {
		// Passes the flag to settings.setEnabled and returns its result.
		return settings.setEnabled(defaultSettings);
	}

	@Override
	public final boolean isActive() {
		Integer active = settings.getSetting(ApplicationControlSettings.Key.TIME_LIMITS_ENABLED);
		// A missing TIME_LIMITS_ENABLED setting counts as inactive, and any non-zero value counts
		// as active.
		return active != null ? active != 0 : false;
	}

	@Override
	public final boolean checkAccess(boolean active) {
		// Writes the TIME_LIMITS_ENABLED flag and returns what the settings write reports.
		return settings.setBooleanSetting(ApplicationControlSettings.Key.TIME_LIMITS_ENABLED, active);
	}

	@Override
	public final ArrayList<String> getPackageNames(boolean isLocked) {
		return settings.getBlockedPackages(isLocked);
	}

	@Override
	public final void reset() {
		settings.resetSettings();
	}

	@Override
	public final AccessMode getAccessModeForComponent(String packageName, String componentName) {
		return settings.getAccessMode(packageName, componentName);
	}

	@Override
	public final AccessMode getAccessMode(String packageName)
	{
		return settings.getDirectAccessMode(packageName, null);
	}

	@Override
	public final void setAccessMode(String packageName, AccessMode defaultAccess) {
		settings.setAccessMode(packageName, defaultAccess);
	}

	@Override
	public final DayLimits getDayLimits(int day) {
		return settings.getDayLimits(day);
	}

	@Override
	public final void setDayLimits(DayLimits dayLimits)
	{
		settings.saveDayLimits(dayLimits);
	}

	@Override
	public final int getCategoryId()
	{
		// Reads the AD_HOC_TIME setting and returns 0 when it has never been set; setCategoryId
		// below writes the same key.
		Integer usageTime = settings.getSetting(ApplicationControlSettings.Key.AD_HOC_TIME);
		return usageTime != null ? usageTime : 0;
	}

	@Override
	public final void setCategoryId(int category) {
		settings.setIntSetting(ApplicationControlSettings.Key.AD_HOC_TIME, category);
	}

	@Override
	public final int getRemainingQuota()
	{
		// Returns the total usage stored in settings.
		return settings.getTotalUsage();
	}

	@Override
	public final void save()
	{
		// Resets the stored usage through settings.clearUsage.
		settings.clearUsage();
	}

	@Override
	public final int getUsageSeconds(String packageName) {
		return settings.getUsageTime(packageName);
	}

	@Override
	public final void setTimeLimit(String packageName, int timeToLimit) {
		settings.setUsageTime(packageName, timeToLimit);
	}
	
	@Override
	public final Date getLastSync()
	{
		return settings.getLastUsed();
	}

	@Override
	public final Date getLastUsed(String packageName) {
		return settings.getLastUsedDate(packageName);
	}

	@Override
	public final void setLastUsed(String packageName, Date currentTime) {
		settings.setLastUsedDate(packageName, currentTime);
	}

	@Override
	public final void removePackage(String packageName)
	{
		settings.removeApp(packageName) ;
	}

	@Override
	public final boolean isBlocked(String packageName)
	{
		return settings.isAppUnlisted(packageName);
	}

	@Override
	public final int getUsedTime()
	{
		Calendar cal = Calendar.getInstance();
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		
		// Daily quota
		DayLimits dayLimits = getDayLimits(dayOfWeek);
		// Today's quota is the daily limit plus ad-hoc time, capped at 86,400,000 ms, which is one
		// day. For example, 3,600,000 plus 600,000 with 1,200,000 used returns 3,000,000. With no
		// limits for today, the quota is 0 and the result is minus the usage.
		int quota = dayLimits != null ? Math.min(dayLimits.dailyLimit + dayLimits.adHocTime, 86400000) : 0;
		
		// Quota left
		return quota - getRemainingQuota();
	}
	
	@Override
	public final boolean isEnabled()
	{
		Integer malfunction = settings.getSetting(ApplicationControlSettings.Key.MALFUNCTION_STATUS);
		// Reads MALFUNCTION_STATUS; a missing value counts as false.
		return malfunction != null ? malfunction != 0 : false;
	}

	@Override
	public final void setActive(boolean malfunction)
	{
		// Writes MALFUNCTION_STATUS from the argument.
		settings.setBooleanSetting(ApplicationControlSettings.Key.MALFUNCTION_STATUS, malfunction);
	}
	
    /**
     * Adds the package of every activity that resolves the intent; a null component list adds
     * nothing.
     */
    private void addResolvedPackages(MobileSecurityApplication application, Intent intent, HashSet<String> out)
    {
        List<ComponentName> components = Utility.resolveActivityComponents(application, intent);
        if (components != null)
        {
            for (ComponentName componentName : components)
            {
                out.add(componentName.getPackageName());
            }
        }
    }
    
    /**
     * Collects core packages that must stay reachable: "android", the dial and emergency-call
     * handlers for a tel URI, one fixed package name, and the SMS send handlers.
     */
    private HashSet<String> getSystemPackages()
    {
        HashSet<String> systemPackages = new HashSet<String>();
        systemPackages.add("android");
        
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        addResolvedPackages(application, dialIntent, systemPackages);
        
        Intent emergencyIntent = new Intent("android.intent.action.CALL_EMERGENCY");
        emergencyIntent.setData(Uri.fromParts("tel", "112", null));
        addResolvedPackages(application, emergencyIntent, systemPackages);
        
        systemPackages.add("com.google.android.talk");
        
        Intent messagingIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
        addResolvedPackages(application, messagingIntent, systemPackages);
        
        return systemPackages;
    }
}
