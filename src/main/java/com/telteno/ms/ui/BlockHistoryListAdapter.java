/*
 * Adapts the merged history list for a ListView. Each row shows a label, an optional phone number,
 * a date and an icon chosen from the entry type. Rows are recycled through ViewHolder tags, and
 * each holder looks up its child views lazily on first access. Entries less than a day old, as
 * judged by CallLogFragment.isWithinLastDay, show the time of day; older ones show a short locale
 * date.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class BlockHistoryListAdapter extends BaseAdapter {
    private BlockHistoryActivity activity = null;
    private ArrayList<BlockHistoryListItem> items = null;

    /**
     * Keeps a reference to the list passed in; the activity sorts and trims that list before
     * building the adapter.
     */
    public BlockHistoryListAdapter(BlockHistoryActivity context, ArrayList<BlockHistoryListItem> items) {
        this.activity = context;
        this.items = items;
    }

    @Override
    public final int getCount() {
        // A null list reports zero rows, and isEmpty relies on this.
        return (this.items != null) ? this.items.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Positions double as item IDs.
        return position;
    }

    @Override
    public final View getView(int position, View reusableView, ViewGroup parent) {
        ViewHolder holder;
        View view;

        // A new row is inflated only when no recycled view is offered. Its holder is stored as the
        // view's tag, so later reuse skips the lookups.
        if (reusableView == null) {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.block_history_row, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = reusableView;
            holder = (ViewHolder) view.getTag();
        }

        // An out-of-range position returns the view unchanged, so a recycled row would keep its
        // previous contents.
        if ((position >= 0) && (position < this.items.size())) {
            BlockHistoryListItem item = this.items.get(position);

            String label = item.label;
            String phoneNumber = item.phoneNumber;
            long date = item.date;

            Date dateObject = new Date(date);
            String dateString;

            // Example: an entry 3 hours old shows hours and minutes such as 9:05, while one 2 days
            // old shows the locale's short date.
            if (CallLogFragment.isWithinLastDay(dateObject)) {
                dateString = new SimpleDateFormat("H:mm", Locale.getDefault()).format(dateObject);
            } else {
                dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(dateObject);
            }

            int imageResId;

            // Types 0 and 1 share the incoming call icon and type 2 gets the message icon. Any
            // other type gets -1, a marker that hides the icon below.
            switch (item.type) {
            case 0:
                imageResId = R.drawable.ic_incoming_call;
                break;
            case 1:
                imageResId = R.drawable.ic_incoming_call;
                break;
            case 2:
                imageResId = R.drawable.ic_message;
                break;
            default:
                imageResId = -1;
            }

            // TextUtils.equals treats two nulls as equal. When the label matches the number, the
            // number appears once in the label view, and the number view is made INVISIBLE, which
            // keeps its layout space.
            if (TextUtils.equals(label, phoneNumber)) {
                holder.getLabelNameTextView().setText(phoneNumber);
                holder.getPhoneNumberTextView().setVisibility(View.INVISIBLE);
            } else {
                holder.getLabelNameTextView().setText(label);
                holder.getPhoneNumberTextView().setText(phoneNumber);
                // Visibility is reset explicitly because a recycled row may have hidden this view
                // earlier.
                holder.getPhoneNumberTextView().setVisibility(View.VISIBLE);
            }

            holder.getDateTextView().setText(dateString);

            if (imageResId != -1) {
                holder.getTypeImageView().setImageResource(imageResId);
                holder.getTypeImageView().setVisibility(View.VISIBLE);
            } else {
                holder.getTypeImageView().setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    @Override
    public final boolean isEmpty() {
        return (getCount() == 0);
    }

    /**
     * Caches the child views of one row. Each getter runs findViewById only on its first call and
     * returns the stored view afterwards.
     */
    class ViewHolder {
        private final View view;
        private TextView labelNameView;
        private TextView phoneNumberView;
        private TextView dateView;
        private ImageView typeImageView;

        public ViewHolder(View view) {
            this.view = view;
        }

        public TextView getLabelNameTextView() {
            if (this.labelNameView == null) {
                this.labelNameView = (TextView) this.view.findViewById(R.id.tv_label_name);
            }

            return this.labelNameView;
        }

        public TextView getPhoneNumberTextView() {
            if (this.phoneNumberView == null) {
                this.phoneNumberView = (TextView) this.view.findViewById(R.id.tv_phone_number);
            }

            return this.phoneNumberView;
        }

        public ImageView getTypeImageView() {
            if (this.typeImageView == null) {
                this.typeImageView = (ImageView) this.view.findViewById(R.id.iv_block_type);
            }

            return this.typeImageView;
        }

        public TextView getDateTextView() {
            if (this.dateView == null) {
                this.dateView = (TextView) this.view.findViewById(R.id.block_history_date);
            }

            return this.dateView;
        }
    }
}
