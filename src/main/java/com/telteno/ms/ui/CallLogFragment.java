/*
 * Lets the user pick a number from the device call log. A CursorLoader queries the platform call
 * log newest first, skipping the numbers in excludedNumbers, and a SimpleCursorAdapter shows the
 * name, number and date of each row. The view binder moves the number into the name line when
 * there is no cached name. It shows the time of day for calls within the last 24 hours and a short
 * date otherwise. Tapping a row puts the cached name and number into a RESULT_OK intent and
 * finishes the host activity.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallLogFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
    /**
     * These values are joined unquoted into the NOT IN clause built in onCreateLoader.
     */
    private static final String[] excludedNumbers = {
        "-1", "-2", "-3"
    };

    /**
     * _ID is included because CursorAdapter requires an _id column. The other columns feed the
     * adapter, the binder and the click handler.
     */
    private static String[] callLogColumns = {
        Calls._ID,
        Calls.CACHED_NAME,
        Calls.NUMBER,
        Calls.DATE,
        Calls.TYPE
    };

    private SimpleCursorAdapter cursorAdapter = null;

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        // swapCursor leaves closing the old cursor to the loader.
        this.cursorAdapter.swapCursor(cursor);

        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = getListView();
        listView.setCacheColorHint(0);
        listView.setDivider(getResources().getDrawable(R.color.divider_grey_disabled));
        listView.setDividerHeight(1);
        listView.setSelector(R.drawable.listitem_background_normal);

        setEmptyText(getString(R.string.no_call_logs));

        View emptyView = listView.getEmptyView();

        if (emptyView instanceof TextView) {
            Resources resources = getResources();
            TextView emptyTextView = (TextView) emptyView;
            emptyTextView.setTextColor(resources.getColor(R.color.primary_text_color));
            emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_normal));
            emptyTextView.setGravity(Gravity.LEFT);
        }

        // Starts with no cursor until the loader delivers one.
        this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.call_log_row, null,
                    new String[] {Calls.CACHED_NAME, Calls.NUMBER, Calls.DATE},
                    new int[] {R.id.tv_call_log_name, R.id.tv_call_log_number, R.id.tv_call_log_date}, 0);
        setListAdapter(this.cursorAdapter);

        this.cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public final boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Every bound column is read as a string, and the date column is parsed back into
                // a long below.
                String contentValue = cursor.getString(columnIndex);

                // A missing cached name makes the name line show the number instead.
                if ((view.getId() == R.id.tv_call_log_name) && (contentValue == null)) {
                    String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
                    ((TextView) view).setText(number);
                    return true;
                } else if (view.getId() == R.id.tv_call_log_number) {
                    String name = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME));

                    // When the name is missing, the number line is blanked because the number
                    // already fills the name line. Otherwise returning false lets the adapter bind
                    // the number as usual.
                    if (name == null) {
                        ((TextView) view).setText("");
                        return true;
                    } else {
                        return false;
                    }
                } else if (view.getId() == R.id.tv_call_log_date) {
                    // Example: a call 5 hours old shows hours and minutes, while one 3 days old
                    // shows the locale's short date.
                    Date date = new Date(Long.parseLong(contentValue));

                    if (isWithinLastDay(date)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("H:mm", Locale.getDefault());
                        ((TextView) view).setText(sdf.format(date));
                    } else {
                        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                        ((TextView) view).setText(df.format(date));
                    }

                    return true;
                }

                return false;
            }
        });

        // Hides the list behind the progress indicator until onLoadFinished shows it.
        setListShown(false);
        // The binder is set before the load starts, so every row is bound through it.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Returns true when less than DateUtils.DAY_IN_MILLIS (86,400,000 ms) separates the date from
     * now. Example: 23 hours ago gives true and exactly 24 hours gives false. A future date gives
     * a negative difference and therefore true.
     */
    public static boolean isWithinLastDay(Date date) {
        Date now = new Date();
        long msPast = now.getTime() - date.getTime();

        return (msPast < DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public final void onListItemClick(ListView parent, View v, int position, long id) {
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        Intent data = new Intent();
        // The name extra is null when the entry has no cached name.
        data.putExtra("name", cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME)));
        data.putExtra("phone", cursor.getString(cursor.getColumnIndex(Calls.NUMBER)));

        // The result is set on the host activity before it finishes, so its caller receives the
        // name and phone extras.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    @Override
    public final AsyncTaskLoader onCreateLoader(int id, Bundle arguments) {
        Uri uri = Calls.CONTENT_URI;
        // Produces a selection of the form number NOT IN (-1,-2,-3), using the platform's number
        // column.
        String selection = String.format("%s NOT IN (%s)", Calls.NUMBER, TextUtils.join(",", excludedNumbers));
        String[] selectionArgs = null;
        // Newest calls come first.
        String sortOrder = Calls.DATE + " DESC";

        return new CursorLoader(getActivity(), uri, callLogColumns, selection, selectionArgs, sortOrder);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Releases the adapter's reference to the cursor before the loader closes it.
        this.cursorAdapter.swapCursor((Cursor) null);
    }
}
