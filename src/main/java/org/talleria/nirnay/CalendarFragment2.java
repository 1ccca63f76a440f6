/*
 * Shows one month of calendar days as a list, with a hidden MaterialCalendarView holding the month
 * being shown. onCreateView reads the starting month and year from toolbar text views and limits
 * the calendar view to the database's year range. It then either loads at once or moves the
 * calendar view, whose month-change callback starts LoadCalendarTask. The task rebuilds row maps
 * and CalendarData records from the year's JSON plus stored notes. It then installs a
 * SimpleAdapter whose rows add share, note and favourite actions, and writes the month back to the
 * toolbar. Tapping a row expands it and collapses the one tapped before; the options menu swaps in
 * CalendarFragment.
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
import java.util.HashMap;
import java.util.List;

import org.talleria.nirnay.beans.CalendarData;
import org.talleria.nirnay.decorators.TodayDecorator;
import org.talleria.nirnay.utils.CalendarDbAdapter;
import org.talleria.nirnay.utils.CalendarFavorites;
import org.talleria.nirnay.utils.MonthYearPickerFragment;
import org.talleria.nirnay.utils.NoteEditorDialog;
import org.talleria.nirnay.utils.NotesDbAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one month of the calendar as a list of days, loaded from a per-year JSON file. It reloads
 * whenever the hidden MaterialCalendarView reports a new month through onMonthChanged, and a horizontal swipe
 * on the list moves that view to the next or previous month.
 */
@SuppressWarnings("ALL")
public final class CalendarFragment2 extends android.support.v4.app.Fragment implements View.OnTouchListener, AdapterView.OnItemClickListener, com.prolificinteractive.materialcalendarview.OnMonthChangedListener {

    /**
     * Row view last expanded by onItemClick; null until the first tap, and its detail views are
     * hidden again when another row is tapped.
     */
    View selectedRow;
    Activity activity;
    CalendarFavorites favourites;
    Toolbar toolbar;
    View rootView;

    /**
     * The ISO form matches the JSON "Date" values and the note titles; the display form is what
     * rows show. getView parses the display text back into ISO to look up notes, so the two
     * formats must stay paired.
     */
    SimpleDateFormat isoDateFormat;
    SimpleDateFormat displayDateFormat;

