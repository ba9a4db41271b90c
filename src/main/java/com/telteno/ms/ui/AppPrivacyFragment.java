package com.telteno.ms.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;

import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract;

import java.lang.ref.WeakReference;

/**
 * App privacy page: the installed apps grouped by rating, highest first. Tapping an app opens its
 * details.
 */
public class AppPrivacyFragment extends BaseFeatureView implements ExpandableListView.OnChildClickListener {

    private ExpandableListView list;
    private RatingListAdapter adapter;
    private QueryHandler queryHandler;

    @Override
    final String getPrefix() {
        return "AppPrivacyFragment";
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_app_privacy, container, false);
        list = (ExpandableListView) root.findViewById(R.id.app_privacy_list);
        adapter = new RatingListAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnChildClickListener(this);

        // Rating every installed package takes a while, so the first query runs off the UI thread.
        queryHandler = new QueryHandler(getActivity().getApplicationContext(), this);
        queryHandler.startQuery(0, null, AppPrivacyContentProviderContract.Ratings.allUri,
                AppPrivacyContentProviderContract.Ratings.ratingColumnsWithName, null, null, null);
        return root;
    }

    @Override
    public void onDestroyView() {
        queryHandler.fragmentRef.clear();
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Cursor app = adapter.getChild(groupPosition, childPosition);
        Intent intent = new Intent(getActivity(), AppPrivacyDetailsActivity.class);
        intent.putExtra("extra_details_package_name", app.getString(app.getColumnIndex("column_package_name")));
        intent.putExtra("extra_details_application_name", app.getString(app.getColumnIndex("column_application_name")));
        intent.putExtra("extra_details_application_rating", app.getInt(app.getColumnIndex("column_rating")));
        startActivity(intent);
        return true;
    }

    static final class QueryHandler extends AsyncQueryHandler {
        final WeakReference<AppPrivacyFragment> fragmentRef;

        QueryHandler(Context context, AppPrivacyFragment fragment) {
            super(context.getContentResolver());
            fragmentRef = new WeakReference<AppPrivacyFragment>(fragment);
        }

        @Override
        protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor == null)
                return;
            AppPrivacyFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.adapter == null) {
                cursor.close();
                return;
            }
            fragment.adapter.changeCursor(cursor);
        }
    }

    /**
     * Groups are the rating rows of "all"; the children of a group are the apps of "all/{rating}".
     */
    static final class RatingListAdapter extends SimpleCursorTreeAdapter {
        private final Context context;

        RatingListAdapter(Context context) {
            super(context, null, R.layout.app_privacy_group_item,
                    new String[] { "column_rating_string" }, new int[] { R.id.app_privacy_group_title },
                    R.layout.app_privacy_child_item,
                    new String[] { "column_application_name" }, new int[] { R.id.app_privacy_child_name });
            this.context = context;
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            final int rating = groupCursor.getInt(groupCursor.getColumnIndex("column_rating"));
            final Uri uri = AppPrivacyContentProviderContract.Ratings.allUri.buildUpon()
                    .appendPath(String.valueOf(rating)).build();
            return context.getContentResolver().query(uri,
                    AppPrivacyContentProviderContract.Ratings.appListColumns, null, null, null);
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            super.bindChildView(view, context, cursor, isLastChild);
            ApplicationPrivacyListAdapter.applyPrivacyIcon(context.getResources(),
                    (ImageView) view.findViewById(R.id.app_privacy_child_icon),
                    cursor.getInt(cursor.getColumnIndex("column_rating")));
        }
    }
}
