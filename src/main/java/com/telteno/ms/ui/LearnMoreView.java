/*
 * Shows a list of FAQ entries, each a title over a description, and opens the link that matches
 * the tapped entry. inflateView fills the list with a DoubleTextViewListAdapter, which reads the
 * title and description string arrays, then registers this view as the click listener and loads
 * the link array into links. onItemClick maps the tapped position straight to an index in links,
 * so the three arrays are expected to line up by position.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.ms.telteno_pc.R;
import com.telteno.ms.tracking.TrackingHelper;

/**
 * Sub view listing FAQ entries that open their links when clicked
 *
 */
public class LearnMoreView extends AMoreSubView implements AdapterView.OnItemClickListener {

    /**
     * Stays null until inflateView runs, and onItemClick ignores clicks while it is null.
     */
    private String[] links = null;

    LearnMoreView(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected final int inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is true, so the layout is added to container and the returned view is the
        // container itself; the list is then found inside it.
        final View rootView = inflater.inflate(R.layout.fragment_learn_more, container, true);
        final ListView listView = (ListView) rootView.findViewById(R.id.list);

        getActivity().getResources().getStringArray(R.array.faq_titles);
        getActivity().getResources().getStringArray(R.array.faq_descriptions);
        getActivity().getResources().getStringArray(R.array.faq_titles);
        getActivity().getResources().getStringArray(R.array.faq_links);

        DoubleTextViewListAdapter dtva = new DoubleTextViewListAdapter(getActivity());
        listView.setAdapter(dtva);
        // Taps come back to onItemClick with the row position.
        listView.setOnItemClickListener(this);

        this.links = activity.getResources().getStringArray(R.array.faq_links);

        return R.layout.view_learnmore;
    }

    @Override
    protected final String resolveDialog(String dialog) {
        return null;
    }

    @Override
    protected final void onShow() {
        // Nothing to do
    }

    @Override
    protected final void onHide() {
    }

    @Override
    protected final void onDestroyView() {
    }

    @Override
    protected final void onSaveState(Bundle state) {
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
		final int currentPosition = position;

        // A position outside the link array does nothing; for example, with more titles than
        // links, the extra rows open nothing.
        if(links == null || currentPosition < 0 || currentPosition >= links.length)
        {
            return;
        }
        FragmentActivity currentActivity = getActivity();
        // The link text goes through replacePlaceholders before it is opened, so row 0 opens
        // links[0] with its placeholders filled in.
        UiHelper.openUrl(currentActivity, UiHelper.replacePlaceholders((ContextWrapper) currentActivity, links[currentPosition]));
        // The tapped position is sent as the event value.
        TrackingHelper.getInstance().trackEvent(37, currentPosition);
	}

    @Override
    protected final void onResult(int requestCode, int resultCode)
    {
    }

    /**
     * Holds the text views of a list item
     */
    class ViewHolder
    {
        private final View itemView;
		private TextView titleView, descriptionView;
        /**
         * The views are looked up on first access and then cached, so each findViewById runs once
         * per inflated row, even when the row is recycled.
         */
        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
		
    	public TextView getTitleTextView()
    	{
    		if(titleView == null)
    			titleView = (TextView)itemView.findViewById(R.id.first_text);
    		
    		return titleView;
    	}
    	
    	public TextView getDescriptionTextView()
    	{
    		if(descriptionView == null)
    			descriptionView = (TextView)itemView.findViewById(R.id.descr_text);
    		
    		return descriptionView;
    	}
    }

    public class DoubleTextViewListAdapter extends BaseAdapter
    {
    	private final FragmentActivity activity;
    	private final String[] titles;
    	private final String[] descriptions;
    	/**
    	 * Both arrays are read once here, and the row count depends on titles alone.
    	 */
    	public DoubleTextViewListAdapter(FragmentActivity activity)
    	{
    		this.activity = activity;
    		titles = this.activity.getResources().getStringArray(R.array.faq_titles);
    		descriptions = this.activity.getResources().getStringArray(R.array.faq_descriptions);
    	}
    	
		@Override
		public Object getItem(int position) { return titles[position]; }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public int getCount() { return titles != null ? titles.length : 0; }

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
            ViewHolder holder;
			// Only a null view is inflated; a recycled view is expected to carry the ViewHolder
			// that is set as its tag below.
			if(view == null)
			{
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.doubletextview_list_item, null);

                holder = new ViewHolder(view);
                view.setTag(holder);
			}
            else
            {
                holder = (ViewHolder) view.getTag();
            }

			// If we have values to display
			if(position < titles.length && position < descriptions.length)
			{
                holder.getTitleTextView().setText(titles[position]);
                holder.getDescriptionTextView().setText(descriptions[position]);
			}
			else
			{
                // Rows beyond the end of descriptions are shown blank instead of indexing out of
                // range; for example, 5 titles and 4 descriptions leave row 4 empty.
                holder.getTitleTextView().setText("");
                holder.getDescriptionTextView().setText("");
			}
			
			return view;
		}
		
		@Override
		public boolean isEmpty()
		{
			// The adapter is empty exactly when titles has no entries.
			return this.getCount() == 0;
		}
    }
}
