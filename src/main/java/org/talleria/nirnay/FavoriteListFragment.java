/*
 * Shows one year's saved favorite calendar days as a list, read as Gson JSON from shared
 * preferences, filtered to the year and sorted by date. onCreateView sets up the toolbar year
 * picker, binds the list and calls loadFavorites. loadFavorites builds an adapter whose rows look
 * up notes in the notes database and offer share and note buttons. Picking a year from the toolbar
 * stores it in selectedYear and reloads the list. onItemClick expands the tapped row and collapses
 * the one it expanded before, tracked in selectedItemView.
 */
package org.talleria.nirnay;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.talleria.nirnay.beans.CalendarData;
import org.talleria.nirnay.utils.NoteEditorDialog;
import org.talleria.nirnay.utils.NotesDbAdapter;

public final class  FavoriteListFragment extends Fragment implements AdapterView.OnItemClickListener
{
    ListView favoritesList;
    android.view.View rootView;
    Context context;
    org.talleria.nirnay.utils.CalendarFavorites sorter;
    /**
     * Patterns used by getView to turn a row's shown date, such as "Monday, 5 Feb 2024" in an
     * English locale, into the "2024-02-05" key used to look up notes.
     */
    final SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEEE, d MMM yyyy");
    final SimpleDateFormat storageDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    FavoritesAdapter favoritesAdapter;
    /**
     * The row onItemClick last expanded; it is null until the first tap, so there is nothing to
     * collapse then.
     */
    View selectedItemView;
    private int selectedYear;
    List<CalendarData> favorites;
    /**
     * Overwritten with each row's date as rows are drawn, so it holds the date of the row drawn
     * most recently.
     */
    String selectedDisplayDate = "";
    String lastText = "";

