/*
 * Lists the festival days of one year, read from per-year JSON data, either one month at a time or
 * the whole year, with notes, sharing and favourites on each day. A hidden MaterialCalendarView
 * acts as the month cursor. Picker choices, the floating button and horizontal swipes move it, and
 * its month-change callback updates month, year and the title before starting a FestivalLoader.
 * Each loader builds fresh row maps and CalendarData entries on a worker thread from the JSON and
 * the notes database. Then, on the UI thread, it installs them, binds them through a SimpleAdapter
 * and writes the title, subtitle, month and year into toolbar text views. onCreateView reads that
 * month and year back, so the loader's writes carry the position to the next time the view is
 * created.
 */
package org.talleria.nirnay;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.talleria.nirnay.beans.CalendarData;
import org.talleria.nirnay.utils.CalendarDbAdapter;
import org.talleria.nirnay.utils.CalendarFavorites;
import org.talleria.nirnay.utils.MonthYearPickerFragment;
import org.talleria.nirnay.utils.NoteEditorDialog;
import org.talleria.nirnay.utils.NotesDbAdapter;
import org.talleria.nirnay.utils.YearPickerFragment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own touch, row-click and month-change listener, so the list, its empty view and
 * the calendar all report back to the methods below.
 */
public final class FestivalFragment2 extends Fragment
        implements View.OnTouchListener,
        AdapterView.OnItemClickListener,
        OnMonthChangedListener {

    /**
     * Captured in onCreate and used for dialogs, database adapters and favourites, including from
     * inside the loader.
     */
    Activity activity;
    /**
     * The row whose detail views are currently expanded; null until the first tap and reset in
     * each onCreateView.
     */
    View selectedItemView;
    CalendarFavorites favouriteStore;
    TabLayout tabLayout;
    Toolbar toolbar;
    /**
     * Row maps for the SimpleAdapter, keyed Date, Tithi, remark1, remark2 and notes; onPostExecute
     * replaces this list with a loader's list rather than editing it.
     */
    ArrayList<HashMap<String, String>> festivalMaps = new ArrayList<HashMap<String, String>>();
    View rootView;
    private ListView listView;
    private MaterialCalendarView calendarView;
    /**
     * Zero-padded yyyy-MM-dd form of the date being shown, produced by parsing and re-formatting,
     * and the source of monthTitle.
     */
    private String isoDate;
    /**
     * Zero-based as in CalendarDay, so 2 means March, which is why date strings and JSON keys add
     * one to it.
     */
    private int month;
    private int year;
    private int day;
    /**
     * The month in force when the view was created; onPostExecute scrolls the list only while that
     * month is shown.
     */
    private int currentMonth;
    private String selectedNotes = "";
    private String selectedDate = "";
    private String monthTitle = "";
    /**
     * Static, so it outlives a single fragment instance; the loader passes it to the JSON loader
     * to pick the year's data, and every place that changes year refreshes it.
     */
    private static String selectedYear = "";
    private SimpleDateFormat dayMonthFormat;
    /**
     * Both are built in onCreateView: isoFormat reads and writes yyyy-MM-dd keys used by the JSON
     * and the notes, displayFormat gives row dates such as Tuesday, 5 Mar 2024.
     */
    SimpleDateFormat isoFormat;
    SimpleDateFormat displayFormat;
    // Calendar entries behind the list rows
    List<CalendarData> calendarDataList = new ArrayList<CalendarData>();
    // Tab position, Monthly Festivals/Annual Festivals
    int mode = 0;

    /**
     * Called when the calendar moves to another month, whether by setCurrentDate, goToNext or
     * goToPrevious; in monthly mode it is the path by which month navigation reaches the loader.
     */
    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        try {
            // CalendarDay months are zero-based, so one is added; parsing then formatting pads the
            // parts, e.g. year 2024, month 2, day 5 gives 2024-3-5, then 2024-03-05, and
            // monthTitle becomes March 2024.
            isoDate = isoFormat.format(isoFormat.parse(String.valueOf(date.getYear()) + "-" +
                    String.valueOf(date.getMonth() + 1) + "-" + String.valueOf(date.getDay())));
            monthTitle = new SimpleDateFormat("MMMM yyyy").format(isoFormat.parse(isoDate));
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // Only a year change rewrites selectedYear, which makes the next load read a different
        // year's JSON.
        if (year != date.getYear()) {
            year = date.getYear();
            selectedYear = String.valueOf(year);
        }
        month = date.getMonth();
        // The floating button jumps back to today's month, so it is hidden while the shown month
        // and year already match today's.
        if (month == CalendarDay.today().getMonth() &&
                year == CalendarDay.today().getYear()) {
            getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
        } else {
            getActivity().findViewById(R.id.fab).setVisibility(View.VISIBLE);
        }

        // Each change starts a new loader with its own row lists; whichever loader finishes last
        // sets what the list shows.
        new FestivalLoader().execute();
    }

    /**
     * Enables the options menu so onPrepareOptionsMenu and onOptionsItemSelected run, and keeps
     * the host activity for the loader and dialogs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_festivals, container, false);
        // The toolbar and floating button belong to the host activity rather than this fragment's
        // layout, so their text survives when this view is recreated.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);

        selectedItemView = null; // set the base to be null
        toolbar.findViewById(R.id.tbtvtitle).setPadding(0, 0, 0, 0);
        toolbar.findViewById(R.id.tbtvtitle2).setPadding(0, 0, 0, 0);

        // Switching tabs sets mode and reloads; tab 0 also rebuilds isoDate and monthTitle from
        // the stored year, month and day and moves the calendar back to that month.
        TabLayout.OnTabSelectedListener tabListener = (TabLayout.OnTabSelectedListener) new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                switch (tab.getPosition()) {
                    case 0:
                        mode = 0;
                        try {
                            // day + 1 restores today's day of month, since day is kept one below
                            // it.
                            isoDate = isoFormat.format(isoFormat.parse((String.valueOf(year) + "-" +
                                    String.valueOf(month+1) + "-" + String.valueOf(day + 1))));
                            monthTitle = new SimpleDateFormat("MMMM yyyy").format(isoFormat.parse(isoDate));
                            // When this moves the calendar to a different page, onMonthChanged
                            // starts a load as well as the one below.
                            calendarView.setCurrentDate(
                                    CalendarDay.from(year, month, day));
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }

                        new FestivalLoader().execute();
                        break;

                    case 1:
                        // Annual mode leaves month untouched, so going back to tab 0 returns to
                        // the month last shown.
                        mode = 1;
                        new FestivalLoader().execute();
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        };

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.addTab(tabLayout.newTab().setText("Monthly Festivals"));
        tabLayout.addTab(tabLayout.newTab().setText("Annual Festivals"));
        // The tabs are added before the listener is attached, so selecting the first tab while
        // adding it does not trigger a load.
        tabLayout.setOnTabSelectedListener(tabListener);

        // The formats are created here, before any loader or month-change callback can use them.
        isoFormat = new SimpleDateFormat("yyyy-MM-dd");
        displayFormat = new SimpleDateFormat("EEEE, d MMM yyyy");
        dayMonthFormat = new SimpleDateFormat("d MMMM");
        calendarView = (MaterialCalendarView) rootView.findViewById(R.id.calendarView);

        // Limit the calendar to the years stored in the database
        Calendar minDate = Calendar.getInstance();
        CalendarDbAdapter calendarDb = new CalendarDbAdapter(activity);
        calendarDb.open();
        int minYear = calendarDb.getMinYear();
        int maxYear = calendarDb.getMaxYear();
        // The database is closed as soon as both bounding years are read.
        calendarDb.dbHelper.close();
        // The range runs from 1 January of the earliest year to 31 December of the latest;
        // Calendar months 0 and 11 are January and December.
        minDate.set(minYear, 0, 1);
        Calendar maxDate = Calendar.getInstance();
        maxDate.set(maxYear, 11, 31);
        calendarView.state().edit().setMinimumDate(minDate.getTime()).setMaximumDate(maxDate.getTime()).commit();

        // The calendar stays hidden; it only holds the shown month and reports moves through
        // onMonthChanged, registered on the next line.
        calendarView.setVisibility(View.GONE);
        calendarView.setOnMonthChangedListener(this);
        // Month and year come from the toolbar text the last monthly load wrote, so a recreated
        // view reopens on the same month; the text must be a plain integer or Integer.valueOf
        // throws.
        currentMonth = month = Integer.valueOf(((TextView) toolbar.findViewById(R.id.tbtvmonth)).getText().toString());
        year = Integer.valueOf(((TextView) toolbar.findViewById(R.id.tbtvyear)).getText().toString());

        listView = (ListView) rootView.findViewById(R.id.lvFestivals);
        View emptyView = rootView.findViewById(R.id.empty);
        // The empty view gets the same touch listener as the list, so swipes still change month
        // when a month has no festival rows.
        emptyView.setOnTouchListener(FestivalFragment2.this);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);

        rootView.findViewById(R.id.llFesCal).setVisibility(View.GONE);
        favouriteStore = new CalendarFavorites();

        CalendarDay today = CalendarDay.today();
        // A stored year of 0 falls back to the current year.
        if (year == 0) {
            year = today.getYear();
        }
        // A stored month of 50 is replaced by today's month, but only when the year is the current
        // one.
        if (month == 50 && year == today.getYear()) {
            currentMonth = month = today.getMonth();
        }

        // day is one below today.getDay(). It positions the calendar and scrolls the list at
        // onPostExecute.
        day = today.getDay() - 1;
        selectedYear = String.valueOf(year);

        try {
            // Uses today's day of month rather than day, so isoDate names today's date number
            // within the stored month and year.
            isoDate = isoFormat.format(isoFormat.parse((String.valueOf(year) + "-" +
                    String.valueOf(month+1) + "-" + String.valueOf(today.getDay()))));
            monthTitle = new SimpleDateFormat("MMMM yyyy").format(isoFormat.parse(isoDate));
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // Tapping the toolbar opens the picker that suits the mode: month and year in monthly
        // mode, year only in annual mode.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mode == 0) {

                    MonthYearPickerFragment newFragment = new MonthYearPickerFragment().newInstance(month, year);
                    newFragment.listener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int chosenYear, int chosenMonth,
                                              int chosenDay) {
                            // Only the chosen month and year are used; moving the calendar fires
                            // onMonthChanged, which updates the state and reloads.
                            calendarView.setCurrentDate(
                                    CalendarDay.from(chosenYear, chosenMonth, day));
                        }
                    };

                    newFragment.show(getActivity().getFragmentManager(), "Date Picker");
                } else {
                    if (mode == 1) {

                        YearPickerFragment newFragment = new YearPickerFragment().newInstance(year);
                        newFragment.listener = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int chosenYear, int chosenMonth,
                                                  int chosenDay) {
                                // Annual mode has no calendar step, so the year and selectedYear
                                // are set here and the load is started directly.
                                year = chosenYear;
                                selectedYear = String.valueOf(year);
                                new FestivalLoader().execute();

                            }
                        };

                        newFragment.show(getActivity().getFragmentManager(), "Date Picker");

                    }
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // today is the CalendarDay captured when the view was built; the move is skipped
                // when the shown month and year already match it, and otherwise reaches the loader
                // through onMonthChanged.
                if (year != today.getYear() || month != today.getMonth()) {
                    calendarView.setCurrentDate(
                            CalendarDay.from(today.getYear(), today.getMonth(), day));
                }
            }
        });

        // A calendar starting on today's month would not fire a month change, so the load starts
        // directly; for any other month, moving the calendar leads to the load through
        // onMonthChanged.
        if (month == today.getMonth() && year == today.getYear()) {
            new FestivalLoader().execute();
        } else {
            calendarView.setCurrentDate(
                    CalendarDay.from(year, month, day));
        }


        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

        // Keeps at most one row expanded: the previous row's text, notes and action icons are
        // hidden and its more icon shown again.
        if (selectedItemView != null) {
            selectedItemView.findViewById(R.id.tvFestivalText).setVisibility(View.GONE);
            selectedItemView.findViewById(R.id.tvCalNotes).setVisibility(View.GONE);
            selectedItemView.findViewById(R.id.ivCalNotes).setVisibility(View.GONE);
            selectedItemView.findViewById(R.id.ivCalFavourite).setVisibility(View.GONE);
            selectedItemView.findViewById(R.id.ivCalShare).setVisibility(View.GONE);
            selectedItemView.findViewById(R.id.ivCalMore).setVisibility(View.VISIBLE);
        }

        // The tapped row gets the reverse, then becomes the remembered row so the next tap can
        // collapse it.
        v.findViewById(R.id.tvFestivalText).setVisibility(View.VISIBLE);
        v.findViewById(R.id.tvCalNotes).setVisibility(View.VISIBLE);
        v.findViewById(R.id.ivCalShare).setVisibility(View.VISIBLE);
        v.findViewById(R.id.ivCalFavourite).setVisibility(View.VISIBLE);
        (v.findViewById(R.id.ivCalNotes)).setVisibility(View.VISIBLE);
        v.findViewById(R.id.ivCalMore).setVisibility(View.GONE);
        selectedItemView = v;
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The calendar menu item replaces this fragment with FestivalFragment in the activity's
     * content frame; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.miCalendar) {

            FestivalFragment fragment = new FestivalFragment();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the list menu item and shows the calendar one, so only the switch to FestivalFragment
     * is offered here.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.miCalendarList).setVisible(false);
        menu.findItem(R.id.miCalendar).setVisible(true);
    }

    /**
     * A new instance is created for each load, so the range texts and counters below start empty
     * every time; loadFestivals runs on a worker thread and onPostExecute binds its result.
     */
    final class FestivalLoader extends AsyncTask {
        // The load fills its own copies of the row lists, and onPostExecute hands them to the
        // list, so the rows on screen never change under it off the UI thread.
        ArrayList<HashMap<String, String>> festivalMaps = new ArrayList<>(FestivalFragment2.this.festivalMaps);
        List<CalendarData> calendarDataList = new ArrayList<>(FestivalFragment2.this.calendarDataList);
        String noteText = "";
        String muhurat = "";
        String festivalText = "";
        String placeholderText = "";
        /**
         * monthRange and samvatRange collect at most the first two distinct Month and samvat
         * values met in the rows, joined by a dash, for the toolbar subtitle.
         */
        String monthRange = "";
        int monthCount = 0;
        String samvatRange = "";
        int samvatCount = 0;

        /**
         * Built with the stored activity when the loader is created; shown in onPreExecute and
         * dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog = new ProgressDialog(activity, R.style.MyDialogTheme);

        /**
         * Loads the JSON for selectedYear, empties the loader's row lists and refills them with
         * one map and one CalendarData for each day that has festivals; it returns null.
         */
        private Boolean loadFestivals() {

            CalendarJsonLoader j = new CalendarJsonLoader();
            JSONArray jsonArray = j.loadJson(activity, selectedYear);
            festivalMaps.clear();
            calendarDataList.clear();

            if (mode == 0) {
                try {
                    // The year array holds one object per month at the zero-based index, keyed by
                    // the one-based month number, e.g. month 2 reads element 2 under the key 3.
                    jsonArray = jsonArray.getJSONObject(month).getJSONArray(String.valueOf(month + 1));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Per-row texts are reset so one day's festivals, muhurat or notes never carry
                    // into the next day.
                    noteText = "";
                    festivalText = "";
                    muhurat = "";
                    JSONObject obj = null;
                    try {
                        obj = jsonArray.getJSONObject(i);
                        String date = obj.getString("Date");

                        // Example: Month values A, A, B, C give A after the first row, no change
                        // for the second A, A-B after B, and C is ignored because monthCount has
                        // reached 2; samvatRange follows the same rule.
                        if (!monthRange.equals(obj.getString("Month"))) {
                            if (monthCount < 2) {
                                monthRange = monthCount == 1
                                        ? monthRange + "-" + obj.getString("Month")
                                        : obj.getString("Month");
                                monthCount++;
                            }
                        }

                        if (!samvatRange.equals(obj.getString("samvat"))) {
                            if (samvatCount < 2) {
                                samvatRange = samvatCount == 1
                                        ? samvatRange + "-" + obj.getString("samvat")
                                        : obj.getString("samvat");
                                samvatCount++;
                            }
                        }

                        // Days without a Festivals array produce no row, so the list holds only
                        // festival days.
                        if (obj.has("Festivals")) {
                            JSONArray festivalArray = obj.getJSONArray("Festivals");

                            // festivalText gains a name, description and line break per festival,
                            // while remark1 joins only the names, e.g. festivals X and Y give
                            // remark1 X, Y.
                            festivalText = "\nFestival: ";
                            String remark1 = "";

                            for (int j1 = 0; j1 < festivalArray.length(); j1++) {
                                JSONObject felament = festivalArray.getJSONObject(j1);

                                festivalText = festivalText + felament.getString("FestivalName") +
                                        "\n" + felament.getString("Description") + "\n";
                                remark1 += j1 == 0 ? felament.getString("FestivalName") : ", " + felament.getString("FestivalName");
                            }

                            // Muhurat entries are read only on festival days, one line each of
                            // type, time and sub-muhurat.
                            if (obj.has("Muhrats")) {
                                JSONArray muhratArray = obj.getJSONArray("Muhrats");
                                muhurat = "\nMuhurat: ";

                                for (int j1 = 0; j1 < muhratArray.length(); j1++) {
                                    JSONObject muhratElament = muhratArray.getJSONObject(j1);
                                    muhurat = muhurat + muhratElament.getString("MuhratType") + ' ' +
                                            muhratElament.getString("MuhratTime") + ' ' +
                                            muhratElament.getString("SubMuhrat") + " \n";
                                }
                            }

                            // Notes are looked up by the raw yyyy-MM-dd date before it is
                            // reformatted below; the notes database is opened and closed for each
                            // row.
                            NotesDbAdapter mDbHelper = new NotesDbAdapter(getActivity());
                            mDbHelper.open();
                            noteText = mDbHelper.getBodiesByTitle(date);
                            mDbHelper.dbHelper.close();

                            if (noteText != "") {
                                selectedNotes = noteText;
                                noteText = "Notes: " + noteText;
                            }

                            // The tithi line reads Month Sud_vad Tithi, VS samvat.
                            String tithi = obj.getString("Month") + " " + obj.getString("Sud_vad")
                                    + " " + obj.getString("Tithi") + ", VS " + obj.getString("samvat");

                            // The CalendarData remark joins both remarks, the muhurat and the
                            // festival text, whereas the map's remark2 key receives only
                            // festivalText.
                            String remark2 = "\n" + obj.getString("remark1") + " " +
                                    obj.getString("remark2") + muhurat + festivalText;

                            String specialTithi = obj.getString("Specialtithi");

                            // Auspicious 2 adds two stars, 1 adds one, and any other value adds
                            // none.
                            String star = obj.getString("Auspicious").equals("2")
                                    ? " **"
                                    : obj.getString("Auspicious").equals("1")
                                    ? " *"
                                    : "";

                            String id = obj.getString("id");

                            HashMap<String, String> map = new HashMap<String, String>();
                            try {
                                String isoDateText = date;
                                // The ISO date becomes the display date, e.g. 2024-03-05 becomes
                                // Tuesday, 5 Mar 2024; if parsing fails the row keeps the ISO
                                // text.
                                date = displayFormat.format(isoFormat.parse(isoDateText));
                                dayMonthFormat.format(isoFormat.parse(isoDateText));
                                selectedDate = date;
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }

                            map.put("Date", date);
                            map.put("Tithi", tithi);
                            map.put("remark1", remark1);
                            map.put("remark2", festivalText);
                            map.put("notes", noteText);

                            // The map and the CalendarData are added together, so index i in both
                            // lists is the same day, which getView relies on.
                            festivalMaps.add(map);
                            CalendarData c = new CalendarData(Integer.parseInt(id),
                                    date, tithi, remark2, specialTithi, star, muhurat, festivalText, noteText);
                            calendarDataList.add(c);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            } else if (mode == 1) {

                // Annual mode walks all twelve months in order with the same per-day rules, so
                // rows run from January to December.
                JSONArray jsonMonthArray = null;
                for (int month1 = 0; month1 < 12; month1++) {
                    try {
                        jsonMonthArray = jsonArray.getJSONObject(month1).getJSONArray(String.valueOf(month1 + 1));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    for (int i = 0; i < jsonMonthArray.length(); i++) {
                        noteText = "";
                        festivalText = "";
                        muhurat = "";
                        JSONObject obj = null;
                        try {
                            obj = jsonMonthArray.getJSONObject(i);
                            String date = obj.getString("Date");

                            if (!monthRange.equals(obj.getString("Month"))) {
                                if (monthCount < 2) {
                                    monthRange = monthCount == 1
                                            ? monthRange + "-" + obj.getString("Month")
                                            : obj.getString("Month");
                                    monthCount++;
                                }
                            }

                            if (!samvatRange.equals(obj.getString("samvat"))) {
                                if (samvatCount < 2) {
                                    samvatRange = samvatCount == 1
                                            ? samvatRange + "-" + obj.getString("samvat")
                                            : obj.getString("samvat");
                                    samvatCount++;
                                }
                            }

                            if (obj.has("Festivals")) {
                                JSONArray festivalArray = obj.getJSONArray("Festivals");

                                festivalText = "\nFestival: ";
                                String remark1 = "";

                                for (int j1 = 0; j1 < festivalArray.length(); j1++) {
                                    JSONObject felament = festivalArray.getJSONObject(j1);

                                    festivalText = festivalText + felament.getString("FestivalName") +
                                            "\n" + felament.getString("Description") + "\n";
                                    remark1 += j1 == 0 ? felament.getString("FestivalName") : ", " + felament.getString("FestivalName");
                                }

                                if (obj.has("Muhrats")) {
                                    JSONArray muhratArray = obj.getJSONArray("Muhrats");
                                    muhurat = "\nMuhurat: ";

                                    for (int j1 = 0; j1 < muhratArray.length(); j1++) {
                                        JSONObject muhratElament = muhratArray.getJSONObject(j1);
                                        muhurat = muhurat + muhratElament.getString("MuhratType") + ' ' +
                                                muhratElament.getString("MuhratTime") + ' ' +
                                                muhratElament.getString("SubMuhrat") + " \n";
                                    }
                                }

                                NotesDbAdapter mDbHelper = new NotesDbAdapter(getActivity());
                                mDbHelper.open();
                                noteText = mDbHelper.getBodiesByTitle(date);
                                mDbHelper.dbHelper.close();

                                if (noteText != "") {
                                    selectedNotes = noteText;
                                    noteText = "Notes: " + noteText;
                                }

                                String tithi = obj.getString("Month") + " " + obj.getString("Sud_vad")
                                        + " " + obj.getString("Tithi") + ", VS " + obj.getString("samvat");

                                String remark2 = "\n" + obj.getString("remark1") + " " +
                                        obj.getString("remark2") + muhurat + festivalText;

                                String specialTithi = obj.getString("Specialtithi");

                                String star = obj.getString("Auspicious").equals("2")
                                        ? " **"
                                        : obj.getString("Auspicious").equals("1")
                                        ? " *"
                                        : "";

                                String id = obj.getString("id");

                                HashMap<String, String> map = new HashMap<String, String>();

                                try {
                                    String isoDateText = date;
                                    date = displayFormat.format(isoFormat.parse(isoDateText));
                                    dayMonthFormat.format(isoFormat.parse(isoDateText));
                                    selectedDate = date;
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }

                                map.put("Date", date);
                                map.put("Tithi", tithi);
                                map.put("remark1", remark1);
                                map.put("remark2", festivalText);
                                map.put("notes", noteText);

                                festivalMaps.add(map);
                                CalendarData c = new CalendarData(Integer.parseInt(id),
                                        date, tithi, remark2, specialTithi, star, muhurat, festivalText, noteText);
                                calendarDataList.add(c);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                    }
                }
            }

            return null;
        }

        /**
         * Reloads the stored favourites on every call and matches with CalendarData.equals; a null
         * list counts as no favourites.
         */
        public boolean isFavourite(CalendarData calendar) {
            List<CalendarData> favorites = favouriteStore.loadList(activity);
            if (favorites != null) {
                for (CalendarData cN : favorites) {
                    if (cN.equals(calendar))
                        return true;
                }
            }
            return false;
        }

        /**
         * Runs on a worker thread and only fills the loader's own lists, touching no views.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            return loadFestivals();
        }

        /**
         * Runs on the UI thread after the load: it hands the new lists to the fragment, binds them
         * and updates the toolbar for the current mode.
         */
        @Override
        protected void onPostExecute(Object result) {
            FestivalFragment2.this.festivalMaps = festivalMaps;
            FestivalFragment2.this.calendarDataList = calendarDataList;
            // The five keys map in order to the date, tithi, festival name, festival text and
            // notes views of each row.
            SimpleAdapter festivalAdapter =
                    new SimpleAdapter(activity, festivalMaps, R.layout.content_festival_layout,
                            new String[]{"Date", "Tithi", "remark1", "remark2", "notes"},
                            new int[]{R.id.tvFestivalDate, R.id.tvFestivalTithi, R.id.tvFestivalName, R.id.tvFestivalText, R.id.tvCalNotes}) {
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            // Return the view at the specified position within the list view
                            View itemView = super.getView(position, convertView, parent);
                            // Even positions are white and odd ones use the calendar background
                            // colour, so rows alternate.
                            itemView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : getResources().getColor(R.color.colorCalendarBG));

                            // This is the loader's list, parallel to the maps, so position selects
                            // the same day.
                            final CalendarData calendar = calendarDataList.get(position);

                            final ImageView isFavoriteImageView = (ImageView) itemView.findViewById(R.id.ivCalFavourite);
                            final TextView tvDate = (TextView) itemView.findViewById(R.id.tvFestivalDate);
                            final TextView tvNotes = (TextView) itemView.findViewById(R.id.tvCalNotes);
                            TextView tvTithi = (TextView) itemView.findViewById(R.id.tvFestivalTithi);
                            TextView tvFestivelName = (TextView) itemView.findViewById(R.id.tvFestivalText);
                            // The shared text is the date followed by the tithi and festival text
                            // bound in this row.
                            final String sharingInfo = tvTithi.getText().toString() + "\n" + tvFestivelName.getText().toString();

                            ImageView shareButton = (ImageView) itemView.findViewById(R.id.ivCalShare);
                            shareButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent share = new Intent();
                                    share.setAction(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_TEXT, tvDate.getText().toString() + "\n" + sharingInfo);
                                    share.setType("text/plain");
                                    startActivity(Intent.createChooser(share, "Share to.."));
                                }
                            });

                            final ImageView notesImage = (ImageView) itemView.findViewById(R.id.ivCalNotes);
                            String calDate = "";
                            try {
                                // Turns the display date back into the yyyy-MM-dd key the notes
                                // are stored under, e.g. Tuesday, 5 Mar 2024 gives 2024-03-05.
                                calDate = isoFormat.format(displayFormat.parse(tvDate.getText().toString()));
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }

                            // Notes are read again on every bind, so a note saved from the editor
                            // appears when the row is next drawn.
                            NotesDbAdapter mDbHelper = new NotesDbAdapter(getActivity());
                            mDbHelper.open();
                            String returnedText = mDbHelper.getBodiesByTitle(calDate);
                            mDbHelper.dbHelper.close();

                            if (returnedText != "") {
                                tvNotes.setText("Notes: " + returnedText);
                            } else {
                                tvNotes.setText(returnedText);
                            }

                            notesImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The editor receives the displayed date, the current notes
                                    // text and this row's view.
                                    new NoteEditorDialog(activity, tvDate.getText().toString(), tvNotes.getText().toString(), itemView);
                                }

                            });

                            // The tag records the star's state on the view, so a click can toggle
                            // without reloading the favourites.
                            String setting = "";
                            if (isFavourite(calendar)) {
                                isFavoriteImageView.setImageResource(R.drawable.ic_star_border_red);
                                setting = "red";
                            } else {

                                isFavoriteImageView.setImageResource(R.drawable.ic_star_border_black_24dp);
                                setting = "grey";
                            }
                            isFavoriteImageView.setTag(setting);
                            isFavoriteImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // grey means not yet a favourite: the click stores it and
                                    // turns the star red; otherwise it removes it and turns the
                                    // star grey again.
                                    if (v.getTag().toString().equalsIgnoreCase("grey")) {

                                        favouriteStore.addFavorite(activity, calendarDataList.get(position));
                                        Toast.makeText(activity, "Added to Favorite", Toast.LENGTH_SHORT).show();
                                        v.setTag("red");
                                        ((ImageView) v).setImageResource(R.drawable.ic_star_border_red);

                                    } else {
                                        favouriteStore.removeFavorite(activity, calendarDataList.get(position));
                                        v.setTag("grey");
                                        ((ImageView) v).setImageResource(R.drawable.ic_star_border_black_24dp);
                                        Toast.makeText(activity, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            return itemView;
                        }
                    };


            // Because the list has an empty view, setAdapter shows the list again when there are
            // rows, or the empty view when there are none, undoing the hide from onPreExecute.
            listView.invalidate();
            listView.setAdapter(festivalAdapter);

            int firstVisible = 0;
            // Monthly mode writes the zero-based month and the year into the toolbar, which
            // onCreateView reads back when the view is next created.
            if (mode == 0) {
                ((TextView) toolbar.findViewById(R.id.tbtvtitle)).setText(monthTitle);
                ((TextView) toolbar.findViewById(R.id.tbtvtitle2)).setText(monthRange + ", VS " + samvatRange);
                ((TextView) toolbar.findViewById(R.id.tbtvmonth)).setText(String.valueOf(month));
                ((TextView) toolbar.findViewById(R.id.tbtvyear)).setText(String.valueOf(year));

                // Only in the month the view opened with does the list jump, to position day - 2;
                // e.g. on the 10th, day is 9 and position 7 comes first.
                firstVisible = (currentMonth == month ? day - 2 : 0);
                listView.setSelection(firstVisible);
            } else if (mode == 1) {

                ((TextView) toolbar.findViewById(R.id.tbtvtitle)).setText("Festivals");
                ((TextView) toolbar.findViewById(R.id.tbtvtitle2)).setText(String.valueOf(year));
            }

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }

        /**
         * Runs on the UI thread before the load, showing a spinner and hiding the list until the
         * new rows are bound.
         */
        @Override
        protected void onPreExecute() {

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);



            progressDialog.show();

            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns horizontal flings into month moves on the hidden calendar, which then reloads through
     * onMonthChanged.
     */
    final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector receive the rest of the gesture, so it
            // can report a fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Flings with more than 250 pixels of vertical travel are not treated as month
                // moves.
                if (Math.abs(e1.getY() - e2.getY()) > 250)
                    return false;

                // right to left swipe
                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    // swipe to left
                    activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    // A leftward move of over 120 pixels at more than 200 pixels per second shows
                    // the next month; the mirror case below shows the previous one.
                    calendarView.goToNext();
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {

                    activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                    calendarView.goToPrevious();
                }
            } catch (Exception e) {
            }
            // Any exception during the fling is dropped and the fling is still reported as
            // handled.
            return true;
        }

    });

    /**
     * Only monthly mode passes touches to the detector and returns its result; in annual mode
     * false leaves the list and empty view to handle them as usual.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (mode == 0) {
            return gestureDetector.onTouchEvent(event);
        }

        return false;
    }


}
