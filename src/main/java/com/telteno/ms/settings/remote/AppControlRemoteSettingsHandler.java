package com.telteno.ms.settings.remote;

import com.telteno.applicationcontrol.AppControlRemoteSettingItem;
import com.telteno.applicationcontrol.IApplicationControl;
import com.telteno.core.RuntimeEngine;

import org.w3c.dom.Node;

/**
 * Handles the application-control switch and blacklist. Blacklist items are keyed by path and
 * operation, so each operation has its own item.
 */
public class AppControlRemoteSettingsHandler extends FeatureRemoteSettingHandler
{

	// Setting paths
	private final String blacklistPath = "/Blacklist";
	
	/**
	 * Constructor
	 */
	public AppControlRemoteSettingsHandler()
	{		
		// Set enabled 
		registerItem(new SettingKey("/Value", RemoteSettingsWorker.NodeElement.NODE_REPLACE), new AppControlRemoteSettingItem.AppControlRemoteEnableItem());
		
		// Application control blacklist
		registerItem(new SettingKey(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_DELETE), new AppControlRemoteSettingItem.AppControlBlacklistRemoteSettingItem());
		// The same path is registered three times. The operation is what tells delete, add and
		// replace nodes apart.
		registerItem(new SettingKey(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_ADD), new AppControlRemoteSettingItem.AppControlBlacklistRemoteSettingItem());
		registerItem(new SettingKey(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_REPLACE), new AppControlRemoteSettingItem.AppControlBlacklistRemoteSettingItem());	
	}

	/**
	 * Apply remote settings for all items.
	 * @return applied :	true if anything changed
	 */
	@Override
	final boolean apply()
	{
		boolean applied = false;
		
		// Instance of the AC library
		IApplicationControl applicationControl = RuntimeEngine.getInstance().getApplicationControl();

		// Apply enabled setting
		AppControlRemoteSettingItem.AppControlRemoteEnableItem appControlEnableItem = (AppControlRemoteSettingItem.AppControlRemoteEnableItem) getItem("/Value", RemoteSettingsWorker.NodeElement.NODE_REPLACE);
		if (appControlEnableItem != null)
		{			
			if(appControlEnableItem.value != null)
			{
				boolean enable = (appControlEnableItem.value == 1) ? true : false;
				
				// Apply enabled/disabled value of remote setting
				if (enable != applicationControl.isLoaded())
				{
					// The request is compared with whether the library is loaded, not with a
					// stored setting. Enabling an already loaded library does nothing.
					applicationControl.applySettings(enable);
					// Set flag of applied
					applied = true;
				}
			}
		}
		
		// Deletion runs before add and replace, so a batch that both deletes and adds keeps the
		// added entries.
		AppControlRemoteSettingItem.AppControlBlacklistRemoteSettingItem blacklistDeleteItem = (AppControlRemoteSettingItem.AppControlBlacklistRemoteSettingItem) getItem(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_DELETE);
		if(blacklistDeleteItem != null)
		{
			// Apply blacklist cleanup
			if (blacklistDeleteItem.removeAll())
				applied = true;
		}

		AppControlRemoteSettingItem.AppControlBlacklistRemoteSettingItem blacklistAddItem = (AppControlRemoteSettingItem.AppControlBlacklistRemoteSettingItem) getItem(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_ADD);
		if(blacklistAddItem != null)
		{
			// Apply blacklist items
			if (blacklistAddItem.apply())
				applied = true;
		}
		
		AppControlRemoteSettingItem.AppControlBlacklistRemoteSettingItem blacklistReplaceItem = (AppControlRemoteSettingItem.AppControlBlacklistRemoteSettingItem) getItem(blacklistPath, RemoteSettingsWorker.NodeElement.NODE_REPLACE);
		if(blacklistReplaceItem != null)
		{
			// Apply blacklist items
			if (blacklistReplaceItem.apply())
				applied = true;
		}
		
		return applied;
	}
	
	/**
	 * Apply remote settings Node, override due to blacklists having user input urls as names
	 */
	@Override
	final void applyRemoteNode(String baseUri, Node baseNode, RemoteSettingsWorker.NodeElement operation)
	{
		// Only add, delete and replace nodes are handled. Any other operation is ignored.
		if (operation != RemoteSettingsWorker.NodeElement.NODE_ADD &&
			operation != RemoteSettingsWorker.NodeElement.NODE_DELETE &&
			operation != RemoteSettingsWorker.NodeElement.NODE_REPLACE)
			return;

		// Get the base uri of the item without last element
		String itemBaseUri = extractItemPath(baseUri);
		
		// Resolve item that holds the specific operations value from the hashmap as stored
		RemoteSettingItem rsi = getItem(itemBaseUri, operation);
		// Nodes whose path and operation have no registered item are dropped.
		if (rsi == null)
			return;
		
		// Every item registered in the constructor is an AppControlRemoteSettingItem, so the cast
		// holds for any item found.
		AppControlRemoteSettingItem appSettingItem = (AppControlRemoteSettingItem)rsi;

		// Editable flag
		if (baseUri.endsWith("/Editable"))
		{
			String editable = null;
			// The editable flag is read only from a replace node. Add, delete or a missing node
			// set it to null.
			if (baseNode != null && operation == RemoteSettingsWorker.NodeElement.NODE_REPLACE)
				editable = baseNode.getTextContent().trim();
			appSettingItem.setEditable(editable);
		}
		else
		{
			// Entry names can be arbitrary URLs, so lookup uses the parent path and the item
			// parses the node itself.
			appSettingItem.parse(baseNode, operation == RemoteSettingsWorker.NodeElement.NODE_DELETE);
		}		
	}	
}
