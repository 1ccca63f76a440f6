/*
 * Shows a year's eclipses in two tabs, solar and lunar, and lets the user change the year by
 * tapping the toolbar. The year is read from the toolbar's tbtvyear text and copied into the
 * subtitle. When a new year is picked, it is written back to tbtvyear and a new TabPagerAdapter,
 * keyed "EC", replaces the old one, so pages that read the toolbar year when created see the new
 * value. The selected tab index is kept as text in the toolbar's tvtabno view, and the pager
 * returns to that tab after the adapter is swapped.
 */
package org.talleria.nirnay;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import org.talleria.nirnay.utils.YearPickerFragment;

/**
 * The Class EclipseFragment.
 */
public final class EclipseFragment extends android.support.v4.app.Fragment {

    /**
     * The tab layout.
     */
    TabLayout tabLayout;

    /** The year. */
    private int year;

    /** The root view. */
    View rootView;

    /** The toolbar. */
    Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.eclipse, container, false);

        toolbar = ((Toolbar) getActivity().findViewById(R.id.toolbar));

        // Hide the FAB
        getActivity().findViewById(R.id.fab).setVisibility(View.GONE);


        // Converts 50dp to pixels, rounding to the nearest pixel. At density 3.0, p50 is 150.
        float scale = getContext().getResources().getDisplayMetrics().density;
        int p50 = (int) ((50 * scale) + 0.5f);

        TextView toolbarTitle = ((TextView) toolbar.findViewById(R.id.tbtvtitle));
        toolbarTitle.setText("ECLIPSE");

        TextView toolbarYear = ((TextView) toolbar.findViewById(R.id.tbtvyear));
        String tbYearText = toolbarYear.getText().toString();

        TextView toolbarSubtitle = ((TextView) toolbar.findViewById(R.id.tbtvtitle2));
        // The subtitle repeats the year currently shown in the toolbar.
        toolbarSubtitle.setText(tbYearText);

        toolbarTitle.setPadding(0, 0, p50, 0);

        toolbar.findViewById(R.id.tbtvtitle2).setPadding(0, 0, p50, 0);

        // toolbarTitle now refers to the tvtabno view, which holds the selected tab index as text.
        toolbarTitle = ((TextView) toolbar.findViewById(R.id.tvtabno));

        String tbtabnoText = toolbarTitle.getText().toString();

        //Get Tab Layout Object
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        //Set Tab Text
        tabLayout.addTab(tabLayout.newTab().setText("SOLAR (SURYA GRAHAN)"));
        tabLayout.addTab(tabLayout.newTab().setText("LUNAR (CHANDRA GRAHAN)"));

        //Find Viewpager
        final ViewPager viewpager = (ViewPager) rootView.findViewById(R.id.viewPager);

        //Set PagerAdapter
        final TabPagerAdapter adapter = new TabPagerAdapter
            (getChildFragmentManager(), tabLayout.getTabCount(), "EC");

        // Throws NumberFormatException if the toolbar year text is not a number.
        year = Integer
            .valueOf(tbYearText);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                YearPickerFragment pickerFrag = new YearPickerFragment();
                pickerFrag = YearPickerFragment.newInstance(year);
                // The listener uses only the year from the picker and ignores the month and day.
                pickerFrag.listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                        year = y;
                        TextView toolbarYear = ((TextView) toolbar.findViewById(R.id.tbtvyear));
                        toolbarYear.setText(String.valueOf(year));
                        // A new adapter is installed instead of updating the old one, so the pages
                        // are rebuilt and pick up the newly written year.
                        TabPagerAdapter adapter = new TabPagerAdapter
                            (getChildFragmentManager(), tabLayout.getTabCount(), "EC");
                        viewpager.setAdapter(adapter);
                        TextView toolbarTabno = ((TextView) toolbar.findViewById(R.id.tvtabno));
                        // tvtabno holds the index written by onTabSelected. For example, "1"
                        // returns the pager to the lunar tab after the adapter swap.
                        int tabno = Integer
                            .valueOf(toolbarTabno.getText().toString());
                        viewpager.setCurrentItem(tabno);
                    }
                };
                // The picker is shown through the activity's platform fragment manager, not this
                // fragment's support manager.
                pickerFrag.show(getActivity().getFragmentManager(), "Date Picker");
            }
        });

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
                TextView toolbarTitle1 = ((TextView) toolbar.findViewById(R.id.tvtabno));
                // Saves the tab index so the year-change handler can restore the same tab.
                toolbarTitle1.setText(String.valueOf(tab.getPosition()));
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

}
