/*
 * Shows the choghadiya screen inside the shared activity toolbar: it sets the title to CHOGHADIYA,
 * clears the subtitle, pads the title and hides the FAB. A two-tab TabLayout, DAY and NIGHT, is
 * paired with a ViewPager whose pages come from TabPagerAdapter, built with the tab count and the
 * key "CH". Tab taps move the pager and page swipes move the tab selection, so the two stay in
 * step.
 */
package org.talleria.nirnay;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment showing the day and night choghadiya tabs.
 */
public final class ChoghadiyaFragment extends android.support.v4.app.Fragment {

    /** The tab layout. */
    TabLayout tabLayout;

    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu runs and hides the calendar menu items.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_choghadiya, container, false);
        // Get the Toolbar
        Toolbar toolbar = ((Toolbar) getActivity().findViewById(R.id.toolbar));

        // Hide the FAB
        getActivity().findViewById(R.id.fab).setVisibility(View.GONE);

        TextView toolbarTitle = ((TextView) toolbar.findViewById(R.id.tbtvtitle));
        toolbarTitle.setText("CHOGHADIYA");

        TextView toolbarTitle2 = ((TextView) toolbar.findViewById(R.id.tbtvtitle2));
        // Clears any subtitle, such as the year that EclipseFragment writes there.
        toolbarTitle2.setText("");

        float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels, where the + 0.5f rounds to the nearest pixel. At density 2.0, p10
        // is 20 and p50 is 100.
        int p10 = (int) ((10 * scale) + 0.5f);
        int p50 = (int) ((50 * scale) + 0.5f);

        toolbarTitle.setPadding(0, p10, p50, 0);

        // This no-op listener replaces any click handler set on the shared toolbar, such as
        // EclipseFragment's year picker.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //Get Tab Layout Object
        tabLayout = (TabLayout) rootView.findViewById(R.id.chtabLayout);
        //Set Tab Text
        tabLayout.addTab(tabLayout.newTab().setText("DAY"));
        // The adapter is given the tab count, which is 2 here, so it builds one page for each tab.
        tabLayout.addTab(tabLayout.newTab().setText("NIGHT"));

        //Find Viewpager
        ViewPager viewpager = (ViewPager) rootView.findViewById(R.id.chviewPager);

        //Set PagerAdapter
        TabPagerAdapter adapter = new TabPagerAdapter
            (getChildFragmentManager(), tabLayout.getTabCount(), "CH");

        viewpager.setAdapter(adapter);


        /*
             A {@link ViewPager.OnPageChangeListener} that calls the given listener
             of {@link TabLayout} selection after setting the item
        */
        viewpager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        //Enable Tab Selection
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Keeps the pager on the tab the user tapped. Together with the page-change
                // listener, this keeps both directions synchronised.
                viewpager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Neither calendar menu item applies on this screen.
        menu.findItem(R.id.miCalendarList).setVisible(false);
        menu.findItem(R.id.miCalendar).setVisible(false);
    }

}
