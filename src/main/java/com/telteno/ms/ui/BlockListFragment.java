/*
 * Lists the blacklist entries from Blacklist.Contacts in a ListFragment. A CursorLoader loads them
 * in the background, sorted case-insensitively by c1 and then by c0. The list stays hidden behind
 * the fragment's progress state until the first cursor arrives. The cursor is then swapped into a
 * SimpleCursorAdapter whose view binder decides, row by row, which of the two columns to show.
 * When the setting c3 is non-zero, a long press opens a context menu with a single delete item,
 * which deletes that entry by its _id through the content resolver; when c3 is 0, a toast appears
 * instead.
 */
package com.telteno.ms.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.antispam.Blacklist;
import com.telteno.antispam.Settings;

public class BlockListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
    private SimpleCursorAdapter cursorAdapter = null;

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        // swapCursor leaves the old cursor open; the loader owns and closes the cursors it
        // delivers.
        this.cursorAdapter.swapCursor(cursor);

        // The animation is used only when the fragment is resumed; otherwise the list appears at
        // once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this registration, long presses on rows would not reach onCreateContextMenu.
        registerForContextMenu(getListView());
        ListView listView = getListView();
        listView.setCacheColorHint(0);
        listView.setDivider(getResources().getDrawable(R.color.divider_grey_disabled));
        listView.setDividerHeight(1);
        listView.setSelector(R.drawable.listitem_background_normal);

        setEmptyText(getString(R.string.no_blocked_numbers));

        View emptyView = listView.getEmptyView();

        // The restyling applies only when the empty view is a TextView; otherwise the text set
        // above keeps its default look.
        if (emptyView instanceof TextView) {
            Resources resources = getResources();
            TextView emptyTextView = (TextView) emptyView;
            emptyTextView.setTextColor(resources.getColor(R.color.primary_text_color));
            emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_normal));
            emptyTextView.setGravity(Gravity.LEFT);
        }

        // Starts with no cursor. c1 is bound to tv_blocklistnumber and c0 to tv_blocklistname, and
        // the binder below overrides these defaults.
        this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.blocklist_row, null, new String[] {
            "c1",
            "c0"
        }, new int[] {
            R.id.tv_blocklistnumber,
            R.id.tv_blocklistname
        }, 0);

        setListAdapter(this.cursorAdapter);
        // Hides the list and shows the progress indicator until onLoadFinished calls
        // setListShown(true).
        setListShown(false);
        // Uses loader id 0 with no arguments; if a loader with this id already exists, it is
        // reused.
        getLoaderManager().initLoader(0, null, this);

        this.cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public final boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                String number = cursor.getString(cursor.getColumnIndex("c0"));
                String name = cursor.getString(cursor.getColumnIndex("c1"));

                // Null and empty names are treated the same.
                boolean hasNoName = (name == null) || (name.length() == 0);

                if (view.getId() == R.id.tv_blocklistnumber) {
                    // Returning true means the binder set the text itself, and returning false
                    // lets the adapter bind the column value as usual. Example: a row with c1
                    // empty and a number in c0 shows that number in tv_blocklistnumber.
                    if (hasNoName) {
                        ((TextView) view).setText(number);
                        return true;
                    }
                } else if (view.getId() == R.id.tv_blocklistname) {
                    // Blanks the second view when c1 is empty or when c1 and c0 hold the same
                    // string, so the value is not repeated.
                    if (hasNoName || name.equals(number)) {
                        ((TextView) view).setText("");
                        return true;
                    } else {
                        return false;
                    }
                }

                // Any view other than the two mapped ones keeps the default binding.
                return false;
            }
        });
    }

    @Override
    public final AsyncTaskLoader onCreateLoader(int id, Bundle arguments) {
        Uri uri = Blacklist.Contacts.contentUri;
        // A null projection requests every column the provider offers, including the _id read when
        // deleting.
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        // Produces "c1 COLLATE NOCASE, c0", so rows whose c1 values match regardless of case are
        // ordered by c0.
        String sortOrder = String.format("%s COLLATE NOCASE, %s", "c1", "c0");

        return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the cursor before the loader closes it.
        this.cursorAdapter.swapCursor((Cursor) null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // With c3 at 0 no items are added, and the toast is the only feedback.
        if (Settings.getInt(getActivity(), "c3") == 0) {
            Toast.makeText(getActivity(), R.string.cannot_unblock, Toast.LENGTH_SHORT).show();
        } else {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The adapter's item at a position is its cursor moved to that row, so columns are
            // read from it directly.
            Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
            String name = cursor.getString(cursor.getColumnIndex("c1"));

            // The header falls back to the c0 value when the row has no c1 value.
            if ((name == null) || (name.length() == 0)) {
                name = cursor.getString(cursor.getColumnIndex("c0"));
            }

            menu.setHeaderTitle(name);
            menu.add(0, 0, 0, getString(R.string.delete));
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // The chosen menu item is not inspected, since the menu holds a single entry with id 0.
        // The row is located again from the menu's position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        long numberId = cursor.getLong(cursor.getColumnIndex("_id"));

        Uri uri = ContentUris.withAppendedId(Blacklist.Contacts.contentUri, numberId);
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Deletes through the contacts content URI with the row id appended; the list reflects the
        // deletion once the loader reloads.
        contentResolver.delete(uri, null, null);

        Toast.makeText(getActivity(), getString(R.string.call_deleted), Toast.LENGTH_SHORT).show();

        return true;
    }
}