    /**
     * Hides the calendar and calendar-list menu items on this screen. It runs only because
     * onCreate calls setHasOptionsMenu(true).
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.miCalendarList).setVisible(false);
        menu.findItem(R.id.miCalendar).setVisible(false);

    }
    /**
     * Rebuilds the list for one year: it decodes every stored favorite, keeps those for the year,
     * sorts them by date and installs a new adapter. When the stored list is missing it shows a
     * toast and stops.
     */
    protected void loadFavorites(int year) {

        final SimpleDateFormat storageFormat = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat displayFormat = new SimpleDateFormat("EEEE, d MMM yyyy");
        SharedPreferences preferences = this.context.getSharedPreferences("CALENDAR_APP", Context.MODE_PRIVATE);
        ArrayList<CalendarData> loaded = null;
        // If the preference key is absent, loaded stays null and the null branch below is taken.
        if (preferences.contains("Calendar_Favorite")) {
            String json = preferences.getString("Calendar_Favorite", null);
            List<CalendarData> stored = Arrays.asList(new Gson().fromJson(json, CalendarData[].class));
            ArrayList<CalendarData> filtered = new ArrayList<>(stored);
            // keep only the favorites of the requested year
            Iterator<CalendarData> iterator = filtered.iterator();
            while (iterator.hasNext()) {
                // Matches the year as a substring of the whole date text. Year 2024 keeps "Monday,
                // 5 Feb 2024", and so does any date text that contains those digits anywhere else.
                if (!iterator.next().getCalDate().contains(String.valueOf(year))) {
                    iterator.remove();
                }
            }
            // sort by date
            Collections.sort(filtered, new Comparator<CalendarData>() {
                @Override
                public int compare(CalendarData first, CalendarData second) {
                    try {
                        // Each date is reparsed and written as yyyy-MM-dd, so plain string order
                        // matches date order. For example "2024-02-05" sorts before "2024-11-30",
                        // although "Monday…" would sort after "Saturday…" as display text.
                        return storageFormat.format(displayFormat.parse(first.getCalDate()))
                                .compareTo(storageFormat.format(displayFormat.parse(second.getCalDate())));
                    } catch (ParseException e) {
                        // An unparsable date compares equal to the other date, and
                        // Collections.sort is stable, so such entries keep their relative order.
                        return 0;
                    }
                }
            });
            loaded = filtered;
        }
        favorites = loaded;
        // favorites is null only when the key was never stored. The early return leaves the list's
        // existing adapter and click listener as they were.
        if (favorites == null) {
            android.widget.Toast.makeText(this.context, "No Favorites", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty year still gets an adapter, so the empty view set in onCreateView is shown
        // alongside the toast.
        if (favorites.size() == 0) {
            android.widget.Toast.makeText(this.context, "No Favorites", android.widget.Toast.LENGTH_SHORT).show();
        }
        // favoritesList must already be bound, which is why onCreateView looks it up before
        // calling this method.
        favoritesList.setOnItemClickListener(this);

        if (favorites != null) {
            favoritesAdapter = new FavoritesAdapter(this.context, favorites) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    convertView = super.getView(position, convertView, parent);
                    final TextView tvDate = (TextView) convertView.findViewById(R.id.tvFavDate);
                    final TextView tvNote = (TextView) convertView.findViewById(R.id.tvCalNotes);
                    // Alternates white and the calendar background colour by row position.
                    convertView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : getResources().getColor(R.color.colorCalendarBG));
                    selectedDisplayDate = tvDate.getText().toString();
                    String dbDate = "";
                    try {
                        // If parsing fails, the stack trace is printed and dbDate stays empty.
                        dbDate = storageDateFormat.format(displayDateFormat.parse(tvDate.getText().toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The notes database is opened and closed once for every row drawn, including
                    // redraws after notifyDataSetChanged.
                    NotesDbAdapter notesDbAdapter = new NotesDbAdapter(getActivity());
                    notesDbAdapter.open();
                    String noteText = notesDbAdapter.getBodiesByTitle(dbDate);
                    notesDbAdapter.database.close();
                    tvNote.setText(noteText != "" ? "Notes: " + noteText : noteText);
                    ImageView ivNotes_ = (ImageView) convertView.findViewById(R.id.ivFavNotes);

                    // The share text is the tithi line followed by the text line. The click
                    // handler puts the date in front of it.
                    final String share = ((TextView) convertView.findViewById(R.id.tvFavTithi)).getText().toString() + "\n" + ((TextView) convertView.findViewById(R.id.tvFavText)).getText().toString();
                    // A final copy of the row view, so the anonymous note listener can capture it.
                    final  View convertView_ = convertView;
                    ImageView ivShare = (ImageView) convertView.findViewById(R.id.ivCalShare);
                    ivShare.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT,  tvDate.getText().toString() + "\n" + share);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, "Share to.."));
                        }
                    });

