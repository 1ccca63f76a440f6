/*
 * Shows a month calendar and, under it, a one-row list that describes the selected day. Both are
 * built from a per-year JSON array that CalendarJsonLoader returns. Tapping a day in the shown
 * month starts DayLoadTask, which fills the row from the cached month. A month change (swipe,
 * toolbar picker or floating button) goes through onMonthChanged, which carries the day of month
 * over and starts MonthLoadTask to reload the year, mark special days and set the toolbar text.
 * The callbacks set currentMonth, currentYear, selectedDay, selectedDate and the static yearText
 * before starting a task, which reads them along with monthData, and MonthLoadTask writes month
 * and year into toolbar views that onCreateView reads back.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import org.talleria.nirnay.decorators.SelectedDateDecorator;
import org.talleria.nirnay.decorators.SpecialDayDecorator;
import org.talleria.nirnay.decorators.SundayDecorator;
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
 * A simple {@link Fragment} subclass.
 */
public final class CalendarFragment extends android.support.v4.app.Fragment implements com.prolificinteractive.materialcalendarview.OnDateSelectedListener,
        com.prolificinteractive.materialcalendarview.OnMonthChangedListener {

    /**
     * Layout inflated in onCreateView and returned as the fragment's view; the calendar widget and
     * the day list are looked up inside it.
     */
    View rootView;
    private MaterialCalendarView calendarView;
    /**
     * Marks the selected day; every date or month change sets its date and then calls
     * invalidateDecorators so the mark moves.
     */
    private SelectedDateDecorator selectedDecorator;
    /**
     * isoDateFormat ("yyyy-MM-dd") is the form of the JSON "Date" values and of the notes key,
     * while displayDateFormat is what the row shows; getView parses the shown text back with
     * displayDateFormat to recover the ISO key, so the two patterns must stay convertible into
     * each other.
     */
    SimpleDateFormat isoDateFormat, displayDateFormat;
    /**
     * Zero-padded ISO date of the day the list describes; both tasks compare it with each entry's
     * "Date" string to pick the row, so it must be in exactly the same form.
     */
    private String selectedDate;
    /**
     * currentMonth is zero-based as CalendarDay reports it, which is why every date string adds 1;
     * selectedDay is the one-based day of month, kept across month changes and used as
     * selectedDay-1 to index a month's entries in DayLoadTask.
     */
    private int currentMonth, currentYear, selectedDay;
    /**
     * Whole year's array as last loaded, indexed by zero-based month; MonthLoadTask replaces it
     * and DayLoadTask reuses it.
     */
    private JSONArray monthData;
    /**
     * Static, so it is shared by every instance; it names the year whose JSON the loader reads and
     * is set in onCreateView and whenever onMonthChanged sees the year change.
     */
    private static String yearText = "";
    ListView listView;
    /**
     * Rows bound by SimpleAdapter; the map keys must match the adapter's "from" array. Each task
     * works on a copy and onPostExecute swaps the copy in.
     */
    ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
    /**
     * Days of the shown month gathered by MonthLoadTask from "Specialtithi" and "Festivals" and
     * passed to SpecialDayDecorator; each month load clears them first.
     */
    List<com.prolificinteractive.materialcalendarview.CalendarDay> punamDates = new ArrayList<>(),
            amasDates = new ArrayList<>(),
            ekadashiDates = new ArrayList<>(),
            festivalDates = new ArrayList<>();
    /**
     * Host activity cached in onCreateView; the tasks, dialogs and toasts use it as their context.
     */
    Activity activity;
    /**
     * The activity's toolbar: its title views show the heading, and its tbtvmonth and tbtvyear
     * views carry the month and year between instances of this fragment.
     */
    Toolbar toolbar;
    /**
     * Favourite days store, read on every row draw through isFavourite and written by the star
     * button.
     */
    CalendarFavorites favourites;
    /**
     * Raw note text and display date of the row last built or drawn; MonthLoadTask, DayLoadTask
     * and MonthLoadTask's getView overwrite them.
     */
    String notesText = "", displayDate = "";
    /**
     * "MMMM yyyy" form of selectedDate, set in onCreateView and onMonthChanged and shown in the
     * toolbar by MonthLoadTask.
     */
    private String headerTitle = "";

    /**
     * Parallel to listItems: the adapter position indexes both lists, so the tasks clear and fill
     * them together, one entry each.
     */
    List<CalendarData> calendarDataList = new ArrayList<>();

    /**
     * Called when a day is tapped: moves the selection mark, rebuilds selectedDate, and reloads
     * either the whole month or just the day, depending on whether the tapped day lies in the
     * month already loaded.
     */
    @Override
    public void onDateSelected(MaterialCalendarView widget, com.prolificinteractive.materialcalendarview.CalendarDay date, boolean selected) {

        selectedDecorator.setSelectedDate(date.getDate());
        calendarView.invalidateDecorators();
        selectedDay = date.getDay();

        try {
            // Joining the parts gives unpadded text such as "2024-3-5"; parsing and formatting it
            // again yields "2024-03-05", the padded form that matches the JSON "Date" values.
            selectedDate = isoDateFormat.format(isoDateFormat.parse(String.valueOf(date.getYear()) + "-" + String.valueOf(date.getMonth()+1) + "-" + String.valueOf(date.getDay())));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A day from the neighbouring month shown in the grid has a different month, so the
        // month's special days and data must be reloaded; within the same month only the row
        // changes.
        if (currentMonth != date.getMonth()) {
            currentMonth = date.getMonth();
            new MonthLoadTask().execute();
        } else {
            new DayLoadTask().execute();
        }
    }

    /**
     * Called when the calendar pages to another month. It keeps the selected day of month, clamped
     * to the new month's length, rebuilds selectedDate and the header, updates the year used for
     * loading and the floating button, and then reloads the month.
     */
    @Override
    public void onMonthChanged(MaterialCalendarView widget, com.prolificinteractive.materialcalendarview.CalendarDay date) {

        // A clone is changed here so the widget's own calendar is left alone; it is moved back to
        // the old month and day before being shifted by the month step.
        Calendar curDate = (Calendar) date.getCalendar().clone();
        curDate.set(Calendar.MONTH, currentMonth);
        curDate.set(Calendar.DATE, selectedDay);
        // December to January and back are single steps across the year boundary, so they are
        // handled before the plain difference, which would otherwise be 11.
        if (currentMonth == 0 && date.getMonth() == 11) {
            curDate.add(Calendar.MONTH, -1);
        } else if (currentMonth == 11 && date.getMonth() == 0) {
            curDate.add(Calendar.MONTH, 1);
        } else if (currentMonth < date.getMonth()) {
            curDate.add(Calendar.MONTH, date.getMonth() - currentMonth);
        } else if (currentMonth > date.getMonth()) {
            curDate.add(Calendar.MONTH, -(currentMonth - date.getMonth()));
        }

        try {
            // Calendar.add clamps the day: with selectedDay 31 and a move from January to February
            // 2024, Jan 31 plus one month gives Feb 29, so selectedDay becomes 29. Only the day is
            // read, so the year held in the clone does not matter.
            selectedDay = curDate.get(Calendar.DATE);
            // The year and month come from the new page, and only the clamped day comes from the
            // shifted calendar.
            selectedDate = isoDateFormat.format(isoDateFormat.parse(String.valueOf(date.getYear()) + "-" + String.valueOf(date.getMonth()+1) + "-" + String.valueOf(selectedDay)));
            selectedDecorator.setSelectedDate(isoDateFormat.parse(selectedDate));
            calendarView.invalidateDecorators();
            headerTitle = new SimpleDateFormat("MMMM yyyy").format(isoDateFormat.parse(selectedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // yearText only changes on a real year change, and MonthLoadTask then loads that year's
        // JSON.
        if (currentYear != date.getYear()) {
            currentYear = date.getYear();
            yearText = String.valueOf(currentYear);
        }
        // Updated only now, because the shift above needs the month that was shown before.
        currentMonth = date.getMonth();

        // The floating button jumps to today's month, so it is hidden while that month is shown.
        if (currentMonth == com.prolificinteractive.materialcalendarview.CalendarDay.today().getMonth() && currentYear == com.prolificinteractive.materialcalendarview.CalendarDay.today().getYear()) {
            getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
        } else {
            getActivity().findViewById(R.id.fab).setVisibility(View.VISIBLE);
        }

        // Every page change reloads the month, which also redraws the toolbar and special-day
        // marks.
        new MonthLoadTask().execute();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no onPrepareOptionsMenu or onOptionsItemSelected calls.
        setHasOptionsMenu(true);// tell fragment that it has an Options Menu
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_calendar, container, false);
        toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);

        // Clears the padding on both toolbar title views, which hold the month heading and the
        // lunar month and samvat line.
        toolbar.findViewById(R.id.tbtvtitle).setPadding(0,0,0,0);
        toolbar.findViewById(R.id.tbtvtitle2).setPadding(0,0,0,0);
        activity = getActivity();

        // Today's date, fixed when the view is built; the floating button and start-up checks
        // compare against it.
        com.prolificinteractive.materialcalendarview.CalendarDay CURRENT_DATE = com.prolificinteractive.materialcalendarview.CalendarDay.today();

        TodayDecorator todayDecorator = new TodayDecorator(getActivity());

        //Using a (or multiple) custom decorator(s)
        selectedDecorator = new SelectedDateDecorator(activity);

        // Both formats use the default locale, and getView relies on displayDateFormat parsing
        // what it formatted itself.
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        displayDateFormat = new SimpleDateFormat("EEEE, d MMM yyyy");

        calendarView = (MaterialCalendarView) rootView.findViewById(R.id.calendarView);
        calendarView.setHeaderTextAppearance(R.style.CustomHeaderTextAppearanceDark);
        calendarView.setWeekDayTextAppearance(R.style.CustomWeekdayTextAppearanceDark);
        calendarView.setDateTextAppearance(R.style.CustomDayTextAppearanceDark);

        calendarView.setOnDateChangedListener(this);
        // The widget's own header is hidden; the toolbar shows the heading and opens the month
        // picker instead.
        calendarView.setTopbarVisible(false);

        CalendarDbAdapter dbAdapter = new CalendarDbAdapter(activity);
        dbAdapter.open();
        // The selectable range spans whole years from the smallest to the largest year in the
        // calendar database.
        int minYear = dbAdapter.getMinYear();
        int maxYear = dbAdapter.getMaxYear();
        // The adapter's database field is closed directly once both bounds have been read.
        dbAdapter.database.close();

        Calendar min = Calendar.getInstance();
        min.set(minYear, 0, 1);
        Calendar max = Calendar.getInstance();
        max.set(maxYear, 11, 31);

        // Limits paging to 1 January of minYear through 31 December of maxYear.
        calendarView.state().edit()
                .setMinimumDate(min.getTime())
                .setMaximumDate(max.getTime())
                .commit();
        // Registered after the range is set, so onMonthChanged sees only the user's and the code's
        // later month moves.
        calendarView.setOnMonthChangedListener(this);

        calendarView.addDecorators(new SundayDecorator(), selectedDecorator, todayDecorator);
        // The month and year come from the toolbar text that MonthLoadTask last wrote, so a
        // rebuilt fragment reopens on the month that was shown before.
        currentMonth = Integer.valueOf(((TextView)(toolbar.findViewById(R.id.tbtvmonth))).getText().toString());
        currentYear = Integer.valueOf(((TextView)(toolbar.findViewById(R.id.tbtvyear))).getText().toString());
        listView = (ListView) rootView.findViewById(R.id.lvCalendar);
        listView.setDivider(null);

        favourites = new CalendarFavorites();

        // A year of 0 in the toolbar falls back to the current year.
        if (currentYear == 0) {
            currentYear = CURRENT_DATE.getYear();
        }
        // When the month text is 50 and the year is this year, today's month is used instead.
        if (currentMonth == 50 && currentYear == CURRENT_DATE.getYear()) {
            currentMonth = CURRENT_DATE.getMonth();
        }
        // A fresh view always selects today's day of month, even when it opens on another month.
        selectedDay = CURRENT_DATE.getDay();
        yearText = String.valueOf(currentYear);

        // Tapping the toolbar opens a month and year picker seeded with the shown month; its
        // result pages the calendar, which then runs onMonthChanged.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MonthYearPickerFragment frag = new MonthYearPickerFragment();
                frag = MonthYearPickerFragment.newInstance(currentMonth, currentYear);
                frag.listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // The picked month keeps the current day of month; the day field from the
                        // picker is not used.
                        calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(year, month, selectedDay));
                    }
                };
                // Shown through the activity's framework fragment manager, not the support one.
                frag.show(getActivity().getFragmentManager(), "Date Picker");
            }
        });

        // Jumps back to today's month, keeping selectedDay; it does nothing if that month is
        // already shown.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (currentYear != CURRENT_DATE.getYear() || currentMonth != CURRENT_DATE.getMonth()) {
                    calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(CURRENT_DATE.getYear(), CURRENT_DATE.getMonth(), selectedDay));
                }

            }
        });

        try {
            // Starting selection: the shown month with today's day of month, normalised to padded
            // ISO form as in onDateSelected.
            selectedDate = isoDateFormat.format(isoDateFormat.parse(String.valueOf(currentYear) + "-" + String.valueOf(currentMonth + 1) + "-" + String.valueOf(CURRENT_DATE.getDay())));
            headerTitle = new SimpleDateFormat("MMMM yyyy").format(isoDateFormat.parse(selectedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Paging to another month leaves the load to onMonthChanged, which the page change
        // reaches; when today's month is already shown there is no page change, so the load starts
        // here.
        if (currentMonth != CURRENT_DATE.getMonth() || currentYear != CURRENT_DATE.getYear()) {
            calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(currentYear, currentMonth, selectedDay));
        } else {
            new MonthLoadTask().execute();
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This menu item swaps this fragment for CalendarFragment2 in the activity's content
        // frame.
        if (item.getItemId() == R.id.miCalendarList) {
            CalendarFragment2 fragment2 = new CalendarFragment2();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment2).commit();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * While this view is shown, only the item that leads to the list view is offered.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.miCalendar).setVisible(false);
        menu.findItem(R.id.miCalendarList).setVisible(true);
    }

    /**
     * Loads the year's JSON, gathers the month's special days and lunar month and samvat names,
     * and builds the row for selectedDate; onPostExecute then binds the list, adds day decorators
     * and fills the toolbar.
     */
    final class MonthLoadTask extends AsyncTask {
        // The load fills its own copies of the row lists, and onPostExecute hands them to the
        // list, so the rows on screen never change under it off the UI thread.
        ArrayList<HashMap<String, String>> listItems = new ArrayList<>(CalendarFragment.this.listItems);
        List<CalendarData> calendarDataList = new ArrayList<>(CalendarFragment.this.calendarDataList);
        /**
         * The per-day texts are reset for each entry; monthText and samvatText gather across the
         * whole month.
         */
        String grahanText = "", muhuratText = "", festivalText = "", notesText = "", extraText = "", monthText = "", samvatText = "";
        /**
         * Each count stops at 2, so at most two names are joined.
         */
        int monthCount = 0, samvatCount = 0;
        /**
         * Built with the task, so the task must be created while activity is set.
         */
        private ProgressDialog progressDialog = new ProgressDialog(activity, R.style.MyDialogTheme);

        @Override
        protected Object doInBackground(Object[] params) {

            JSONObject tempMonthData; JSONArray monthArray = new JSONArray();
            JSONObject objectInArray;
            CalendarJsonLoader jsonLoader = new CalendarJsonLoader();
            // The whole year is read again on each month load, and the result replaces the cached
            // monthData that DayLoadTask reuses.
            monthData = jsonLoader.loadJson(activity, yearText);

            // The lists belong to the fragment and are refilled for the new month.
            punamDates.clear();
            amasDates.clear();
            ekadashiDates.clear();
            festivalDates.clear();

            // The year array is indexed by zero-based month, and each element is an object keyed
            // by the one-based month number as a string. If either lookup fails, monthArray stays
            // empty, no row is built, and the list keeps the copied rows of the previous day.
            try { tempMonthData = monthData.getJSONObject(currentMonth);
                monthArray = tempMonthData.getJSONArray(String.valueOf(currentMonth+1));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for(int i=0; i<monthArray.length(); i++) {

                // Cleared on every entry so one day's muhurat, festival, eclipse or note text
                // cannot carry into another day's row.
                notesText = "";
                festivalText = "";
                muhuratText = "";
                grahanText = "";

                try {
                    objectInArray = monthArray.getJSONObject(i);
                    String date = objectInArray.getString("Date"),
                            eventName = objectInArray.getString("Specialtithi");

                    // Each entry's ISO date is turned into a calendar day so the special-day
                    // decorators can match it.
                    com.prolificinteractive.materialcalendarview.CalendarDay CalendarDay = com.prolificinteractive.materialcalendarview.CalendarDay.from(isoDateFormat.parse(date));

                    // Only these three exact values are recorded; a day can also be in
                    // festivalDates when it has a "Festivals" key.
                    if (eventName.equals("Ekadashi")) {
                        ekadashiDates.add(CalendarDay);
                    } else if (eventName.equals("Punam")) {
                        punamDates.add(CalendarDay);
                    } else if (eventName.equals("Amas")) {
                        amasDates.add(CalendarDay);
                    }
                    if (objectInArray.has("Festivals")) {
                        festivalDates.add(CalendarDay);
                    }

                    // Collects the first two distinct month names in order: entries with X for the
                    // first days and then Y give "X-Y". After that, monthCount is 2 and later
                    // names are ignored. Samvat names below follow the same rule.
                    if (!monthText.equals(objectInArray.getString("Month")) && monthCount < 2) {
                        monthText = (monthCount == 1) ? monthText + "-" + objectInArray.getString("Month") : objectInArray.getString("Month");
                        monthCount++;
                    }
                    if (!samvatText.equals(objectInArray.getString("samvat")) && samvatCount < 2) {
                        samvatText = (samvatCount == 1) ? samvatText + "-" + objectInArray.getString("samvat") : objectInArray.getString("samvat");
                        samvatCount++;
                    }

                    // Only the entry whose date equals selectedDate builds the row; every other
                    // entry only feeds the lists and names above.
                    if (date.equals(selectedDate)) {

                        if (objectInArray.has("Muhrats")) {

                            JSONArray muhurats = objectInArray.getJSONArray("Muhrats");

                            // Each section starts with its own newline and heading, and every item
                            // ends with " \n", so the sections stack under the remarks.
                            muhuratText = "\nMuhurat: ";
                            for (int j= 0; j<muhurats.length(); j++) {
                                JSONObject objectInMuhuratsArray = muhurats.getJSONObject(j);
                                muhuratText = muhuratText + objectInMuhuratsArray.getString("MuhratType") + " " + objectInMuhuratsArray.getString("MuhratTime") +
                                        " " + objectInMuhuratsArray.getString("SubMuhrat") + " \n";
                            }
                        }
                        if (objectInArray.has("Festivals")) {
                            JSONArray festivals = objectInArray.getJSONArray("Festivals");

                            festivalText = "\nFestival: ";
                            for (int j= 0; j<festivals.length(); j++) {
                                JSONObject objectInFestivalsArray = festivals.getJSONObject(j);
                                festivalText = festivalText + objectInFestivalsArray.getString("FestivalName") + " " + objectInFestivalsArray.getString("Description") + " \n";
                            }
                        }
                        if (objectInArray.has("Grahans")) {
                            JSONArray grahans = objectInArray.getJSONArray("Grahans");

                            grahanText = "\nGrahan: ";
                            for (int j= 0; j<grahans.length(); j++) {
                                JSONObject onjectInGrahansArray = grahans.getJSONObject(j);
                                grahanText = grahanText + onjectInGrahansArray.getString("GrahanType") + " - " +
                                        onjectInGrahansArray.getString("Text") +  " \n";
                            }
                        }

                        // get Notes
                        NotesDbAdapter database = new NotesDbAdapter(getActivity());
                        database.open();
                        // Notes are stored with the ISO date as their title; an empty result
                        // leaves the row without a notes line.
                        notesText = database.getBodiesByTitle(date);
                        database.database.close();

                        // The fragment keeps the raw note, while the row gets it with a "Notes: "
                        // prefix.
                        if (notesText != "") {
                            CalendarFragment.this.notesText = notesText;
                            notesText = "Notes: " + notesText;
                        }

                        // Lunar line such as "Month Sud_vad Tithi, VS samvat", built from the
                        // entry's fields in that order.
                        String remark = objectInArray.getString("Month") + " " + objectInArray.getString("Sud_vad") + " " +
                                objectInArray.getString("Tithi") + ", VS " + objectInArray.getString("samvat");
                        // Starts with a newline and the two remarks, then adds any muhurat,
                        // festival and eclipse sections built above.
                        extraText = "\n" + objectInArray.getString("remark1") + " " + objectInArray.getString("remark2") + muhuratText + festivalText + grahanText;
                        String events = objectInArray.getString("Specialtithi");

                        // "2" becomes " **", "1" becomes " *", and any other value gives no mark.
                        String auspicious = (objectInArray.getString("Auspicious").equals("2")) ? " **" : (objectInArray.getString("Auspicious").equals("1")) ? " *" : "";
                        String calID = objectInArray.getString("id");
                        HashMap<String,String> map = new HashMap<String, String>();

                        try {
                            // The row and CalendarData get the display form, for example "Tuesday,
                            // 5 Mar 2024", which getView later parses back to the ISO key.
                            date = displayDateFormat.format(isoDateFormat.parse(date));
                            displayDate = date;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        map.put("Date", date);
                        map.put( "Tithi", remark );
                        map.put( "remark1", extraText );
                        map.put( "Events", events );
                        map.put( "Auspicious", auspicious );
                        map.put("notes", notesText);
                        // Clearing before adding leaves exactly one row, replacing the day copied
                        // in from the previous load.
                        listItems.clear();
                        listItems.add(map);

                        // The entry's numeric "id" and the display texts go into the favourite
                        // record; isFavourite compares these records with CalendarData's equals.
                        CalendarData calendarData = new CalendarData(Integer.parseInt(calID), date, remark, extraText, events, auspicious, muhuratText, festivalText, notesText);
                        calendarDataList.clear();
                        calendarDataList.add(calendarData);

                    }
                } catch (JSONException e) {
                    // The catch is inside the loop, so a missing key or bad date drops only that
                    // entry and the loop goes on.
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Reads the stored favourites on every call and reports whether any equals cd; a null list
         * counts as no favourites.
         */
        public boolean isFavourite(CalendarData cd) {

            List<CalendarData> calendarDataList = favourites.loadList(activity);

            if (calendarDataList != null) {
                for (CalendarData c : calendarDataList) {
                    if (c.equals(cd)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Hands the task's copies to the fragment on the UI thread, so later tasks start from
            // this day's rows.
            CalendarFragment.this.listItems = listItems;
            CalendarFragment.this.calendarDataList = calendarDataList;

            // Each map key fills the matching view id in content_cal_layout; the row's share,
            // notes and favourite buttons are wired in getView.
            SimpleAdapter adapter = new SimpleAdapter(activity, listItems, R.layout.content_cal_layout,
                    new String[] { "Date","Tithi", "remark1", "Events", "Auspicious", "notes" },
                    new int[] { R.id.tvCalDate, R.id.tvCalTithi, R.id.tvCalText, R.id.tvCalEvents, R.id.tvCalAusp, R.id.tvCalNotes } ) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    final View row = super.getView(position, convertView, parent);
                    // Even positions are white and odd ones use the calendar background colour.
                    row.setBackgroundColor(position % 2 == 0 ? Color.WHITE : getResources().getColor(R.color.colorCalendarBG));

                    // Uses the task's own list, which has the same positions as listItems.
                    final CalendarData cd = calendarDataList.get(position);
                    final ImageView imgIcon = (ImageView) row.findViewById(R.id.ivCalFavourite);
                    final TextView tvCalDate = (TextView)row.findViewById(R.id.tvCalDate),
                            tvCalNotes = (TextView) row.findViewById(R.id.tvCalNotes);
                    // Keeps the fragment's displayDate and notesText in step with the row last
                    // drawn.
                    displayDate = tvCalDate.getText().toString();
                    CalendarFragment.this.notesText = tvCalNotes.getText().toString();
                    // Share text is the lunar line plus the remarks; the date is put in front when
                    // sharing.
                    final String msg = ((TextView) row.findViewById(R.id.tvCalTithi)).getText().toString() + "\n" +
                            ((TextView) row.findViewById(R.id.tvCalText)).getText().toString();

                    ImageView ivCalShare = (ImageView) row.findViewById(R.id.ivCalShare);
                    ivCalShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, tvCalDate.getText().toString() + "\n" + msg);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, "Share to.."));
                        }
                    });

                    ImageView imgNotes = (ImageView) row.findViewById(R.id.ivCalNotes);
                    String dateToSave = "";
                    try {
                        // The shown date is turned back into the notes key: "Tuesday, 5 Mar 2024"
                        // gives "2024-03-05". If parsing fails, the key stays "".
                        dateToSave = isoDateFormat.format(displayDateFormat.parse(tvCalDate.getText().toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    NotesDbAdapter database = new NotesDbAdapter(getActivity());
                    database.open();
                    // Notes are read again on every draw, and the result replaces the value that
                    // SimpleAdapter bound, so a note saved in the editor shows when the row is
                    // redrawn.
                    String savedNotes = database.getBodiesByTitle(dateToSave);
                    database.database.close();

                    savedNotes = (savedNotes != "") ? "Notes: " + savedNotes : savedNotes;
                    tvCalNotes.setText(savedNotes);

                    // Open editor dialog
                    imgNotes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The editor gets the display date, the current notes text and the row
                            // view.
                            new NoteEditorDialog(activity, tvCalDate.getText().toString(), tvCalNotes.getText().toString(), row);

                        }
                    });

                    String imgTag;
                    // The star shows whether this day's record is among the stored favourites.
                    if (isFavourite(cd)) {
                        imgIcon.setImageResource(R.drawable.ic_star_border_red);
                        imgTag = "red";
                    } else {
                        imgIcon.setImageResource(R.drawable.ic_star_border_black_24dp);
                        imgTag = "grey";
                    }

                    // The tag holds the star's state, so a click can toggle without reading the
                    // store again.
                    imgIcon.setTag(imgTag);
                    imgIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Grey adds the record and turns the star red; red removes it and
                            // turns the star grey.
                            if (view.getTag().toString().equalsIgnoreCase("grey")) {
                                favourites.addFavorite(activity, calendarDataList.get(position));
                                Toast.makeText(activity, "Added to Favorite", Toast.LENGTH_SHORT).show();
                                view.setTag("red");
                                ((ImageView) view).setImageResource(R.drawable.ic_star_border_red);
                            } else {
                                favourites.removeFavorite(activity, calendarDataList.get(position));
                                view.setTag("grey");
                                ((ImageView) view).setImageResource(R.drawable.ic_star_border_black_24dp);
                                Toast.makeText(activity, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    return row;
                }
            };

            // Setting a new adapter replaces whatever list the last task showed.
            listView.setAdapter(adapter);

            // Adds decorators for the festival, ekadashi, punam and amas lists just filled.
            calendarView.addDecorator(new SpecialDayDecorator(getActivity(), "Festival", festivalDates));
            calendarView.addDecorator(new SpecialDayDecorator(getActivity(), "Ekadashi", ekadashiDates));
            calendarView.addDecorator(new SpecialDayDecorator(getActivity(), "Punam", punamDates));
            calendarView.addDecorator(new SpecialDayDecorator(getActivity(), "Amas", amasDates));

            ((TextView) toolbar.findViewById(R.id.tbtvtitle)).setText(headerTitle);
            ((TextView) toolbar.findViewById(R.id.tbtvtitle2)).setText(monthText + ", VS " + samvatText);
            ((TextView) toolbar.findViewById(R.id.tbtvmonth)).setText(String.valueOf(currentMonth));
            ((TextView) toolbar.findViewById(R.id.tbtvyear)).setText(String.valueOf(currentYear));

            // Runs after the toolbar shows the header and the "months, VS samvats" line; the month
            // and year written above are what onCreateView reads back.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the load; onPostExecute dismisses the spinner.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

        }
    }

    /**
     * Rebuilds only the row for selectedDate from the cached year, for taps within the shown
     * month; it leaves decorators and toolbar text unchanged.
     */
    final class DayLoadTask extends AsyncTask {
        // The load fills its own copies of the row lists, and onPostExecute hands them to the
        // list, so the rows on screen never change under it off the UI thread.
        ArrayList<HashMap<String, String>> listItems = new ArrayList<>(CalendarFragment.this.listItems);
        List<CalendarData> calendarDataList = new ArrayList<>(CalendarFragment.this.calendarDataList);

        /**
         * Each starts empty, so sections absent from the day contribute nothing.
         */
        String notesText = "", muhuratText = "", festivalText = "", grahanText = "";
        private ProgressDialog progressDialog = new ProgressDialog(activity, R.style.MyDialogTheme);

        @Override
        protected Object doInBackground(Object[] params) {

            JSONObject tempMonthData; JSONArray dayData = new JSONArray();
            JSONObject monthObject;
            String extraText;


            // The year is loaded only when the cache is empty; otherwise the array left by the
            // last month load is reused.
            if (monthData.length() <= 0) {
                CalendarJsonLoader jsonLoader = new CalendarJsonLoader();
                monthData = jsonLoader.loadJson(activity, yearText);
            }

            // Same layout as in MonthLoadTask; if the lookup fails, dayData stays empty and the
            // index below fails too.
            try { tempMonthData = monthData.getJSONObject(currentMonth);
                dayData = tempMonthData.getJSONArray(String.valueOf(currentMonth+1));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Assumes one entry per day in day order, so day 5 is index 4; an index outside
                // the array throws JSONException, and the list keeps the previous row.
                monthObject = dayData.getJSONObject(selectedDay-1);
                String date = monthObject.getString("Date");

                if (monthObject.has("Muhrats")) {

                    JSONArray muhurats = monthObject.getJSONArray("Muhrats");
                    muhuratText = "\nMuhurat: ";
                    for (int j= 0; j<muhurats.length(); j++) {
                        JSONObject objectInMuhuratsArray = muhurats.getJSONObject(j);
                        muhuratText = muhuratText + objectInMuhuratsArray.getString("MuhratType") + " " + objectInMuhuratsArray.getString("MuhratTime") +
                                " " + objectInMuhuratsArray.getString("SubMuhrat") + " \n";
                    }
                }
                if (monthObject.has("Festivals")) {
                    JSONArray festivals = monthObject.getJSONArray("Festivals");

                    festivalText = "\nFestival: ";
                    for (int j= 0; j<festivals.length(); j++) {
                        JSONObject objectInFestivalsArray = festivals.getJSONObject(j);
                        festivalText = festivalText + objectInFestivalsArray.getString("FestivalName") + " " +  objectInFestivalsArray.getString("Description") + " \n";
                    }
                }
                if (monthObject.has("Grahans")) {
                    JSONArray grahans = monthObject.getJSONArray("Grahans");

                    grahanText = "\nGrahan: ";
                    for (int j= 0; j<grahans.length(); j++) {
                        JSONObject onjectInGrahansArray = grahans.getJSONObject(j);
                        grahanText = grahanText + onjectInGrahansArray.getString("GrahanType") + " - " +
                                onjectInGrahansArray.getString("Text") +  " \n";
                    }
                }


                //get Notes
                NotesDbAdapter database = new NotesDbAdapter(getActivity());
                database.open();
                notesText = database.getBodiesByTitle(date);
                database.database.close();

                // Unlike MonthLoadTask, this stores the raw note even when it is empty, clearing a
                // note left from another day.
                CalendarFragment.this.notesText = notesText;

                if (notesText != "") {
                    notesText = "Notes: " + notesText;
                }

                String remark = monthObject.getString("Month") + " " + monthObject.getString("Sud_vad") + " " +
                        monthObject.getString("Tithi") + ", VS " + monthObject.getString("samvat");
                extraText = "\n" + monthObject.getString("remark1") + " " +
                        monthObject.getString("remark2") + muhuratText + festivalText + grahanText;
                String events = monthObject.getString("Specialtithi");
                String auspicious = (monthObject.getString("Auspicious").equals("2")) ? " **" : (monthObject.getString("Auspicious").equals("1")) ? " *" : "";
                String calID = monthObject.getString("id");

                // Builds the row only if the indexed entry really carries the selected date.
                if (date.equals(selectedDate)) {

                    HashMap<String,String> map = new HashMap<String, String>();
                    try {
                        date = displayDateFormat.format(isoDateFormat.parse(date));
                        displayDate = date;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    map.put("Date", date);
                    map.put( "Tithi", remark );
                    map.put( "remark1", extraText );
                    map.put( "Events", events );
                    map.put( "Auspicious", auspicious );
                    map.put("notes", notesText);
                    // As in MonthLoadTask, the list ends with this single row.
                    listItems.clear();
                    listItems.add(map);

                    CalendarData calendarData = new CalendarData(Integer.parseInt(calID), date, remark, extraText, events, auspicious, muhuratText, festivalText, notesText);
                    calendarDataList.clear();
                    calendarDataList.add(calendarData);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Same check as MonthLoadTask's: reads the stored favourites on every call and matches
         * them with CalendarData's equals.
         */
        public boolean isFavourite(CalendarData cd) {

            List<CalendarData> calendarDataList = favourites.loadList(activity);

            if (calendarDataList != null) {
                for (CalendarData c : calendarDataList) {
                    if (c.equals(cd)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Publishes this task's copies to the fragment, so the next load starts from them.
            CalendarFragment.this.listItems = listItems;
            CalendarFragment.this.calendarDataList = calendarDataList;

            SimpleAdapter adapter = new SimpleAdapter(activity, listItems, R.layout.content_cal_layout,
                    new String[] { "Date","Tithi", "remark1", "Events", "Auspicious", "notes" },
                    new int[] { R.id.tvCalDate, R.id.tvCalTithi, R.id.tvCalText, R.id.tvCalEvents, R.id.tvCalAusp, R.id.tvCalNotes } ) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    final View row = super.getView(position, convertView, parent);
                    row.setBackgroundColor(position % 2 == 0 ? Color.WHITE : getResources().getColor(R.color.colorCalendarBG));

                    // Unlike MonthLoadTask's getView, this one does not copy the row's date and
                    // notes into the fragment fields.
                    CalendarData cd = calendarDataList.get(position);

                    final ImageView imgIcon = (ImageView) row.findViewById(R.id.ivCalFavourite);
                    final TextView tvCalDate = (TextView)row.findViewById(R.id.tvCalDate),
                            tvCalNotes = (TextView) row.findViewById(R.id.tvCalNotes);
                    final String msg = ((TextView) row.findViewById(R.id.tvCalTithi)).getText().toString() + "\n" +
                            ((TextView) row.findViewById(R.id.tvCalText)).getText().toString();

                    ImageView ivCalShare = (ImageView) row.findViewById(R.id.ivCalShare);
                    ivCalShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, tvCalDate.getText().toString() + "\n" + msg);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, "Share to.."));
                        }
                    });

                    ImageView imgNotes = (ImageView) row.findViewById(R.id.ivCalNotes);
                    String dateToSave = "";
                    try {
                        dateToSave = isoDateFormat.format(displayDateFormat.parse(tvCalDate.getText().toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    NotesDbAdapter database = new NotesDbAdapter(getActivity());
                    database.open();
                    String savedNotes = database.getBodiesByTitle(dateToSave);
                    database.database.close();
                    // The key is recovered from the shown date as in MonthLoadTask, and the stored
                    // notes replace the bound value on every draw.
                    savedNotes = (savedNotes != "") ? "Notes: " + savedNotes : savedNotes;
                    tvCalNotes.setText(savedNotes);

                    // Open editor dialog
                    imgNotes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            new NoteEditorDialog(activity, tvCalDate.getText().toString(), tvCalNotes.getText().toString(), row);

                        }
                    });

                    String imgTag;

                    // Star state and tag follow the stored favourites, and a click toggles them as
                    // in MonthLoadTask.
                    if (isFavourite(cd)) {
                        imgIcon.setImageResource(R.drawable.ic_star_border_red);
                        imgTag = "red";
                    } else {
                        imgIcon.setImageResource(R.drawable.ic_star_border_black_24dp);
                        imgTag = "grey";
                    }
                    imgIcon.setTag(imgTag);
                    imgIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (view.getTag().toString().equalsIgnoreCase("grey")) {
                                favourites.addFavorite(activity, calendarDataList.get(position));
                                Toast.makeText(activity, "Added to Favorite", Toast.LENGTH_SHORT).show();
                                view.setTag("red");
                                ((ImageView) view).setImageResource(R.drawable.ic_star_border_red);
                            } else {
                                favourites.removeFavorite(activity, calendarDataList.get(position));
                                view.setTag("grey");
                                ((ImageView) view).setImageResource(R.drawable.ic_star_border_black_24dp);
                                Toast.makeText(activity, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    return row;
                }
            };

            // No decorators or toolbar text change here, since the month is the same.
            listView.setAdapter(adapter);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Spinner shown on the UI thread before the lookup and dismissed in onPostExecute.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

        }
    }
}
