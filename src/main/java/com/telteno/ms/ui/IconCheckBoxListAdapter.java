package com.telteno.ms.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * List rows of an icon, a label and a LockableCheckBox: On when checked, Locked when blocked,
 * Off otherwise.
 */
public class IconCheckBoxListAdapter extends BaseAdapter {

    public static class ListItem {
        public final String label;
        public final Drawable icon;
        public boolean checked;
        public boolean blocked;

        public ListItem(Drawable icon, String label) {
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * An application row; componentName is the activity class name that decides the access mode of
     * this application's own browser entry (null for other applications).
     */
    public static class AppControlListItem extends ListItem {
        public final String packageName;
        public final String componentName;

        public AppControlListItem(String packageName, String componentName, Drawable icon, String label) {
            super(icon, label);
            this.packageName = packageName;
            this.componentName = componentName;
        }
    }

    private final LayoutInflater inflater;
    private final List<? extends ListItem> items;

    public IconCheckBoxListAdapter(Activity activity, List<? extends ListItem> items, int headerCount) {
        this.inflater = activity.getLayoutInflater();
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null
                ? convertView
                : inflater.inflate(R.layout.view_iconcheckbox_list_item, parent, false);
        ListItem item = items.get(position);
        ((ImageView)row.findViewById(R.id.iconcheckbox_icon)).setImageDrawable(item.icon);
        ((TextView)row.findViewById(R.id.iconcheckbox_label)).setText(item.label);
        ((LockableCheckBox)row.findViewById(R.id.iconcheckbox_checkbox)).setState(
                item.blocked ? LockableCheckBox.CheckBoxState.Locked
                        : item.checked ? LockableCheckBox.CheckBoxState.On
                        : LockableCheckBox.CheckBoxState.Off);
        return row;
    }
}
