/*
 * Helpers around PackageManager and ActivityManager that switch and query whether components are
 * enabled, launch a home screen, resolve activities for an intent and check email text. The
 * enabled-state query falls back to the manifest when no runtime setting exists. It tries
 * receiver, activity, service and then content provider lookups in turn. Home launching builds a
 * CATEGORY_HOME intent and narrows it to one component: the only installed home app, else one on
 * top of a recent task, else the system's resolved default, else a system home app. If none of
 * these applies, Android shows its chooser. All methods are static and keep no state of their own.
 */
package com.telteno.common;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.util.Patterns;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Utility {

	/**
	 * Convenience method for enabling or disabling a component (i.e. receiver,
	 * service or activity). The setting is only written when it changes and
	 * the application is not killed.
	 */
	public static void setComponentEnabled(Context context, ComponentName component, boolean enabled) {
	    PackageManager pm = context.getPackageManager();
	    int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	    // The write is skipped when the state already matches. A component still in the default
	    // state never equals ENABLED or DISABLED, so the first call always writes it.
	    if (pm.getComponentEnabledSetting(component) == state) {
	        return;
	    }

		pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Convenience function for enabling/disabling the component given by its
	 * {@link Class}. The setting is only written when it changes and the
	 * application is not killed.
	 */
	public static void setComponentEnabledForClass(MobileSecurityApplication application, Class componentType, boolean enabled) {
		
	    // Same logic as setComponentEnabled, with the component name built from the application's
	    // package and the given class.
	    ComponentName zTest = new ComponentName(application, componentType);
	    PackageManager pm = application.getPackageManager();
	    int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	    if (pm.getComponentEnabledSetting(zTest) == state) {
	        return;
	    }

		pm.setComponentEnabledSetting(zTest, state, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Returns whether a component (i.e. receiver, activity, service or content
	 * provider) is enabled. When PackageManager reports the default state, the
	 * state declared in the manifest is used.
	 * 
	 * @param application to get resources and also package/uid names
	 * @param componentName to check
	 */
	public static boolean isComponentEnabled(MobileSecurityApplication application, ComponentName componentName) {
		
		PackageManager packageManager = application.getPackageManager();
		
		// DEFAULT means no runtime setting exists, so the manifest decides. Any resulting value
		// other than ENABLED makes the method return false.
		int componentState = packageManager.getComponentEnabledSetting(componentName);
		if (componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
			// Android package manager shall have context specific default setting, let's read it from AndroidManifest.xml
			
			if (isComponentEnabledInManifest(application, packageManager, componentName)) {
				componentState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
			} else {
				componentState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			}
		}
		
		return componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}
	
	/**
	 * Probes the component kinds in order: receiver, activity, service. Each NameNotFoundException
	 * moves on to the next kind. Returns false when nothing matches, including when no content
	 * provider has the class name.
	 */
	private static boolean isComponentEnabledInManifest(
			MobileSecurityApplication application, PackageManager packageManager,
			ComponentName componentName) {
		
		boolean enabledInManifest = false;
		try {
			enabledInManifest = packageManager.getReceiverInfo(componentName, 0).enabled;
		} catch (NameNotFoundException ex) {
			// Not a broadcast receiver
			
			try {
				enabledInManifest = packageManager.getActivityInfo(componentName, 0).enabled;
			} catch (NameNotFoundException ex2) {
				// Not an activity
				
				try {
					enabledInManifest = packageManager.getServiceInfo(componentName, 0).enabled;
				} catch (NameNotFoundException ex3) {
					// Not a service
					
					// Let's check if it is a content provider
					List<ProviderInfo> providerInternal = packageManager.queryContentProviders(application.getPackageName(), application.getApplicationInfo().uid, 0);
					List<ProviderInfo> providerInWebApp = packageManager.queryContentProviders(application.getPackageName() + ":web", application.getApplicationInfo().uid, 0);
					List<ProviderInfo> tmp = new ArrayList<ProviderInfo>();
					if (null != providerInternal) {
						tmp.addAll(providerInternal);
					}
					if (null != providerInWebApp) {
						tmp.addAll(providerInWebApp);
					}
					
					if (!tmp.isEmpty()) {
						
						for (ProviderInfo providerInfo: tmp) {
							// Only the class name is compared, not the package, and the first
							// match wins.
							if (providerInfo.name.equals(componentName.getClassName())) {
								enabledInManifest = providerInfo.enabled;
								break;
							}
						}
					}
				}
			}
		}
		return enabledInManifest;
	}
	
	/**
	 * Will bring home screen into top with existing task
	 */
	public static void startHomeActivity(Context context) {
		// Passing null means no package is excluded when the home component is chosen.
		Intent intent = createHomeIntent(context, null);
		context.startActivity(intent);
	}
	/**
	 * Will bring home screen into top with existing task Excluding given hash set packages.
	 */
	public static void startHomeActivityExcluding(Context context, HashSet hashSet) {
		Intent intent = createHomeIntent(context, hashSet);
		context.startActivity(intent);
	}

	/**
	 * Reads the top activity of the most recent running task. The result is null when either its
	 * package name or its class name is null.
	 */
	public static ComponentName getTopActivity(Context context) {

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		ComponentName component = null;
		String topPackageName = am.getRunningTasks(1).get(0).topActivity
				.getPackageName();
		String topClassName = am.getRunningTasks(1).get(0).topActivity
				.getClassName();

		if ((topPackageName != null) && (topClassName != null)) {
			component = new ComponentName(topPackageName, topClassName);
		}

		return component;
	}	
	
	/**
	 * Returns null when no activity matches the intent with MATCH_DEFAULT_ONLY, or when none of
	 * the matches belongs to a system or updated system package. Otherwise it returns those system
	 * matches as ComponentName objects, in query order.
	 */
	public static ArrayList resolveActivityComponents(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();

		List<ResolveInfo> listOfResolveInfos = queryActivities(packageManager, intent);
		if ( listOfResolveInfos == null || listOfResolveInfos.size() == 0 ) {
			return null;
		}
		
		return filterSystemApps(packageManager, listOfResolveInfos);
	}
	
	public static List<ResolveInfo> queryActivities(PackageManager packageManager, Intent intent) {
		return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	}
	
	public static void killBackgroundProcess(Context context, String processName) {
		ActivityManager activityManager = (ActivityManager) 
		context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.killBackgroundProcesses(processName);
	}
	private static Intent createHomeIntent(Context context, HashSet hashSet) {
		final int FLAG_EXCLUDE_RECENTS=0x800000;
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK lets a non-activity Context start the intent. CLEAR_TOP and
		// RESET_TASK_IF_NEEDED bring an existing home task forward instead of stacking another
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | FLAG_EXCLUDE_RECENTS| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		PackageManager packageManager = context.getPackageManager();

		List<ResolveInfo> listOfResolveInfos = queryActivities(packageManager, intent);
		if ( listOfResolveInfos == null || listOfResolveInfos.size() == 0 ) {
			return intent; // No home apps
		} 
		// With exactly one home app, pinning its package is enough. The exclusion set is not
		// consulted here, so that app is used even if it is listed as excluded.
		if ( listOfResolveInfos.size() == 1 ){
			intent.setPackage(listOfResolveInfos.get(0).activityInfo.packageName);
			return intent;
		}
		// Filter excluded packages
		List<ResolveInfo> filteredListOfResolveInfos=listOfResolveInfos;
		// Example: resolved packages {a, b, c} with hashSet {b} give the filtered list {a, c}. A
		// null or empty set keeps the original list object.
		if(null!=hashSet&&hashSet.size()>0){
			filteredListOfResolveInfos=new ArrayList<ResolveInfo>();
			for (ResolveInfo info : listOfResolveInfos) {
				if(!hashSet.contains(info.activityInfo.packageName)){
					filteredListOfResolveInfos.add(info);
				}
			}
		}
		ComponentName foundComponent;
		// Priority: a candidate already on top of a running task, then the system's default
		// resolution, then the system-app fallback below.
		if (null!=(foundComponent=findRunningActivity(context, filteredListOfResolveInfos))){
			intent.setComponent(foundComponent);
			return intent;
		}
		if (null!=(foundComponent=findResolvedActivity(packageManager,intent, filteredListOfResolveInfos))){
			intent.setComponent(foundComponent);
			return intent;
		}
		// In least try filter system packages from already filtered
		ArrayList allTop = filterSystemApps(packageManager, filteredListOfResolveInfos);
		if ( null!=allTop ) {
			intent.setComponent((ComponentName) allTop.get(0));
			return intent;
		} else if (filteredListOfResolveInfos.size()!=listOfResolveInfos.size() ){
			ArrayList allTop2 = filterSystemApps(packageManager, listOfResolveInfos);
			if ( null!=allTop2) {
				intent.setComponent((ComponentName) allTop2.get(0));
				return intent;
			}
		}
		// Give up! Android system will ask which home app to use
		return intent;
	}
	private static ComponentName findResolvedActivity(
			PackageManager packageManager, Intent intent,
			List<ResolveInfo> filteredListOfResolveInfos) {
		// The system's resolution counts only if its name and package both match a candidate. A
		// resolution outside the filtered list, such as an excluded package, gives null.
		ResolveInfo resolvedInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(null==resolvedInfo){
			return null;
		}

		for (ResolveInfo info : filteredListOfResolveInfos) {
			ActivityInfo a = resolvedInfo.activityInfo;
			if( a.name.equals(info.activityInfo.name) && a.packageName.equals(info.activityInfo.packageName) ){
				return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		return null;
	}

	private static ComponentName findRunningActivity(Context context,
			List<ResolveInfo> listOfResolveInfos) {
		// Candidates become ComponentName objects so each task's topActivity can be matched with
		// equals through contains.
		List<ComponentName> intentCompenents=new ArrayList<ComponentName>();
		for (ResolveInfo info : listOfResolveInfos) {
			intentCompenents.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		}
	    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Only the 20 most recent tasks are examined. The first one, in returned order, whose top
	    // activity is a candidate wins.
	    List<RunningTaskInfo> runningTasks = am.getRunningTasks(20);
	    if (null!=runningTasks&&runningTasks.size()>0) {
	    	for (RunningTaskInfo taskInfo : runningTasks) {
	    		if(intentCompenents.contains(taskInfo.topActivity)){
					return taskInfo.topActivity;	    			
	    		}
				
			}
	    }
		return null;
	}
	/**
	 * Keeps entries whose application has FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP and skips
	 * packages the PackageManager does not know. Returns null rather than an empty list; callers
	 * test for null before calling get(0).
	 */
	private static ArrayList filterSystemApps( PackageManager packageManager, List listOfResolveInfos ) {
		ArrayList allTop = new ArrayList();
		for (int i=0; i<listOfResolveInfos.size(); i++) {
			ResolveInfo ri = (ResolveInfo) listOfResolveInfos.get(i);
			String packageName = ri.activityInfo.packageName; 

			try {
				ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);

				// Keep only system and updated system packages
				if (((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 )
						|| ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 )) {

					allTop.add((new ComponentName(((ResolveInfo)listOfResolveInfos.get(i)).activityInfo.packageName, ((ResolveInfo)listOfResolveInfos.get(i)).activityInfo.name)));
				}
			} catch (NameNotFoundException e) {
				// Unknown package, skip it
			}
		}
		if ( allTop.size() > 0 ) {
			return allTop;
		}
		return null;
	}
	
    public static boolean isValidEmail(String email)
    {
    	// The empty string passes. Any other value must match Patterns.EMAIL_ADDRESS in full,
    	// because matches() is used rather than find().
    	if(email.equals("")) {
			return true; // Accept empty email
		}
    	return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