    private MaterialCalendarView calendarView;
    /**
     * Zero-based month: one is added wherever it becomes an ISO month or a JSON key, so index 2
     * gives month "3".
     */
    private int month;
    private int year;
    private ListView listView;
    /**
     * Rows currently bound to the list; LoadCalendarTask.onPostExecute replaces the whole list
     * rather than editing it.
     */
    ArrayList<HashMap<String, String>> eventMaps = new ArrayList<>();
    /**
     * Set during a load to the last non-empty note bodies and the last display date seen.
     */
    private String lastNotes = "";
    private String lastDisplayDate = "";
    private String monthTitle = "";
    /**
     * Zero-based day of today's month, reused as the day whenever the calendar view is moved and
     * for the first scroll position.
     */
    private int selectedDay;
    /**
     * Month and year first shown; only that month scrolls to selectedDay after a load.
     */
    private int initialMonth;
    private int initialYear;
    private int initialDayIndex;
    List<CalendarData> events = new ArrayList<>();
    /**
     * Year string handed to CalendarJsonLoader to pick the year's JSON; static, so every instance
     * of this fragment shares it, and it is rewritten only when the year changes.
     */
    private static String yearText = "";
    private TodayDecorator dbHelper;
    private String selectedDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this the fragment gets no onPrepareOptionsMenu or onOptionsItemSelected calls.
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_calendar, container, false);
        // The toolbar and the floating button belong to the host activity's layout, so the
        // activity must have inflated them before this runs.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        final FloatingActionButton btnToday = (FloatingActionButton) getActivity().findViewById(R.id.fab);

        this.selectedRow = null;
        this.activity = getActivity();
        dbHelper = new TodayDecorator(getActivity());
        this.isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.displayDateFormat = new SimpleDateFormat("EEEE, d MMM yyyy");

        rootView.findViewById(R.id.llCal).setVisibility(View.GONE);
        rootView.findViewById(R.id.llCalFooter).setVisibility(View.VISIBLE);
        this.calendarView = rootView.findViewById(R.id.calendarView);
        Calendar min = Calendar.getInstance();
        Calendar max = Calendar.getInstance();
        // The database's smallest and largest years bound the calendar view from January 1 of the
        // first to December 31 of the last, which limits the months that swipes and the pickers
        // can reach.
        CalendarDbAdapter adapter = new CalendarDbAdapter(activity);
        adapter.open();
        int minYr = adapter.getMinYear();
        int maxYr = adapter.getMaxYear();
        adapter.database.close();
        // Calendar months are zero-based here: 0 is January and 11 is December.
        min.set(minYr, 0, 1);
        max.set(maxYr, 11, 31);
        this.calendarView.state().edit().setMinimumDate(min.getTime()).setMaximumDate(max.getTime()).commit();
        // The calendar view stays hidden; it only tracks the month and raises onMonthChanged.
        this.calendarView.setVisibility(View.GONE);

        int selectedDayIndex = 50;
        // The listener is registered before setCurrentDate runs below, so that call can reach
        // onMonthChanged and start the load.
        this.calendarView.setOnMonthChangedListener(this);
        // Month and year come from toolbar text that onPostExecute writes after each load, so a
        // recreated fragment resumes the last month shown. Integer.valueOf throws
        // NumberFormatException if that text is not a number.
        this.initialMonth = this.month = Integer.valueOf(((TextView) toolbar.findViewById(R.id.tbtvmonth)).getText().toString());
        this.year = Integer.valueOf(((TextView) toolbar.findViewById(R.id.tbtvyear)).getText().toString());
        listView = rootView.findViewById(R.id.lvCalendar);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);
        favourites = new CalendarFavorites();

        com.prolificinteractive.materialcalendarview.CalendarDay today = com.prolificinteractive.materialcalendarview.CalendarDay.today();

        // A year of 0 in the toolbar is replaced by the current year.
        if (this.year == 0) {
            this.year = today.getYear();
        }
        this.initialYear = this.year;
        // When the month read from the toolbar equals selectedDayIndex and the year is the current
        // one, the month switches to today's.
        if (month == selectedDayIndex && year == today.getYear()) {
            this.initialMonth = this.month = today.getMonth(); // set current month
        }
        // For example, the 9th gives 8.
        this.initialDayIndex = this.selectedDay = today.getDay() - 1; // zero-based day of month
        yearText = String.valueOf(year);

        try {
            // Formatting the parsed text pads the parts, so month index 2 and day 5 give "-3-5",
            // which becomes "-03-05". The same ISO string then feeds the "MMMM yyyy" title.
            this.selectedDate = this.isoDateFormat.format(this.isoDateFormat.parse(String.valueOf(this.year) + "-" + String.valueOf(this.month + 1) + "-" + String.valueOf(today.getDay())));
            this.monthTitle = new SimpleDateFormat("MMMM yyyy").format(this.isoDateFormat.parse(this.selectedDate));
        } catch (final ParseException e) {
            e.printStackTrace();
        }

        // Onclick launch year-month picker
        toolbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MonthYearPickerFragment fragmentDate = new MonthYearPickerFragment();

                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picked day is ignored; selectedDay is kept as the day.
                        calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(year, monthOfYear, selectedDay));
                    }
                };
                fragmentDate = MonthYearPickerFragment.newInstance(month, year);
                fragmentDate.listener = listener;
                fragmentDate.show(getActivity().getFragmentManager(), "Date Picker");
            }
        });

        // Onclick show current date
        btnToday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Does nothing when today's month is already shown. Otherwise it relies on the
                // month-change callback onMonthChanged to reload the list.
                if (year != today.getYear() || month != today.getMonth()) {
                    calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(today.getYear(), today.getMonth(), selectedDay));
                }
            }
        });

        // Show todays date in listview and tv fields
        if (month == today.getMonth() && year == today.getYear()) {
            new LoadCalendarTask().execute(); // load current month
        } else {
            calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(year, month, selectedDay)); // load selected month
        }
        return rootView;
    }

    // Called when the calendar's month changes
    @Override
    public void onMonthChanged(MaterialCalendarView widget, com.prolificinteractive.materialcalendarview.CalendarDay date) {

        try {
            // Same padding as in onCreateView, here with the day the widget reports.
            this.selectedDate = this.isoDateFormat.format(this.isoDateFormat.parse(String.valueOf(date.getYear()) + "-" + String.valueOf(date.getMonth() + 1) + "-" + String.valueOf(date.getDay())));
            this.monthTitle = new SimpleDateFormat("MMMM yyyy").format(this.isoDateFormat.parse(this.selectedDate));
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        // yearText changes only with the year, so the next load reads the new year's JSON file.
        if (this.year != date.getYear()) {    // new year
            this.year = date.getYear();
            yearText = String.valueOf(this.year);
        }
        this.month = date.getMonth();
        // The today button is hidden while today's month is on screen, since pressing it would
        // change nothing.
        if (this.month == com.prolificinteractive.materialcalendarview.CalendarDay.today().getMonth() && this.year == com.prolificinteractive.materialcalendarview.CalendarDay.today().getYear()) {
            getActivity().findViewById(R.id.fab).setVisibility(View.GONE);  // if new month is the current one - hide fab button
        } else {
            getActivity().findViewById(R.id.fab).setVisibility(View.VISIBLE);
        }
        // Each month change starts a new task, which shows a progress dialog and hides the list
        // until it finishes.
        new LoadCalendarTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Collapses the previously expanded row back to its summary, showing only the "more" icon.
        if (this.selectedRow != null) {
            this.selectedRow.findViewById(R.id.tvCalText).setVisibility(View.GONE);
            this.selectedRow.findViewById(R.id.tvCalEvents).setVisibility(View.GONE);
            this.selectedRow.findViewById(R.id.tvCalNotes).setVisibility(View.GONE);
            this.selectedRow.findViewById(R.id.ivCalNotes).setVisibility(View.GONE);
            this.selectedRow.findViewById(R.id.ivCalFavourite).setVisibility(View.GONE);
            this.selectedRow.findViewById(R.id.ivCalShare).setVisibility(View.GONE);
            this.selectedRow.findViewById(R.id.ivCalMore).setVisibility(View.VISIBLE);
        }
        // Expands the tapped row with its text, events, notes and action icons.
        view.findViewById(R.id.tvCalText).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tvCalEvents).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tvCalNotes).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivCalShare).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivCalFavourite).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivCalNotes).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivCalMore).setVisibility(View.GONE);
        this.selectedRow = view;
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    // Load Calendar data in async mode
    final class LoadCalendarTask extends AsyncTask {
        // The load fills its own copies of the row lists, and onPostExecute hands them to the
        // list, so the rows on screen never change under it off the UI thread.
        ArrayList<HashMap<String, String>> eventMaps = new ArrayList<>(CalendarFragment2.this.eventMaps);
        List<CalendarData> events = new ArrayList<>(CalendarFragment2.this.events);

        /**
         * Per-day text buffers reset for each JSON day, plus the toolbar subtitle state that
         * builds up across the whole month.
         */
        String notes = "";
        String grahanText = "";
        String muhuratText = "";
        String festivalText = "";
        String specialTithi = "";
        String lastMonth = "";
        String lastSamvat = "";
        int monthCount = 0;
        int samvatCount = 0;
        /**
         * Built when the task is constructed, so activity must already be set; onCreateView sets
         * it before any task starts.
         */
        private ProgressDialog p = new ProgressDialog(activity, R.style.MyDialogTheme);

        public LoadCalendarTask() {}

        /**
         * Runs on the background thread and reads month and yearText from the fragment as they are
         * when it runs.
         */
        private Boolean loadEvents() {
            CalendarJsonLoader jsonLoader = new CalendarJsonLoader();
            JSONArray calJ = jsonLoader.loadJson(activity, yearText);
            // Clears the task's own copies; the list on screen keeps its rows until onPostExecute.
            eventMaps.clear();
            events.clear();

            try {

                // To get month objects
                String ck = String.valueOf(month + 1); // start jsonindex with 0
                calJ = calJ.getJSONObject(month).getJSONArray(ck);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // One list row and one CalendarData record per day element.
            for (int i = 0; i < calJ.length(); i++) {

                // Reset for each day so one day's blocks never carry into the next.
                muhuratText = "";
                grahanText = "";
                notes = "";
                festivalText = "";

                try {
                    // Displayed keys in list item
                    JSONObject obj = calJ.getJSONObject(i);
                    String Date = obj.getString("Date");
                    // Each optional array becomes a labelled block with one line per entry. Two
                    // festivals give "\nFestival: " followed by "name desc \n" twice.
                    if (obj.has("Muhrats")) {
                        JSONArray muList = obj.getJSONArray("Muhrats");
                        muhuratText = "\nMuhurat: ";
                        for (int ii = 0; ii < muList.length(); ii++) {
                            JSONObject mObj = muList.getJSONObject(ii);
                            muhuratText = muhuratText + mObj.getString("MuhratType") + " " + mObj.getString("MuhratTime") + " " + mObj.getString("SubMuhrat") + " \n";
                        }
                    }

                    if (obj.has("Festivals")) {
                        JSONArray muList = obj.getJSONArray("Festivals");
                        festivalText = "\nFestival: ";
                        for (int ii = 0; ii < muList.length(); ii++) {
                            JSONObject mObj = muList.getJSONObject(ii);
                            festivalText = festivalText + mObj.getString("FestivalName") + " " + mObj.getString("Description") + " \n";
                        }
                    }

                    if (obj.has("Grahans")) {
                        JSONArray muList = obj.getJSONArray("Grahans");
                        grahanText = "\nGrahan: ";
                        for (int ii = 0; ii < muList.length(); ii++) {
                            JSONObject mObj = muList.getJSONObject(ii);
                            grahanText = grahanText + mObj.getString("GrahanType") + " - " + mObj.getString("Text") + " \n";
                        }
                    }

                    // Notes are looked up by the ISO date as title, the same key getView uses
                    // later. The database is opened and closed for every day.
                    NotesDbAdapter notesDb = new NotesDbAdapter(getActivity());
                    notesDb.open();
                    notes = notesDb.getBodiesByTitle(Date);
                    notesDb.database.close();
                    if (notes != "") {
                        lastNotes = notes;
                        notes = "Notes: " + notes;
                    }

                    // Builds the tithi line as month, Sud_vad, tithi, then ", VS " and the samvat.
                    String Month = obj.getString("Month") + " " + obj.getString("Sud_vad") + " " + obj.getString("Tithi") + ", VS " + obj.getString("samvat");
                    String remark1 = obj.getString("remark1");
                    String remark2 = obj.getString("remark2");
                    // remark1 gathers both remarks and all three blocks. The festival block is
                    // also stored alone under "remark2" so getView can test it for the festival
                    // icon.
                    remark1 = "\n" + remark1 + " " + remark2 + muhuratText + festivalText + grahanText;

                    specialTithi = obj.getString("Specialtithi");

                    String Auspicious = "";
                    // "2" gives two stars, "1" gives one, and any other value gives none.
                    if (obj.getString("Auspicious").equals("2")) {
                        Auspicious = " **";
                    } else if (obj.getString("Auspicious").equals("1")) {
                        Auspicious = " *";
                    }

                    String id = obj.getString("id");

                    // Set 2 Month(s) and 2 Samvats in toolbar
                    if (!lastMonth.equals(obj.getString("Month")) && monthCount < 2) {
                        lastMonth = (monthCount == 1) ? lastMonth + "-" + obj.getString("Month") : obj.getString("Month");
                        monthCount++;
                    }
                    if (!lastSamvat.equals(obj.getString("samvat")) && samvatCount < 2) {
                        lastSamvat = (samvatCount == 1) ? lastSamvat + "-" + obj.getString("samvat") : obj.getString("samvat");
                        samvatCount++;
                    }

                    // Insert objects in hash maps
                    HashMap<String, String> map = new HashMap<String, String>();
                    try {
                        // Converts to the display form; on ParseException the ISO string is kept.
                        Date = displayDateFormat.format(isoDateFormat.parse(Date));
                        lastDisplayDate = Date;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // These keys must match the from-array of the SimpleAdapter in onPostExecute.
                    map.put("Date", Date);
                    map.put("Tithi", Month);
                    map.put("remark1", remark1);
                    map.put("remark2", festivalText);

                    map.put("Events", specialTithi);
                    map.put("Auspicious", Auspicious);
                    map.put("notes", notes);
                    eventMaps.add(map);

                    // events stays index-aligned with eventMaps, so getView fetches a row's record
                    // by its position.
                    CalendarData cd = new CalendarData(Integer.parseInt(id), Date, Month, remark1, specialTithi, Auspicious, muhuratText, festivalText, notes);
                    events.add(cd);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Reads the whole stored favourites list on every call, once per drawn row, and matches
         * with CalendarData.equals. A null list counts as no favourites.
         */
        public boolean isFavourite(CalendarData calD) {
            List<CalendarData> records = favourites.loadList(activity);
            if (records != null) {
                for (CalendarData c : records) {
                    if (c.equals(calD)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadEvents();
        }

        @Override
        protected void onPostExecute(Object o) {
            // On the UI thread, the new lists replace the fragment's lists before the adapter is
            // built on them.
            CalendarFragment2.this.eventMaps = eventMaps;
            CalendarFragment2.this.events = events;
            // The seven keys bind to the seven view ids by their position in the two arrays.
            SimpleAdapter adapter = new SimpleAdapter(activity, eventMaps, R.layout.content_cal_list_layout,
                    new String[]{"Date", "Tithi", "remark1", "remark2", "Events", "Auspicious", "notes"},
                    new int[]{R.id.tvCalDate, R.id.tvCalTithi, R.id.tvCalText, R.id.tvTagFest, R.id.tvCalEvents, R.id.tvCalAusp, R.id.tvCalNotes}) {

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {

                    View row = super.getView(position, convertView, parent);
                    // Even positions are white and odd positions use the calendar background
                    // colour.
                    int listviewBackground = position % 2 == 0 ? Color.WHITE : getResources().getColor(R.color.colorCalendarBG);
                    row.setBackgroundColor(listviewBackground);
                    final CalendarData calrec = events.get(position);

                    final ImageView ivFavourite = row.findViewById(R.id.ivCalFavourite);
                    final TextView tvCalDate = row.findViewById(R.id.tvCalDate); // date of current row
                    final TextView tvCalNotes = row.findViewById(R.id.tvCalNotes); // notes of current row
                    String tvCalTagFest = ((TextView) row.findViewById(R.id.tvTagFest)).getText().toString();
                    String tvCalEvents = ((TextView) row.findViewById(R.id.tvCalEvents)).getText().toString();

                    // The Events text selects at most one of three icons. All three are set on
                    // every call because list rows are recycled views.
                    if (tvCalEvents.equals("Ekadashi")) {
                        (row.findViewById(R.id.ivCalEkadashi)).setVisibility(View.VISIBLE);
                        (row.findViewById(R.id.ivCalPoonam)).setVisibility(View.GONE);
                        (row.findViewById(R.id.ivCalAmas)).setVisibility(View.GONE);
                    } else if (tvCalEvents.equals("Punam")) {
                        (row.findViewById(R.id.ivCalEkadashi)).setVisibility(View.GONE);
                        (row.findViewById(R.id.ivCalPoonam)).setVisibility(View.VISIBLE);
                        (row.findViewById(R.id.ivCalAmas)).setVisibility(View.GONE);
                    } else if (tvCalEvents.equals("Amas")) {
                        (row.findViewById(R.id.ivCalEkadashi)).setVisibility(View.GONE);
                        (row.findViewById(R.id.ivCalPoonam)).setVisibility(View.GONE);
                        (row.findViewById(R.id.ivCalAmas)).setVisibility(View.VISIBLE);
                    } else {
                        (row.findViewById(R.id.ivCalEkadashi)).setVisibility(View.GONE);
                        (row.findViewById(R.id.ivCalPoonam)).setVisibility(View.GONE);
                        (row.findViewById(R.id.ivCalAmas)).setVisibility(View.GONE);
                    }

                    // The festival icon shows whenever the row has a festival block.
                    if (!tvCalTagFest.isEmpty()) {
                        (row.findViewById(R.id.ivCalFestival)).setVisibility(View.VISIBLE);
                    } else {
                        (row.findViewById(R.id.ivCalFestival)).setVisibility(View.GONE);
                    }

                    // Share calendar event
                    String tvDate = ((TextView) row.findViewById(R.id.tvCalTithi)).getText().toString();
                    // Shared text is the display date, the tithi line, then the row's detail text.
                    final String tvText = tvDate + "\n" + ((TextView) row.findViewById(R.id.tvCalText)).getText().toString();

                    final ImageView ivShare = row.findViewById(R.id.ivCalShare);
                    ivShare.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_TEXT, tvCalDate.getText().toString() + "\n" + tvText);
                            share.setType("text/plain");
                            startActivity(Intent.createChooser(share, "Share to.."));
                        }
                    });

                    // Open Notes Dialog

                    final ImageView ivNotes = row.findViewById(R.id.ivCalNotes);
                    String tvDateNew = "";  // default
                    String tvListDate = tvCalDate.getText().toString();
                    try {
                        // Turns the shown date back into ISO so the note title matches the one
                        // used in loadEvents.
                        tvDateNew = isoDateFormat.format(displayDateFormat.parse(tvListDate));  // date of text in note
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    NotesDbAdapter notesDb = new NotesDbAdapter(getActivity());
                    notesDb.open();
                    String strnotes = notesDb.getBodiesByTitle(tvDateNew);
                    notesDb.database.close();
                    strnotes = (strnotes != "") ? "Notes: " + strnotes : strnotes;
                    // Replaces the notes text bound at load time with a fresh read, so each redraw
                    // shows the notes as they are stored now.
                    tvCalNotes.setText(strnotes); //show text
                    ivNotes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View view) {
                            NoteEditorDialog dialog_view = new NoteEditorDialog(activity, tvCalDate.getText().toString(), tvCalNotes.getText().toString(), row);
                        }
                    });

                    // Toggle Add and Remove Favourite
                    String ivColor = isFavourite(calrec) ? "red" : "grey";
                    if (ivColor.equals("red")) {
                        ivFavourite.setImageResource(R.drawable.ic_star_border_red);
                    } else {
                        ivFavourite.setImageResource(R.drawable.ic_star_border_black_24dp);
                    }
                    ivFavourite.setTag(ivColor);

                    ivFavourite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String recordColor = v.getTag().toString();
                            final ImageView imageView = (ImageView) v;
                            if (recordColor.equalsIgnoreCase("grey")) {
                                // Favourites are added or removed by the record at this row's
                                // position, and the icon and tag flip to match.
                                favourites.addFavorite(activity, events.get(position));
                                Toast.makeText(activity, "Added to Favorite", Toast.LENGTH_SHORT).show();
                                ivFavourite.setTag("red");
                                imageView.setImageResource(R.drawable.ic_star_border_red);
                            } else {
                                favourites.removeFavorite(activity, events.get(position));
                                ivFavourite.setTag("grey");
                                imageView.setImageResource(R.drawable.ic_star_border_black_24dp);
                                Toast.makeText(activity, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    return row;
                }
            };
            listView.invalidate();
            // The new adapter takes over; the rows on screen change only here, on the UI thread.
            listView.setAdapter(adapter);
            ((TextView) toolbar.findViewById(R.id.tbtvtitle)).setText(monthTitle);
            ((TextView) toolbar.findViewById(R.id.tbtvtitle2)).setText(lastMonth + ", VS " + lastSamvat);
            ((TextView) toolbar.findViewById(R.id.tbtvmonth)).setText(String.valueOf(month));
            ((TextView) toolbar.findViewById(R.id.tbtvyear)).setText(String.valueOf(year));
            // For the month and year first opened, the list scrolls to two rows above the selected
            // day. For example, selectedDay 9 selects row 7. Any other month starts at row 0.
            listView.setSelection((initialMonth == month && initialYear == year) ? selectedDay - 2 : 0); // show todays date
            // Reset after each load to selectedDay for the first month shown, or 0 for any other
            // month.
            initialDayIndex = (initialMonth == month && initialYear == year) ? selectedDay : 0;
            // Undoes the hiding done in onPreExecute.
            listView.setVisibility(View.VISIBLE);
            if (p.isShowing()) {
                p.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner and hides the list until onPostExecute restores it.
            p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            p.show();
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides miCalendarList and shows miCalendar, the item that opens CalendarFragment below.
        menu.findItem(R.id.miCalendarList).setVisible(false);
        menu.findItem(R.id.miCalendar).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case (R.id.miCalendar):
                CalendarFragment newFragment = new CalendarFragment();
                // Replaces this fragment in content_frame, so the list view and its listeners go
                // away.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, newFragment).commit();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Catches horizontal flings on the list and turns them into calendar-view month changes, which
     * then reload through onMonthChanged.
     */
    final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {


        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false leaves the down event to the list, so it still scrolls and its rows
            // still take taps; the detector sees the later events that onFling needs all the same.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling counts only if it drifts at most 250 px vertically and covers more than
                // 120 px horizontally, faster than 200 px/s. Right-to-left calls calendarView.goToNext()
                // and left-to-right calls calendarView.goToPrevious(). Any exception is swallowed and the
                // fling still reports as handled.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    calendarView.goToNext();

                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                    calendarView.goToPrevious();
                }
            } catch (Exception e) {
                // nothing
            }
            return true;
        }
    });

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch the detector consumes is not passed on to the list; this includes a fling, for
        // which onFling returns true unless it drifts too far vertically.
        return gestureDetector.onTouchEvent(event);
    }
}