                    ivNotes_.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // Passes the date, the note text as shown (including any "Notes: "
                            // prefix) and the row view.
                            new NoteEditorDialog(context,tvDate.getText().toString(),tvNote.getText().toString(),convertView_);
                        }
                    });
                    return convertView;
                }
            };
            favoritesList.setAdapter(favoritesAdapter);
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        rootView = inflater.inflate(org.talleria.nirnay.R.layout.fragment_favorite_list, container, false);
        this.context = getActivity();
        final Toolbar toolbar =
                (Toolbar) getActivity().findViewById(org.talleria.nirnay.R.id.toolbar);
        android.view.View btnFav = (android.view.View) getActivity().findViewById(org.talleria.nirnay.R.id.fab);
        btnFav.setVisibility(android.view.View.GONE);
        // selectedYear is reset on every view creation, so the check below always replaces it with
        // today's year. A year picked earlier is not kept when the view is recreated.
        selectedYear = 0;

        if (selectedYear == 0) {
            selectedYear = com.prolificinteractive.materialcalendarview.CalendarDay.today().getYear();
        }
        float density = getContext().getResources().getDisplayMetrics().density;
        android.view.View tbtvTitle = toolbar.findViewById(R.id.tbtvtitle);
        // Converts 50dp to pixels, rounding half up. At density 2.0 this gives 50 × 2 + 0.5 =
        // 100.5, truncated to 100.
        tbtvTitle.setPadding(0, 0,  (int) (50.0f * density + 0.5f), 0);
        View tbTitle2 = toolbar.findViewById(R.id.tbtvtitle2);
        tbTitle2.setPadding(0, 0,  (int) (50.0f * density + 0.5f), 0);
        ((TextView)toolbar.findViewById(R.id.tbtvtitle)).setText("FAVORITES");
        ((TextView)toolbar.findViewById(R.id.tbtvtitle2)).setText(String.valueOf(selectedYear));
        toolbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final org.talleria.nirnay.utils.YearPickerFragment yearPickerFragment = new org.talleria.nirnay.utils.YearPickerFragment();
                // The picker opens on the current selectedYear. Its listener updates the toolbar
                // subtitle and reloads the favorites for the chosen year.
                org.talleria.nirnay.utils.YearPickerFragment obj = org.talleria.nirnay.utils.YearPickerFragment.newInstance(selectedYear);
                obj.listener = new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        selectedYear = year;
                        TextView tbtvTitle2 = ((TextView)toolbar.findViewById(R.id.tbtvtitle2));
                        tbtvTitle2.setText(String.valueOf(selectedYear));
                        loadFavorites(selectedYear);
                        

                    }
                };
                // The picker is shown through the activity's framework FragmentManager, not the
                // support one.
                obj.show(getActivity().getFragmentManager(), "Date Picker");

            };

        });

        selectedItemView = null;
        this.sorter = new org.talleria.nirnay.utils.CalendarFavorites();
        // The list and its empty view are bound before loadFavorites runs, because loadFavorites
        // sets the listener and adapter on favoritesList.
        this.favoritesList = (ListView) rootView.findViewById(R.id.lvFavList);
        View emptyElement = rootView.findViewById(R.id.empty);
        this.favoritesList.setEmptyView(emptyElement);

        loadFavorites(selectedYear);
        return rootView;

    }

    /**
     * Collapses the previously expanded row by hiding its detail text, events, notes and action
     * icons and restoring its "more" icon. It then expands the tapped row the opposite way and
     * remembers it for the next tap.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (selectedItemView != null) {
            View text = selectedItemView.findViewById(R.id.tvFavText);
            text.setVisibility(View.GONE);
            View extint = selectedItemView.findViewById(R.id.tvFavEvents);
            extint.setVisibility(View.GONE);
            View notes = selectedItemView.findViewById(R.id.tvCalNotes);
            notes.setVisibility(View.GONE);
            View note_icon = selectedItemView.findViewById(R.id.ivFavNotes);
            note_icon.setVisibility(View.GONE);
            View fav_icon = selectedItemView.findViewById(R.id.ivFavFavourite);
            fav_icon.setVisibility(View.GONE);
            View share_icon = selectedItemView.findViewById(R.id.ivCalShare);
            share_icon.setVisibility(View.GONE);
            View more_icon = selectedItemView.findViewById(R.id.ivCalMore);
            more_icon.setVisibility(View.VISIBLE);

        }
        v.findViewById(R.id.tvFavText).setVisibility(View.VISIBLE);
        v.findViewById(R.id.tvFavEvents).setVisibility(View.VISIBLE);
        v.findViewById(R.id.tvCalNotes).setVisibility(View.VISIBLE);
        v.findViewById(R.id.ivCalShare).setVisibility(View.VISIBLE);
        v.findViewById(R.id.ivFavFavourite).setVisibility(View.VISIBLE);
        v.findViewById(R.id.ivFavNotes).setVisibility(View.VISIBLE);
        v.findViewById(R.id.ivCalMore).setVisibility(View.GONE);
        selectedItemView = v;
        ((BaseAdapter) favoritesList.getAdapter()).notifyDataSetChanged();



    }

}
