/*
 * Builds the about screen: it inflates its own layout, hides the host activity's floating button,
 * retitles the shared toolbar, and shows HTML text read from the local database table tblabout.
 * The toolbar and button belong to the host activity, so the fragment resets them each time its
 * view is created. Its menu callback hides both calendar items.
 */
package org.talleria.nirnay;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.talleria.nirnay.utils.CalendarDbAdapter;

public final class AboutFragment extends android.support.v4.app.Fragment {
    View aboutView;

    public AboutFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu below is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        aboutView = inflater.inflate(R.layout.fragment_about, container, false);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        View actionButton = getActivity().findViewById(R.id.fab);
        actionButton.setVisibility(View.GONE);

        TextView tvInlineMonth = (TextView) toolbar.findViewById(R.id.tbtvtitle);
        tvInlineMonth.setText("ABOUT");

        TextView tvInlineDisplaySettings = (TextView) toolbar.findViewById(R.id.tbtvtitle2);
        tvInlineDisplaySettings.setText("");

        float density = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounding by adding 0.5 before the int cast. At density 2.0 the
        // top padding is 20 px and the right padding is 100 px.
        tvInlineMonth.setPadding(0, (int) (10.0F * density + 0.5F), (int) (density * 50.0F + 0.5F), 0);

        // Installs a no-op listener, replacing whatever listener another screen put on the shared
        // toolbar.
        toolbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // Toolbar clicks do nothing on this screen
            }
        });

        TextView tvAbout = (TextView) aboutView.findViewById(R.id.tvaboutus);

        CalendarDbAdapter mDbHelper = new CalendarDbAdapter(getActivity());
        mDbHelper.open();

        // Distinct query over every row of tblabout, asking only for the id and text columns.
        Cursor vCursor = mDbHelper.database.query(true,
                "tblabout", new String[]{"_id",
                        "aboutus"}, null,
                null, null, null, null, null);

        if (vCursor != null) {
            vCursor.moveToFirst();

        }

        int columnIndex = vCursor.getColumnIndex("aboutus");
        String about = "";

        vCursor.moveToFirst();
        // Each row overwrites about, so the last row returned wins. With no rows, the text view
        // ends up empty.
        while (!vCursor.isAfterLast()) {
            about = vCursor.getString(columnIndex);
            vCursor.moveToNext();
        }

        vCursor.close();
        mDbHelper.dbHelper.close();

        // Renders the stored markup as styled text instead of showing the raw tags.
        tvAbout.setText(Html.fromHtml(about));

        return aboutView;
    }


    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.miCalendar).setVisible(false);
        menu.findItem(R.id.miCalendarList).setVisible(false);
    }

}
