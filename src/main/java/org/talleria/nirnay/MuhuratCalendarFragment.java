/*
 * Shows, for one month, the days on which a muhurat of the chosen type falls, as an expandable
 * list. The list is filled from per-year JSON that CalendarLoadTask parses on a background thread.
 * A hidden MaterialCalendarView holds the current month. Swipes, the toolbar month picker and the
 * floating button all move it, and each move reaches onMonthChanged, which updates month, year and
 * yearKey and starts a new load. The tab, month and year are also written into hidden TextViews on
 * the activity's toolbar, and onCreateView reads them back, so a recreated fragment reopens where
 * the last one stopped. Each row can show its details, share its text, open the note editor and
 * toggle a favourite.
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

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.talleria.nirnay.beans.CalendarData;
import org.talleria.nirnay.decorators.RangeDayDecorator;
import org.talleria.nirnay.utils.CalendarDbAdapter;
import org.talleria.nirnay.utils.CalendarFavorites;
import org.talleria.nirnay.utils.MonthYearPickerFragment;
import org.talleria.nirnay.utils.NoteEditorDialog;
import org.talleria.nirnay.utils.NotesDbAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MuhuratCalendarFragment extends android.support.v4.app.Fragment implements View.OnTouchListener,
        AdapterView.OnItemClickListener, com.prolificinteractive.materialcalendarview.OnMonthChangedListener {

    /**
     * The year as text, passed to CalendarJsonLoader.loadJson to pick the year's JSON. It is
     * static, so every instance of this fragment shares it, and it must be set before any
     * CalendarLoadTask runs.
     */
    private static String yearKey = "";
    View rootView;
    Activity activity;
    String muhuratType;
    /**
     * Parses and formats the ISO date keys used in the JSON "Date" field and in the notes
     * database; displayDateFormat produces the weekday-first text shown in each row.
     */
    SimpleDateFormat isoDateFormat;
    SimpleDateFormat displayDateFormat;
    /**
     * Parallel to calendarDataList: the map and the CalendarData at the same index describe the
     * same day, and getView relies on that pairing.
     */
    ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
    private MaterialCalendarView calendarView;
    /**
     * The row whose details are currently shown; it is null until the first click, and onItemClick
     * collapses it before expanding another.
     */
    View selectedItemView;
    Toolbar toolbar;
    TabLayout tabLayout;
    CalendarFavorites favourites;
    private RangeDayDecorator dbHelper;
    /**
     * Zero-based month, as CalendarDay uses it; date strings add one to it.
     */
    private int month;
    private int year;
    private int selectedDay;
    /**
     * The month shown when the view was created; only that month gets the scroll to today in
     * onPostExecute.
     */
    private int initialMonth;
    private ListView listView;
    /**
     * The ISO date last built from year, month and a day; it only feeds monthTitle.
     */
    private String selectedDate;
    private String notesText = "";
    private String displayDate = "";
    /**
     * The "MMMM yyyy" heading that onPostExecute writes into the toolbar title.
     */
    private String monthTitle = "";
    private String filterText = "";
    private String searchText = "";
    List<CalendarData> calendarDataList = new ArrayList<CalendarData>();
    /**
     * Turns horizontal flings on the list or on its empty view into month changes on the hidden
     * calendar.
     */
    final GestureDetector gestureDetector =
            new GestureDetector(this.getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Claiming the down event makes the rest of the gesture reach this detector;
                    // without it onFling would not fire.
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    try {
                        // A fling that drifts more than 250 px vertically is treated as a scroll,
                        // not a month change.
                        if (Math.abs(e1.getY() - e2.getY()) > 250) {
                            return false;
                        }
                        // right to left swipe
                        if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                            activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                            calendarView.goToNext();
                        } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                            activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                            calendarView.goToPrevious();
                        }

                    } catch (Exception ex) {
                    }
                    return true;
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, neither onPrepareOptionsMenu nor onOptionsItemSelected would be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.content_muhurat_cal_layout, container, false);
        activity = getActivity();
        muhuratType = "Marriage";
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        selectedItemView = null;
        toolbar.findViewById(R.id.tbtvtitle).setPadding(0, 0, 0, 0);
        toolbar.findViewById(R.id.tbtvtitle2).setPadding(0, 0, 0, 0);
        tabLayout = (TabLayout) rootView.findViewById(R.id.mhtabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("MARRIAGE"));
        tabLayout.addTab(tabLayout.newTab().setText("VASTU-KALASH"));
        tabLayout.addTab(tabLayout.newTab().setText("JANOI"));
        tabLayout.addTab(tabLayout.newTab().setText("DIPAVALI"));
        // The toolbar's tvtabno text must parse as an integer from 0 to 3; otherwise
        // Integer.valueOf throws, or getTabAt returns null.
        int tabNum = Integer.valueOf(((TextView) toolbar.findViewById(R.id.tvtabno)).getText().toString());
        // The saved tab is selected before the listener below is attached, so restoring it starts
        // no load. The saved type then replaces the "Marriage" default.
        tabLayout.getTabAt(tabNum).select();
        tabLayout.setScrollPosition(tabNum, 0f, true);
        muhuratType = ((TextView) toolbar.findViewById(R.id.tvmuhuratType)).getText().toString();
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab e) {
                // Maps a tab position to the exact string that parseMonthData compares with each
                // JSON "MuhratType". A position outside 0 to 3 leaves muhuratType unchanged.
                switch (e.getPosition()) {
                    case 0:
                        muhuratType = "Marriage";
                        break;
                    case 1:
                        muhuratType = "Vastu-Kalash";
                        break;
                    case 2:
                        muhuratType = "Janoi";
                        break;
                    case 3:
                        muhuratType = "Dipavali";
                        break;
                }
                ((TextView) toolbar.findViewById(R.id.tvtabno)).setText(String.valueOf(e.getPosition()));
                ((TextView) toolbar.findViewById(R.id.tvmuhuratType)).setText(muhuratType);
                // The same month is reloaded, filtered by the new type.
                CalendarLoadTask calendarLoadTask = new CalendarLoadTask();
                calendarLoadTask.execute();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab e) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab e) {
            }
        });

        dbHelper = new RangeDayDecorator(getActivity());
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        displayDateFormat = new SimpleDateFormat("EEEE, d MMM yyyy");

        calendarView = (MaterialCalendarView) rootView.findViewById(R.id.cvMuhurat);

        Calendar calendar = Calendar.getInstance();
        // The calendar range runs from January 1 of the smallest year in CalendarDbAdapter to
        // December 31 of the largest. Months outside it cannot be reached by swiping or by the
        // picker.
        CalendarDbAdapter db = new CalendarDbAdapter(activity);
        db.open();
        int minYear = db.getMinYear();
        int maxYear = db.getMaxYear();
        // The adapter is closed through its helper as soon as both bounds have been read.
        db.dbHelper.close();
        calendar.set(minYear, 0, 1);
        Date minDate = calendar.getTime();
        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(maxYear, 11, 31);
        Date maxDate = calendar2.getTime();

        calendarView.state().edit().setMinimumDate(minDate).setMaximumDate(maxDate).commit();
        // The calendar is never shown; it serves only as the month navigator and as the source of
        // onMonthChanged.
        calendarView.setVisibility(View.GONE);
        calendarView.setOnMonthChangedListener(this);

        // Month and year are restored from the toolbar, which onPostExecute updates after each
        // load. Both texts must parse as integers.
        month = Integer.valueOf(((TextView) toolbar.findViewById(R.id.tbtvmonth)).getText().toString());
        year = Integer.valueOf(((TextView) toolbar.findViewById(R.id.tbtvyear)).getText().toString());

        listView = (ListView) rootView.findViewById(R.id.lvMhCal);
        View emptyView = rootView.findViewById(R.id.empty);
        emptyView.setOnTouchListener(this);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);
        rootView.findViewById(R.id.llMhCal).setVisibility(View.GONE);
        favourites = new CalendarFavorites();

        final com.prolificinteractive.materialcalendarview.CalendarDay today = com.prolificinteractive.materialcalendarview.CalendarDay.today();
        // A stored year of 0 falls back to today.getYear().
        if (year == 0) {
            year = today.getYear();
        }
        // A stored month of 50 becomes today's month, but only when the year is the current one.
        if (month == 50 && year == today.getYear()) {
            month = today.getMonth();
        }
        initialMonth = month;
        // Used as the day in CalendarDay.from whenever the calendar jumps to another month, and as
        // the base of the initial scroll.
        selectedDay = today.getDay() - 1;
        yearKey = String.valueOf(year);

        // Tapping the toolbar opens a month-year picker preset to the current month and year. The
        // year and month chosen there move the calendar, with selectedDay as the day; dayOfMonth
        // is ignored. The parameter year shadows the field.
        toolbar.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MonthYearPickerFragment fragment0 = new MonthYearPickerFragment();
                fragment0 = MonthYearPickerFragment.newInstance(month, year);
                fragment0.listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(year, monthOfYear, selectedDay));
                    }
                };
                fragment0.show(getActivity().getFragmentManager(), "Date Picker");
            }
        }));

        // Jumps back to today's month. The load then comes from onMonthChanged.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button acts only when another month is displayed. onMonthChanged(...) also
                // hides it while today's month is shown.
                if (year != today.getYear() || month != today.getMonth()) {
                    calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(today.getYear(), today.getMonth(), selectedDay));
                }
            }
        });

        try {
            // The parse-then-format round trip pads the parts into yyyy-MM-dd. For example, month
            // index 2 and day 5 give "-3-5", which comes out as "-03-05".
            selectedDate = isoDateFormat.format(isoDateFormat.parse(String.valueOf(year) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(today.getDay())));
            monthTitle = new SimpleDateFormat("MMMM yyyy").format(isoDateFormat.parse(selectedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The calendar already starts on today's month, so moving it there would report no change;
        // the load is started directly instead. For any other month, setCurrentDate leads to
        // onMonthChanged, which starts the load.
        if (month == today.getMonth() && year == today.getYear()) {
            CalendarLoadTask calendarLoadTask = new CalendarLoadTask();
            calendarLoadTask.execute();
        } else {
            calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(year, month, selectedDay));
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The miCalendar item replaces this fragment in content_frame with
        // MuhuratCalendarFragment2.
        if (menuItem.getItemId() == R.id.miCalendar) {
            MuhuratCalendarFragment2 fragment = new MuhuratCalendarFragment2();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the miCalendarList item and shows miCalendar, the item that onOptionsItemSelected
        // handles.
        menu.findItem(R.id.miCalendarList).setVisible(false);
        menu.findItem(R.id.miCalendar).setVisible(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Both the list and its empty view forward touches here, so a month without matching days
        // can still be swiped away.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, com.prolificinteractive.materialcalendarview.CalendarDay date) {
        try {
            // Rebuilds selectedDate and monthTitle from the month the calendar now shows, using
            // the same padding round trip as onCreateView.
            selectedDate = isoDateFormat.format(isoDateFormat.parse(String.valueOf(date.getYear()) + "-" + String.valueOf(date.getMonth() + 1) + "-" + String.valueOf(date.getDay())));
            monthTitle = new SimpleDateFormat("MMMM yyyy").format(isoDateFormat.parse(selectedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // yearKey changes only when the year does, so the next load reads the other year's JSON.
        if (year != date.getYear()) {
            year = date.getYear();
            yearKey = String.valueOf(year);
        }
        month = date.getMonth();
        if (month == com.prolificinteractive.materialcalendarview.CalendarDay.today().getMonth()
                && year == com.prolificinteractive.materialcalendarview.CalendarDay.today().getYear()) {
            getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
        } else {
            getActivity().findViewById(R.id.fab).setVisibility(View.VISIBLE);
        }
        // A new task is started for every month change; it reads month, muhuratType and yearKey as
        // they stand.
        CalendarLoadTask calendarLoadTask = new CalendarLoadTask();
        calendarLoadTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only one row shows its details at a time. The previous row's detail views and icons are
        // hidden and its more-icon restored, then the clicked row gets the opposite. The
        // notifyDataSetChanged call that follows rebinds the visible rows.
        if (selectedItemView != null) {
            selectedItemView.findViewById(R.id.tvCalText).setVisibility(View.GONE);
            selectedItemView.findViewById(R.id.tvCalEvents).setVisibility(View.GONE);
            selectedItemView.findViewById(R.id.tvCalNotes).setVisibility(View.GONE);
            selectedItemView.findViewById(R.id.ivCalNotes).setVisibility(View.GONE);
            selectedItemView.findViewById(R.id.ivCalFavourite).setVisibility(View.GONE);
            selectedItemView.findViewById(R.id.ivCalShare).setVisibility(View.GONE);
            selectedItemView.findViewById(R.id.ivCalMore).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.tvCalText).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tvCalEvents).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tvCalNotes).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivCalShare).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivCalFavourite).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivCalNotes).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivCalMore).setVisibility(View.GONE);
        selectedItemView = view;

        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

    }

    /**
     * onPreExecute shows a spinner and hides the list on the UI thread. doInBackground builds the
     * rows in parseMonthData, and onPostExecute installs them with a new adapter and updates the
     * toolbar.
     */
    final class CalendarLoadTask extends AsyncTask {
        // The load fills its own copies of the row lists, and onPostExecute hands them to the
        // list, so the rows on screen never change under it off the UI thread.
        ArrayList<HashMap<String, String>> listItems = new ArrayList<>(MuhuratCalendarFragment.this.listItems);
        List<CalendarData> calendarDataList = new ArrayList<>(MuhuratCalendarFragment.this.calendarDataList);

        /**
         * Each task creates its own spinner from the fragment's activity, and onPostExecute
         * dismisses it.
         */
        private ProgressDialog progressDialog = new ProgressDialog(activity, R.style.MyDialogTheme);
        String notes = "";
        String muhuratInfo = "";
        String festivalInfo = "";
        String extraText = "";
        /**
         * These start empty in every task, so the toolbar subtitle reflects only the month this
         * task loads.
         */
        String months = "";
        String samvats = "";
        int monthCount = 0;
        int samvatCount = 0;

        public CalendarLoadTask() {

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            listView.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return parseMonthData();

        }

        /**
         * Loads the whole year's JSON, takes the element at index month and, inside it, the array
         * keyed by month + 1. For example, month 0 reads element 0 under key "1". Each day with a
         * muhurat of the current type becomes one map and one CalendarData. A JSONException in one
         * day skips only that day. The method always returns null, and onPostExecute ignores the
         * result.
         */
        private Boolean parseMonthData() {
            JSONArray calendarArray;
            CalendarJsonLoader calendarJsonLoader = new CalendarJsonLoader();
            calendarArray = calendarJsonLoader.loadJson(activity, yearKey);
            // The copies taken when the task was constructed are emptied here, so the lists end up
            // holding only this month's rows.
            listItems.clear();
            calendarDataList.clear();
            try {
                calendarArray = calendarArray.getJSONObject(month).getJSONArray(String.valueOf(month + 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < calendarArray.length(); i++) {
                // muhurat collects only the selected type. The per-day strings are reset for each
                // day so that text from one day does not carry into the next.
                String muhurat = "";
                notes = "";
                festivalInfo = "";
                muhuratInfo = "";
                JSONObject dateObj;

                try {
                    dateObj = calendarArray.getJSONObject(i);
                    String dbDateStr = dateObj.getString("Date");
                    boolean muhuratAvailable = false;

                    // muhuratInfo lists every muhurat of the day, whatever its type, for
                    // CalendarData. muhurat lists only the matching ones and writes a SubMuhrat
                    // heading only when it differs from the previous match. For example, A at T1,
                    // A at T2 and B at T3 give "A\nTime: T1\n", then "Time: T2 \n", then "B\nTime:
                    // T3\n".
                    if (dateObj.has("Muhrats")) {
                        JSONArray muhuratArray = dateObj.getJSONArray("Muhrats");
                        muhuratInfo += "\nMuhurat: ";
                        String submuhrat = "";
                        for (int j = 0; j < muhuratArray.length(); j++) {
                            JSONObject muhuratObj = muhuratArray.getJSONObject(j);
                            muhuratInfo += muhuratObj.getString("MuhratType") + " " +
                                    muhuratObj.getString("MuhratTime") + " " +
                                    muhuratObj.getString("SubMuhrat") + " \n";
                            if (muhuratObj.getString("MuhratType").equals(muhuratType)) {
                                muhuratAvailable = true;
                                if (!submuhrat.equals(muhuratObj.getString("SubMuhrat"))) {
                                    submuhrat = muhuratObj.getString("SubMuhrat");
                                    muhurat += submuhrat + "\nTime: " +
                                            muhuratObj.getString("MuhratTime") + "\n";
                                } else {
                                    muhurat += "Time: " + muhuratObj.getString("MuhratTime") + " \n";
                                }
                            }
                        }
                    }

                    // the toolbar subtitle shows at most two month and two samvat names
                    if (!months.equals(dateObj.getString("Month")) && monthCount < 2) {
                        // This runs for every day of the month, including days without a muhurat.
                        // The first name is taken as is, and a second, different name is appended,
                        // so X followed by Y gives "X-Y".
                        months = (monthCount == 1) ? months + "-" + dateObj.getString("Month") :
                                dateObj.getString("Month");
                        monthCount++;

                    }
                    if (!samvats.equals(dateObj.getString("samvat")) && samvatCount < 2) {
                        samvats = (samvatCount == 1) ? samvats + "-" + dateObj.getString("samvat") :
                                dateObj.getString("samvat");
                        samvatCount++;
                    }

                    // Only days with at least one muhurat of the selected type become rows, so a
                    // list position is not a day of the month.
                    if (muhuratAvailable) {
                        if (dateObj.has("Festivals")) {
                            JSONArray festivalArray = dateObj.getJSONArray("Festivals");
                            festivalInfo += "\nFestival: ";
                            for (int j = 0; j < festivalArray.length(); j++) {
                                JSONObject festivalObj = festivalArray.getJSONObject(j);
                                festivalInfo += festivalObj.getString("FestivalName") + " " +
                                        festivalObj.getString("Description") + " \n";
                            }
                        }

                        // Notes are looked up by the ISO date, before dbDateStr is reformatted
                        // below, and the database is opened and closed for each row.
                        NotesDbAdapter notesdb = new NotesDbAdapter(getActivity());
                        notesdb.open();
                        notes = notesdb.getBodiesByTitle(dbDateStr);
                        notesdb.dbHelper.close();
                        if (notes != "") {
                            notesText = notes;
                            notes = "Notes: " + notes;
                        }

                        // The row heading is the month, Sud_vad, tithi and Vikram samvat, joined
                        // as "Month Sud_vad Tithi, VS samvat".
                        String calText = dateObj.getString("Month") + " " +
                                dateObj.getString("Sud_vad") + " " +
                                dateObj.getString("Tithi") +
                                ", VS " + dateObj.getString("samvat");
                        String remarks = "\n" + dateObj.getString("remark1") + " " +
                                dateObj.getString("remark2") + muhuratInfo + festivalInfo;
                        String specialIcon = dateObj.getString("Specialtithi");
                        String auspicious = "";

                        // An "Auspicious" value of "2" adds two stars, "1" adds one, and any other
                        // value adds none.
                        if (dateObj.getString("Auspicious").equals("2")) {
                            auspicious = " **";
                        } else if (dateObj.getString("Auspicious").equals("1")) {
                            auspicious = " *";
                        }
                        // The id must be numeric, since it is parsed with Integer.parseInt when
                        // the CalendarData is built.
                        String rowId = dateObj.getString("id");
                        HashMap<String, String> map = new HashMap<String, String>();
                        try {
                            // From here on, the date is in display form. If parsing fails, the ISO
                            // text is kept. getView parses the display form back to ISO for its
                            // notes lookup, so the two formats must round-trip.
                            dbDateStr = displayDateFormat.format(isoDateFormat.parse(dbDateStr));
                            displayDate = dbDateStr;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // These keys must match the from-array of the SimpleAdapter in
                        // onPostExecute.
                        map.put("Date", dbDateStr);
                        map.put("Tithi", calText);
                        map.put("remark1", muhurat);
                        map.put("Auspicious", auspicious);
                        map.put("notes", notes);
                        listItems.add(map);

                        // Added at the same index as its map, so that
                        // calendarDataList.get(position) in getView finds this day.
                        CalendarData calendarData = new CalendarData(
                                Integer.parseInt(rowId), dbDateStr, calText, remarks, specialIcon,
                                auspicious, muhuratInfo, festivalInfo, notes);
                        calendarDataList.add(calendarData);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The finished lists replace the fragment's fields on the UI thread, and the adapter
            // below reads the task's own references.
            MuhuratCalendarFragment.this.listItems = listItems;
            MuhuratCalendarFragment.this.calendarDataList = calendarDataList;

            // Binds the map keys to views by order: Date, Tithi, remark1, Auspicious and notes go
            // to tvCalDate, tvCalTithi, tvCalText, tvCalAusp and tvCalNotes.
            SimpleAdapter adapter = new SimpleAdapter(activity,
                    listItems,
                    R.layout.content_cal_list_layout,
                    new String[]{"Date", "Tithi", "remark1", "Auspicious", "notes"},
                    new int[]{R.id.tvCalDate, R.id.tvCalTithi, R.id.tvCalText, R.id.tvCalAusp,
                            R.id.tvCalNotes}) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    final View row = super.getView(position, convertView, parent);
                    // Rows alternate between white at even positions and colorCalendarBG at odd
                    // ones.
                    int colorPos = position % 2;
                    row.setBackgroundColor(colorPos == 0 ? Color.WHITE : getResources().getColor(R.color.colorCalendarBG));
                    final CalendarData calendarData = calendarDataList.get(position);
                    final ImageView favourite = (ImageView) row.findViewById(R.id.ivCalFavourite);
                    final TextView date = (TextView) row.findViewById(R.id.tvCalDate);
                    final TextView notes = (TextView) row.findViewById(R.id.tvCalNotes);
                    // The share text is built from the tithi and muhurat text already bound to
                    // this row, and the date is read when the button is tapped.
                    String tithiStr = ((TextView) row.findViewById(R.id.tvCalTithi)).getText().toString();
                    final String muhuhratStr = ((TextView) row.findViewById(R.id.tvCalText))
                                            .getText().toString();
                    final String info = tithiStr + "\n" + muhuratType + " Muhurat " + muhuhratStr;
                    final ImageView share = (ImageView) row.findViewById(R.id.ivCalShare);
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, date.getText().toString() + "\n" + info);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, "Share to.."));
                        }
                    });
                    ImageView noteicon = (ImageView) row.findViewById(R.id.ivCalNotes);
                    String selectedDate = "";
                    try {
                        // The notes are reread from the database on every bind, using the ISO date
                        // rebuilt from the displayed date. The notes line therefore shows what the
                        // database holds at bind time, not what was read during loading.
                        selectedDate = isoDateFormat.format(displayDateFormat.parse(date.getText().toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    NotesDbAdapter notesdb = new NotesDbAdapter(getActivity());
                    notesdb.open();
                    String notesText = notesdb.getBodiesByTitle(selectedDate);
                    notesdb.dbHelper.close();
                    if (notesText != "") {
                        notesText = "Notes: " + notesText;
                    }
                    notes.setText(notesText);
                    noteicon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The editor gets the displayed date, the current notes text and the
                            // row view.
                            NoteEditorDialog editor = new NoteEditorDialog(activity, date.getText().toString(),
                                    notes.getText().toString(), row);
                        }
                    });

                    String tag;
                    // isFavourite reloads the whole favourites list each time a row is bound.
                    if (isFavourite(calendarData)) {
                        favourite.setImageResource(R.drawable.ic_star_border_red);
                        tag = "red";
                    } else {
                        favourite.setImageResource(R.drawable.ic_star_border_black_24dp);
                        tag = "grey";
                    }
                    // The tag records the star's state on the view. The click handler reads this
                    // tag, not the favourites list, to choose between adding and removing, and
                    // then flips both the tag and the icon.
                    favourite.setTag(tag);

                    favourite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag().toString().equalsIgnoreCase("grey")) {
                                favourites.addFavorite(activity, calendarDataList.get(position));
                                Toast.makeText(activity, "Added to Favorite", Toast.LENGTH_SHORT).show();
                                v.setTag("red");
                                ((ImageView) v).setImageResource(R.drawable.ic_star_border_red);
                            } else {

                                favourites.removeFavorite(activity, calendarDataList.get(position));
                                v.setTag("grey");
                                ((ImageView) v).setImageResource(R.drawable.ic_star_border_black_24dp);
                                Toast.makeText(activity, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    return row;
                }
            };

            // With the empty view registered in onCreateView, setting the adapter shows the list
            // again if it has rows, or the empty view if not. The toolbar texts written after it
            // are the ones onCreateView reads on the next creation.
            listView.invalidate();
            listView.setAdapter(adapter);
            ((TextView) toolbar.findViewById(R.id.tbtvtitle)).setText(monthTitle);
            ((TextView) toolbar.findViewById(R.id.tbtvtitle2)).setText(months + ", VS " + samvats);
            ((TextView) toolbar.findViewById((R.id.tbtvmonth))).setText(String.valueOf(month));
            ((TextView) toolbar.findViewById((R.id.tbtvyear))).setText(String.valueOf(year));
            // In the month first opened, the list scrolls to position selectedDay - 2. For
            // example, if today.getDay() is 10, selectedDay is 9 and the position is 7. Other months
            // start at the top.
            int selectedDayPos = 0;
            if (initialMonth == month) {
                selectedDayPos = selectedDay - 2;
            }
            // A negative position, such as when today's day is 1, is passed to setSelection
            // unchanged.
            listView.setSelection(selectedDayPos);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Scans the stored favourites with CalendarData.equals. A null list counts as not a
         * favourite.
         */
        public boolean isFavourite(CalendarData data) {
            boolean isFav = false;
            List<CalendarData> calendarDataList = favourites.loadList(activity);
            if (calendarDataList != null) {
                for (CalendarData favData : calendarDataList) {
                    if (favData.equals(data)) {
                        return true;
                    }
                }
            }
            return isFav;
        }
    }

}
