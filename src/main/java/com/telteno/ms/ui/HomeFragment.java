package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;
import com.telteno.ms.ui.pagenavigation.NavigationGridManager;

/**
 * The home page: the grid of feature tiles, built by NavigationGridManager.
 */
public class HomeFragment extends BaseFeatureView {
    private NavigationGridManager gridManager;

    public HomeFragment() {
    }

    @Override
    final String getPrefix() {
        return "homefragment";
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        gridManager = new NavigationGridManager(activity, activity.pageNavigator,
                (ViewGroup) view.findViewById(R.id.home_grid));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The licence state may have changed while away: tiles are shown, dimmed or left out anew.
        gridManager.refreshItems();
    }
}
