package com.telteno.ms.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.telteno_pc.R;

import java.io.File;

/**
 * One row per InfectedFile: a category icon and text, plus a title that is worked out on first
 * display and then cached on the item itself.
 */
class InfectionListAdapter extends ArrayAdapter<InfectedFile>
{
	private final LayoutInflater inflater;
	
	static class ViewHolder
	{
		ImageView iconView;
		TextView titleView;
		TextView descriptionView;
	}
	
	InfectionListAdapter(MobileSecurityApplication app)
	{
		// Resource id 0 is passed because getView always inflates its own layout and never uses
		// the adapter's default resource.
		super(app, 0);
		inflater = (LayoutInflater) MobileSecurityApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		
		// If the list item doesn't exist or isn't our type of view
		if(convertView == null || convertView.getId() != R.id.infection_list_entry)
		{
			convertView = inflater.inflate(R.layout.infection_list_entry, null);
			viewHolder = new ViewHolder();
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.infection_list_entry_icon);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.infection_list_entry_name);
			viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.infection_list_entry_details);
			// The else branch reads this tag back when a view is reused, so the holder stored here
			// must always be set on views of this layout.
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
	
		InfectedFile infectedFile = getItem(position);
		if(infectedFile != null)
		{
			// Only category 2 counts as potentially harmful; every other value, including unknown
			// ones, is shown as an infection.
			final boolean isVirus = infectedFile.category != 2;
			
			// Variables for drawable resource and string resource
			int resourceId;
			int resourceStringId;
			
			// If file is infection
			if(isVirus)
			{
				resourceId = R.drawable.navi_threatened;
				resourceStringId = R.string.threats_list_file_infected;
			}
			// If file is potentially harmful
			else
			{
				resourceId = R.drawable.navi_threatened;
				resourceStringId = R.string.threats_list_file_potentiallyharmful;
			}
			
			Resources resources = MobileSecurityApplication.getInstance().getResources();
			viewHolder.iconView.setImageDrawable(resources.getDrawable(resourceId));
			
			// If we don't know the display name yet
			if(infectedFile.displayName == null)
			{
				// If this is an installed application
				if(infectedFile.isPackage)
				{
					PackageManager packageManager = MobileSecurityApplication.getInstance().getPackageManager();
					try
					{
						// The title is written back into the item, so later getView calls skip
						// this lookup. A missing package leaves displayName null and falls through
						// to the file name.
						infectedFile.displayName = packageManager.getPackageInfo(infectedFile.packageName, 0).applicationInfo.loadLabel(packageManager).toString();
					}
					// If we were not able to get installed application info
					catch(PackageManager.NameNotFoundException e)
					{}
				}

				// If we were not able to get application info
				if(infectedFile.displayName == null || infectedFile.displayName.length() == 0)
				{
					// Example: a filePath of /sdcard/Download/game.apk gives the title game.apk.
					infectedFile.displayName = new File(infectedFile.filePath).getName();
				}
			}
			
			viewHolder.titleView.setText(infectedFile.displayName);
			viewHolder.descriptionView.setText(resources.getString(resourceStringId));
		}
		
		return convertView;
	}
}
