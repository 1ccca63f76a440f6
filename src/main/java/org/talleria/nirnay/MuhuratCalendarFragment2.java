/*
 * Shows a month calendar for one muhurat type (Marriage, Vastu-Kalash, Janoi or Dipavali), marks
 * the days whose JSON data list a muhurat of that type, and shows one detail row for the selected
 * date. Date taps, month swipes, tab changes, the toolbar month-year picker and the floating
 * button all end in one of two AsyncTasks. MonthLoadTask reloads the year's JSON and rebuilds the
 * marked days, the toolbar titles and the row, while DayLoadTask reuses the loaded month data to
 * rebuild only the row. Both tasks read the fields month (zero-based), year, day, selectedDate and
 * muhuratType, so callers set these before starting a task. The toolbar's text views tbtvmonth,
 * tbtvyear, tvtabno and tvmuhuratType hold the month, year, tab and type, so a newly created
 * fragment picks up where the last one stopped.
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

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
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
 * Implements both calendar listeners so the MaterialCalendarView registered in onCreateView calls
 * onDateSelected and onMonthChanged on this instance.
 */
public final class MuhuratCalendarFragment2 extends Fragment implements com.prolificinteractive.materialcalendarview.OnDateSelectedListener,
        com.prolificinteractive.materialcalendarview.OnMonthChangedListener {
    /**
     * Host activity cached in onCreateView; the tasks use it as the context for their progress
     * dialogs, toasts, the favourites store and the JSON loader.
     */
    Activity activity;
    private MaterialCalendarView calendarView;
    TabLayout tabLayout;
    /**
     * Stores and reads the starred CalendarData entries; it is created in onCreateView and used by
     * both tasks' row adapters.
     */
    CalendarFavorites favouriteStore;
    /**
     * Highlights the selected date; onDateSelected and onMonthChanged move it, and the tab
     * listener re-adds it after clearing all decorators.
     */
    private SelectedDateDecorator dateDecorator;
    /**
     * Display-format date, such as "Tuesday, 5 Mar 2024", written by the tasks whenever they build
     * or bind a row.
     */
    String formattedDate = "";
    /**
     * Compared by exact string equality against each muhurat's "MuhratType" value, so it must use
     * the same spelling as the JSON data.
     */
    String muhuratType;
    /**
     * Days in the shown month that have a muhurat of the current type; MonthLoadTask refills it on
     * each load and hands it to a SpecialDayDecorator.
     */
    List<CalendarDay> muhuratDays = new ArrayList();
    /**
     * Zero-based, as in CalendarDay.getMonth and Calendar.MONTH; the tasks use it directly as the
     * index into monthData and use month + 1 as the key inside that entry.
     */
    private int month;
    private String monthTitle = "";
    /**
     * One JSON object per month for the year in yearText, as returned by
     * CalendarJsonLoader.loadJson; MonthLoadTask reloads it and DayLoadTask reuses it.
     */
    private JSONArray monthData;
    /**
     * Raw note body (without the "Notes: " label) for the day the tasks last processed.
     */
    String notes = "";
    View rootView;
    /**
     * Selected date as "yyyy-MM-dd"; the tasks compare it by string equality with each day's
     * "Date" value, so it is always built through isoFormat to get zero-padded month and day.
     */
    private String selectedDate;
    private int year;
    private int day;
    private ListView listView;
    ArrayList<HashMap<String, String>> listItems = new ArrayList();
    List<CalendarData> calendarData = new ArrayList();
    SimpleDateFormat isoFormat;
    SimpleDateFormat displayFormat;
    /**
     * Static, so all instances share it; it tells CalendarJsonLoader which year's data to load and
     * is updated whenever the year changes.
     */
    private static String yearText = "";
    Toolbar toolbar;

    public MuhuratCalendarFragment2() {
    }

    /**
     * Moves the highlight to the tapped date and rebuilds selectedDate. When the tapped day
     * belongs to a different month than the one loaded, the whole month is reloaded; otherwise
     * only the detail row is rebuilt.
     */
    @Override
    public final void onDateSelected(MaterialCalendarView widget, CalendarDay calendarDay, boolean selected) {
        this.dateDecorator.setSelectedDate(calendarDay.getDate());
        this.calendarView.invalidateDecorators();
        this.day = calendarDay.getDay();

        try {
            // Parsing and then formatting pads the parts, so for 5 March 2024 the string
            // "2024-3-5" becomes "2024-03-05", which matches the JSON "Date" format.
            this.selectedDate = this.isoFormat.format(this.isoFormat.parse(String.valueOf(calendarDay.getYear()) + "-" + String.valueOf(calendarDay.getMonth() + 1) + "-" + String.valueOf(calendarDay.getDay())));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The month has to be stored before MonthLoadTask starts, because loadMonth uses
        // this.month to pick the month's entry from monthData.
        if (this.month != calendarDay.getMonth()) {
            this.month = calendarDay.getMonth();
            new MonthLoadTask().execute();
        } else {
            new DayLoadTask().execute();
        }

    }

    /**
     * Called when the calendar pages to another month. It keeps the previously chosen
     * day-of-month, reduced to the new month's length, builds selectedDate in the new month,
     * updates year and the floating button, and then reloads the month.
     */
    @Override
    public final void onMonthChanged(MaterialCalendarView widget, CalendarDay calendarDay) {
        // The clone is set to the old month and day and then moved by the month difference;
        // Calendar.add reduces the day to fit the target month. For example, 31 January moved one
        // month ahead in 2023 gives 28 February, so day becomes 28.
        Calendar calendar = (Calendar) calendarDay.getCalendar().clone();
        calendar.set(Calendar.MONTH, this.month);
        calendar.set(Calendar.DAY_OF_MONTH, this.day);
        // These two branches handle the year wrap between December and January. Only DAY_OF_MONTH
        // is read back from the result, and both months have 31 days, so the year the clone lands
        // in does not change the day.
        if (this.month == 0 && calendarDay.getMonth() == 11) {
            calendar.add(Calendar.MONTH, -1);
        } else if (this.month == 11 && calendarDay.getMonth() == 0) {
            calendar.add(Calendar.MONTH, 1);
        } else if (this.month < calendarDay.getMonth()) {
            calendar.add(Calendar.MONTH, calendarDay.getMonth() - this.month);
        } else if (this.month > calendarDay.getMonth()) {
            calendar.add(Calendar.MONTH, -(this.month - calendarDay.getMonth()));
        }

        try {
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
            // Uses the year and month of the new page with the adjusted day, for example
            // "2023-02-28".
            this.selectedDate = this.isoFormat.format(this.isoFormat.parse(String.valueOf(calendarDay.getYear()) + "-" + String.valueOf(calendarDay.getMonth() + 1) + "-" + String.valueOf(this.day)));
            this.dateDecorator.setSelectedDate(this.isoFormat.parse(this.selectedDate));
            this.calendarView.invalidateDecorators();
            // Toolbar title for the new page, for example "February 2023";
            // MonthLoadTask.onPostExecute shows it.
            this.monthTitle = new SimpleDateFormat("MMMM yyyy").format(this.isoFormat.parse(this.selectedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Updating the static yearText makes the MonthLoadTask started below load the new year's
        // JSON.
        if (this.year != calendarDay.getYear()) {
            this.year = calendarDay.getYear();
            yearText = String.valueOf(this.year);
        }

        this.month = calendarDay.getMonth();
        // The floating button jumps back to today's month, so it is hidden while that month is
        // already shown.
        if (this.month == CalendarDay.today().getMonth() && this.year == CalendarDay.today().getYear()) {
            this.getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
        } else {
            this.getActivity().findViewById(R.id.fab).setVisibility(View.VISIBLE);
        }

        new MonthLoadTask().execute();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views, restores the month, year, tab and type from the host toolbar, sets up
        // the calendar and its listeners, and starts the first load.
        this.rootView = inflater.inflate(R.layout.content_muhurat_cal_layout, container, false);
        // The toolbar belongs to the host activity; besides the titles, its hidden text views
        // carry this screen's state between fragment instances.
        this.toolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar);
        FloatingActionButton fab = (FloatingActionButton) this.getActivity().findViewById(R.id.fab);
        this.activity = this.getActivity();
        final TextView titleView = (TextView) this.rootView.findViewById(R.id.tvMuhuratTitle);
        final TodayDecorator todayDecorator = new TodayDecorator(this.getActivity());
        this.dateDecorator = new SelectedDateDecorator(this.activity);
        this.tabLayout = (TabLayout) this.rootView.findViewById(R.id.mhtabLayout);
        // The order of these four tabs must match the positions 0 to 3 in the switch of the tab
        // listener below.
        TabLayout.Tab tab = this.tabLayout.newTab().setText("MARRIAGE");
        this.tabLayout.addTab(tab);
        tab = this.tabLayout.newTab().setText("VASTU-KALASH");
        this.tabLayout.addTab(tab);
        tab = this.tabLayout.newTab().setText("JANOI");
        this.tabLayout.addTab(tab);
        tab = this.tabLayout.newTab().setText("DIPAVALI");
        this.tabLayout.addTab(tab);
        // tvtabno must hold a tab index from 0 to 3, which matches the four tabs just added; the
        // tab listener writes it back on every change.
        int tabNo = Integer.valueOf(((TextView) this.toolbar.findViewById(R.id.tvtabno)).getText().toString());
        this.tabLayout.getTabAt(tabNo).select();
        this.tabLayout.setScrollPosition(tabNo, 0f, true);
        this.muhuratType = ((TextView) this.toolbar.findViewById(R.id.tvmuhuratType)).getText().toString();
        titleView.setText(this.muhuratType + " Muhurat Days");
        // The listener is set only after the initial tab is selected above, so restoring the tab
        // does not start an extra load.
        this.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab selectedTab) {
                // Any other position leaves muhuratType unchanged.
                switch(selectedTab.getPosition()) {
                    case 0:
                        MuhuratCalendarFragment2.this.muhuratType = "Marriage";
                        break;
                    case 1:
                        MuhuratCalendarFragment2.this.muhuratType = "Vastu-Kalash";
                        break;
                    case 2:
                        MuhuratCalendarFragment2.this.muhuratType = "Janoi";
                        break;
                    case 3:
                        MuhuratCalendarFragment2.this.muhuratType = "Dipavali";
                        break;
                    default:
                        break;
                }

                titleView.setText(MuhuratCalendarFragment2.this.muhuratType + " Muhurat Days");
                MaterialCalendarView view = MuhuratCalendarFragment2.this.calendarView;
                // Clearing all decorators drops the SpecialDayDecorator of the previous type. The
                // three base decorators are then added again, and the MonthLoadTask below adds a
                // new special-day decorator for the new type.
                view.removeDecorators();
                MuhuratCalendarFragment2.this.calendarView.addDecorators(new SundayDecorator(), MuhuratCalendarFragment2.this.dateDecorator, todayDecorator);
                ((TextView)MuhuratCalendarFragment2.this.toolbar.findViewById(R.id.tvtabno)).setText(String.valueOf(selectedTab.getPosition()));
                ((TextView)MuhuratCalendarFragment2.this.toolbar.findViewById(R.id.tvmuhuratType)).setText(MuhuratCalendarFragment2.this.muhuratType);
                // A new type changes both the marked days and the detail row, so the whole month
                // is reloaded.
                new MonthLoadTask().execute();
            }

            @Override
            public final void onTabUnselected(TabLayout.Tab selectedTab) {
            }

            @Override
            public final void onTabReselected(TabLayout.Tab selectedTab) {
            }
        });
        // The formats are created before the calendar listeners are registered and before
        // setCurrentDate below, because those callbacks use them at once.
        this.isoFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.displayFormat = new SimpleDateFormat("EEEE, d MMM yyyy");
        this.calendarView = (MaterialCalendarView) this.rootView.findViewById(R.id.cvMuhurat);
        this.calendarView.setHeaderTextAppearance(R.style.CustomHeaderTextAppearanceDark);
        this.calendarView.setWeekDayTextAppearance(R.style.CustomWeekdayTextAppearanceDark);
        this.calendarView.setDateTextAppearance(R.style.CustomDayTextAppearanceDark);
        // From here on, taps on dates call onDateSelected.
        this.calendarView.setOnDateChangedListener(this);
        // The calendar's own header is hidden; the host toolbar shows the month title instead, and
        // tapping the toolbar opens the month-year picker.
        this.calendarView.setTopbarVisible(false);
        // The range runs from 1 January of the first year to 31 December of the last year in the
        // calendar database, so the user cannot page to a month without data.
        Calendar minDate = Calendar.getInstance();
        CalendarDbAdapter calendarDb = new CalendarDbAdapter(this.activity);
        calendarDb.open();
        int minYear = calendarDb.getMinYear();
        int maxYear = calendarDb.getMaxYear();
        // The helper is closed right after the two queries; the database is not needed again here.
        calendarDb.dbHelper.close();
        minDate.set(minYear, 0, 1);
        Calendar maxDate = Calendar.getInstance();
        maxDate.set(maxYear, 11, 31);
        this.calendarView.state().edit().setMinimumDate(minDate.getTime()).setMaximumDate(maxDate.getTime()).commit();
        this.calendarView.setOnMonthChangedListener(this);
        // The selected-date decorator is added after the Sunday decorator and before the today
        // decorator; MonthLoadTask later adds a special-day decorator after these.
        this.calendarView.addDecorators(new SundayDecorator(), this.dateDecorator, todayDecorator);
        // The month and year are read back from the toolbar, where MonthLoadTask.onPostExecute
        // writes them after each load.
        this.month = Integer.valueOf(((TextView)this.toolbar.findViewById(R.id.tbtvmonth)).getText().toString());
        this.year = Integer.valueOf(((TextView)this.toolbar.findViewById(R.id.tbtvyear)).getText().toString());
        this.listView = (ListView)this.rootView.findViewById(R.id.lvMhCal);
        this.listView.setDivider(null);
        this.favouriteStore = new CalendarFavorites();
        final CalendarDay today = CalendarDay.today();
        // A year of 0 falls back to the current year.
        if (this.year == 0) {
            this.year = today.getYear();
        }

        // 50 in the toolbar month field means no month has been chosen yet
        if (this.month == 50 && this.year == today.getYear()) {
            this.month = today.getMonth();
        }

        // The day is set to today's day-of-month, whatever month is restored.
        this.day = today.getDay();
        yearText = String.valueOf(this.year);
        // Tapping the toolbar opens a month-year picker seeded with the shown month and year; the
        // chosen month is moved into view with the current day.
        this.toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MonthYearPickerFragment picker = new MonthYearPickerFragment();
                picker = MonthYearPickerFragment.newInstance(MuhuratCalendarFragment2.this.month, MuhuratCalendarFragment2.this.year);
                picker.listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public final void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int dayOfMonth) {
                        // Moving the calendar to another page fires onMonthChanged, and that
                        // method does the reload.
                        MuhuratCalendarFragment2.this.calendarView.setCurrentDate(CalendarDay.from(selectedYear, selectedMonth, MuhuratCalendarFragment2.this.day));
                    }
                };
                picker.show(MuhuratCalendarFragment2.this.getActivity().getFragmentManager(), "Date Picker");
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Only pages away when another month is shown; the page change then fires
                // onMonthChanged.
                if (MuhuratCalendarFragment2.this.year != today.getYear() || MuhuratCalendarFragment2.this.month != today.getMonth()) {
                    MuhuratCalendarFragment2.this.calendarView.setCurrentDate(CalendarDay.from(today.getYear(), today.getMonth(), MuhuratCalendarFragment2.this.day));
                }

            }
        });

        try {
            // Builds the starting selectedDate and toolbar title from the restored month and year,
            // for example "2024-3-7" becomes "2024-03-07" and "March 2024".
            this.selectedDate = this.isoFormat.format(this.isoFormat.parse(String.valueOf(this.year) + "-" + String.valueOf(this.month + 1) + "-" + String.valueOf(this.day)));
            this.monthTitle = new SimpleDateFormat("MMMM yyyy").format(this.isoFormat.parse(this.selectedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The calendar already shows the current month, so no page change would follow; the month
        // is loaded directly. For any other month, setCurrentDate pages the calendar, and
        // onMonthChanged starts the load.
        if (this.month == today.getMonth() && this.year == today.getYear()) {
            new MonthLoadTask().execute();
        } else {
            this.calendarView.setCurrentDate(CalendarDay.from(this.year, this.month, this.day));
        }

        return this.rootView;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.miCalendarList) {
            // Replaces this fragment in content_frame with the list view of the muhurat days.
            MuhuratCalendarFragment listFragment = new MuhuratCalendarFragment();
            this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, listFragment).commit();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // In calendar view, the calendar menu item is hidden and the list item is shown, which
        // switches back to the list.
        menu.findItem(R.id.miCalendar).setVisible(false);
        menu.findItem(R.id.miCalendarList).setVisible(true);
    }

    /**
     * Rebuilds only the detail row for selectedDate from the month data already in monthData,
     * without marking days or changing the toolbar. The row lists are copied at construction and
     * published in onPostExecute.
     */
    final class DayLoadTask extends AsyncTask {
        // The load fills its own copies of the row lists, and onPostExecute hands them to the
        // list, so the rows on screen never change under it off the UI thread.
        ArrayList<HashMap<String, String>> listItems = new ArrayList<>(MuhuratCalendarFragment2.this.listItems);
        List<CalendarData> calendarData = new ArrayList<>(MuhuratCalendarFragment2.this.calendarData);
        /**
         * Label texts for the selected day, built in loadDay and used in the row and in its
         * CalendarData.
         */
        String notesText = "";
        String muhuratText = "";
        String festivalText = "";
        /**
         * Created in the constructor, shown in onPreExecute and dismissed in onPostExecute.
         */
        private android.app.ProgressDialog progressDialog;

        /**
         * Runs on the background thread and always returns null; the rows it builds are the real
         * result and are passed on through the task's own fields.
         */
        private Boolean loadDay() {
            int festivalIndex = 0;
            JSONArray days = new JSONArray();
            // The JSON is loaded here only when the month data is empty; otherwise it is reused
            // from the last MonthLoadTask.
            if (MuhuratCalendarFragment2.this.monthData.length() <= 0) {
                new CalendarJsonLoader();
                MuhuratCalendarFragment2.this.monthData = CalendarJsonLoader.loadJson(MuhuratCalendarFragment2.this.activity, MuhuratCalendarFragment2.yearText);
            }

            try {
                // Month entries are taken by zero-based position and then by the one-based month
                // as a string key; March gives index 2 and key "3".
                JSONObject monthObject = MuhuratCalendarFragment2.this.monthData.getJSONObject(MuhuratCalendarFragment2.this.month);
                days = monthObject.getJSONArray(String.valueOf(MuhuratCalendarFragment2.this.month + 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Assumes entry i of the month's array is day i + 1, so day 15 is read from index
                // 14.
                JSONObject dayObject = days.getJSONObject(MuhuratCalendarFragment2.this.day - 1);
                String date = dayObject.getString("Date");
                String muhuratDetails = "";
                // muhuratText lists every muhurat of the day, of all types. muhuratDetails keeps
                // only the current type and prints a SubMuhrat heading only when it differs from
                // the previous matching entry. For example, (A, 10:00), (A, 14:00), (B, 18:00)
                // give "A", two time lines, then "B" and its time.
                if (dayObject.has("Muhrats")) {
                    JSONArray muhurats = dayObject.getJSONArray("Muhrats");
                    this.muhuratText = "\nMuhurat: ";
                    muhuratDetails = "\nMuhurat: ";
                    String subMuhurat = "";

                    for(int i = 0; i < muhurats.length(); ++i) {
                        JSONObject muhurat = muhurats.getJSONObject(i);
                        this.muhuratText = this.muhuratText + muhurat.getString("MuhratType") + " " + muhurat.getString("MuhratTime") + " " + muhurat.getString("SubMuhrat") + " \n";
                        if (muhurat.getString("MuhratType").equals(MuhuratCalendarFragment2.this.muhuratType)) {
                            if (!subMuhurat.equals(muhurat.getString("SubMuhrat"))) {
                                subMuhurat = muhurat.getString("SubMuhrat");
                                muhuratDetails = muhuratDetails + subMuhurat + "\n" + "Time: " + muhurat.getString("MuhratTime") + "\n";
                            } else {
                                muhuratDetails = muhuratDetails + "Time: " + muhurat.getString("MuhratTime") + " \n";
                            }
                        }
                    }
                }

                // All festivals of the day are joined into festivalText as name and description,
                // one per line.
                if (dayObject.has("Festivals")) {
                    JSONArray festivals = dayObject.getJSONArray("Festivals");
                    this.festivalText = "\nFestival: ";

                    while(festivalIndex < festivals.length()) {
                        JSONObject festival = festivals.getJSONObject(festivalIndex);
                        this.festivalText = this.festivalText + festival.getString("FestivalName") + " " + festival.getString("Description") + " \n";
                        ++festivalIndex;
                    }
                }

                // Notes are stored with the day's ISO date as their title, so this gets every note
                // body saved for that day.
                NotesDbAdapter notesDb = new NotesDbAdapter(MuhuratCalendarFragment2.this.getActivity());
                notesDb.open();
                this.notesText = notesDb.getBodiesByTitle(date);
                notesDb.dbHelper.close();
                // The shared field gets the body before the "Notes: " label is added.
                MuhuratCalendarFragment2.this.notes = this.notesText;
                if (this.notesText != "") {
                    this.notesText = "Notes: " + this.notesText;
                }

                // Tithi line in the form "<Month> <Sud_vad> <Tithi>, VS <samvat>", all taken from
                // the day object.
                String tithi = dayObject.getString("Month") + " " + dayObject.getString("Sud_vad") + " " + dayObject.getString("Tithi") + ", VS " + dayObject.getString("samvat");
                String remarks = "\n" + dayObject.getString("remark1") + " " + dayObject.getString("remark2") + this.muhuratText + this.festivalText;
                String specialTithi = dayObject.getString("Specialtithi");
                String auspicious;
                // Auspicious level "2" shows two stars, "1" shows one, and any other value shows
                // nothing.
                if (dayObject.getString("Auspicious").equals("2")) {
                    auspicious = " **";
                } else if (dayObject.getString("Auspicious").equals("1")) {
                    auspicious = " *";
                } else {
                    auspicious = "";
                }

                String id = dayObject.getString("id");
                // The row is built only when the day read matches selectedDate; otherwise the
                // copied lists stay as they were before the task.
                if (date.equals(MuhuratCalendarFragment2.this.selectedDate)) {
                    HashMap<String, String> item = new HashMap();

                    try {
                        // The row shows the display format, for example "2024-03-05" becomes
                        // "Tuesday, 5 Mar 2024"; getView later parses this text back to find the
                        // notes.
                        date = MuhuratCalendarFragment2.this.displayFormat.format(MuhuratCalendarFragment2.this.isoFormat.parse(date));
                        MuhuratCalendarFragment2.this.formattedDate = date;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    item.put("Date", date);
                    item.put("Tithi", tithi);
                    item.put("remark1", muhuratDetails);
                    item.put("Auspicious", auspicious);
                    item.put("notes", this.notesText);
                    // Both lists are cleared so each holds exactly this one row, keeping position
                    // 0 of listItems and calendarData on the same day for the adapter.
                    this.listItems.clear();
                    this.listItems.add(item);
                    // The CalendarData holds the display-format date, and the favourite star is
                    // matched against this object.
                    CalendarData data = new CalendarData(Integer.parseInt(id), date, tithi, remarks, specialTithi, auspicious, this.muhuratText, this.festivalText, this.notesText);
                    this.calendarData.clear();
                    this.calendarData.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Reloads the stored favourites on every call and reports whether any stored entry equals
         * the given CalendarData by its equals method; a missing list counts as no favourites.
         */
        public final boolean isFavourite(CalendarData data) {
            boolean found = false;
            List favourites = MuhuratCalendarFragment2.this.favouriteStore.loadList(MuhuratCalendarFragment2.this.activity);
            if (favourites != null) {
                Iterator iterator = favourites.iterator();

                while(iterator.hasNext()) {
                    CalendarData favourite = (CalendarData)iterator.next();
                    if (favourite.equals(data)) {
                        found = true;
                    }
                }
            }

            return found;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return this.loadDay();
        }

        @Override
        protected final void onPostExecute(Object result) {
            MuhuratCalendarFragment2.this.listItems = listItems;
            MuhuratCalendarFragment2.this.calendarData = calendarData;
            // The five keys fill the date, tithi, muhurat, star and notes text views of
            // content_cal_layout, in the same order.
            MuhuratCalendarFragment2.this.listView.setAdapter(new SimpleAdapter(MuhuratCalendarFragment2.this.activity, MuhuratCalendarFragment2.this.listItems, R.layout.content_cal_layout, new String[]{"Date", "Tithi", "remark1", "Auspicious", "notes"}, new int[]{R.id.tvCalDate, R.id.tvCalTithi, R.id.tvCalText, R.id.tvCalAusp, R.id.tvCalNotes}) {
                @Override
                public final View getView(final int position, View convertView, ViewGroup parent) {
                    final View itemView = super.getView(position, convertView, parent);
                    int backgroundColor;
                    if (position % 2 == 0) {
                        // Rows alternate between white and the calendar background color.
                        backgroundColor = Color.WHITE;
                    } else {
                        backgroundColor = MuhuratCalendarFragment2.this.getResources().getColor(R.color.colorCalendarBG);
                    }

                    itemView.setBackgroundColor(backgroundColor);
                    // Read by the same position as the adapter's row, which relies on listItems
                    // and calendarData staying aligned.
                    CalendarData data = MuhuratCalendarFragment2.this.calendarData.get(position);
                    final TextView dateView = (TextView)itemView.findViewById(R.id.tvCalDate);
                    final TextView notesView = (TextView)itemView.findViewById(R.id.tvCalNotes);
                    final ImageView favouriteView = (ImageView)itemView.findViewById(R.id.ivCalFavourite);
                    // The share text is taken from the bound text views: the tithi line, the
                    // muhurat type and the muhurat details; the click handler puts the date in
                    // front.
                    final String shareText = ((TextView)itemView.findViewById(R.id.tvCalTithi)).getText().toString() + "\n" + MuhuratCalendarFragment2.this.muhuratType + " " + ((TextView)itemView.findViewById(R.id.tvCalText)).getText().toString();
                    ((ImageView)itemView.findViewById(R.id.ivCalShare)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.SEND");
                            // Sends the text as plain text through the system chooser, so the user
                            // picks the app to share with.
                            intent.putExtra("android.intent.extra.TEXT", dateView.getText().toString() + "\n" + shareText);
                            intent.setType("text/plain");
                            MuhuratCalendarFragment2.this.startActivity(Intent.createChooser(intent, "Share to.."));
                        }
                    });
                    ImageView notesButton = (ImageView)itemView.findViewById(R.id.ivCalNotes);
                    String isoDate = "";

                    try {
                        // Parses the shown date back to ISO, for example "Tuesday, 5 Mar 2024"
                        // becomes "2024-03-05", which is the title the notes are stored under.
                        isoDate = MuhuratCalendarFragment2.this.isoFormat.format(MuhuratCalendarFragment2.this.displayFormat.parse(dateView.getText().toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Notes are read again each time the row is bound, so the row shows the stored
                    // text even after the row was built in the background.
                    NotesDbAdapter notesDb = new NotesDbAdapter(MuhuratCalendarFragment2.this.getActivity());
                    notesDb.open();
                    String noteBody = notesDb.getBodiesByTitle(isoDate);
                    notesDb.dbHelper.close();
                    if (noteBody != "") {
                        notesView.setText("Notes: " + noteBody);
                    } else {
                        notesView.setText(noteBody);
                    }

                    notesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // Opens the note editor with the shown date, the current notes text
                            // and the row view.
                            new NoteEditorDialog(MuhuratCalendarFragment2.this.activity, dateView.getText().toString(), notesView.getText().toString(), itemView);
                        }
                    });
                    String tag;
                    // The view tag records the star's state, so the click handler can decide
                    // between adding and removing without reading the store again.
                    if (DayLoadTask.this.isFavourite(data)) {
                        favouriteView.setImageResource(R.drawable.ic_star_border_red);
                        tag = "red";
                    } else {
                        favouriteView.setImageResource(R.drawable.ic_star_border_black_24dp);
                        tag = "grey";
                    }

                    favouriteView.setTag(tag);
                    favouriteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // A grey star adds the row's CalendarData to the favourites; any other
                            // tag removes it. In both cases the icon and tag are switched to the
                            // new state.
                            if (view.getTag().toString().equalsIgnoreCase("grey")) {
                                MuhuratCalendarFragment2.this.favouriteStore.addFavorite(MuhuratCalendarFragment2.this.activity, MuhuratCalendarFragment2.this.calendarData.get(position));
                                Toast.makeText(MuhuratCalendarFragment2.this.activity, "Added to Favorite", Toast.LENGTH_SHORT).show();
                                view.setTag("red");
                                ((ImageView)view).setImageResource(R.drawable.ic_star_border_red);
                            } else {
                                MuhuratCalendarFragment2.this.favouriteStore.removeFavorite(MuhuratCalendarFragment2.this.activity, MuhuratCalendarFragment2.this.calendarData.get(position));
                                view.setTag("grey");
                                ((ImageView)view).setImageResource(R.drawable.ic_star_border_black_24dp);
                                Toast.makeText(MuhuratCalendarFragment2.this.activity, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                    return itemView;
                }
            });
            // The dialog is dismissed only if it is still showing.
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

        }

        @Override
        protected final void onPreExecute() {
            // Runs on the UI thread before the background work, so the spinner is visible while
            // loadDay runs.
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.show();
        }

        DayLoadTask() {
            // Uses the cached activity, so a task can only be created after onCreateView has set
            // it.
            this.progressDialog = new android.app.ProgressDialog(MuhuratCalendarFragment2.this.activity, R.style.MyDialogTheme);
        }
    }

    /**
     * Always reloads the JSON for yearText, rebuilds the list of days with a muhurat of the
     * current type, works out the lunar month and samvat range of the month, and builds the detail
     * row for selectedDate. onPostExecute then updates the list, calendar decorators and toolbar.
     */
    final class MonthLoadTask extends AsyncTask {
        // The load fills its own copies of the row lists, and onPostExecute hands them to the
        // list, so the rows on screen never change under it off the UI thread.
        ArrayList<HashMap<String, String>> listItems = new ArrayList<>(MuhuratCalendarFragment2.this.listItems);
        List<CalendarData> calendarData = new ArrayList<>(MuhuratCalendarFragment2.this.calendarData);
        String muhuratText = "";
        String festivalText = "";
        String notesText = "";
        /**
         * monthRange and samvatRange collect up to two distinct values each, with monthCount and
         * samvatCount counting how many have been taken.
         */
        String remarkText = "";
        String monthRange = "";
        String samvatRange = "";
        int monthCount = 0;
        int samvatCount = 0;
        private android.app.ProgressDialog progressDialog;

        /**
         * Runs on the background thread, walks every day of the selected month once and always
         * returns null.
         */
        private Boolean loadMonth() {
            JSONArray days = new JSONArray();
            new CalendarJsonLoader();
            // Reloaded on every month load, because yearText may have changed since the last load.
            MuhuratCalendarFragment2.this.monthData = CalendarJsonLoader.loadJson(MuhuratCalendarFragment2.this.activity, MuhuratCalendarFragment2.yearText);
            // Cleared before the scan, so the list holds only days of the month being loaded.
            MuhuratCalendarFragment2.this.muhuratDays.clear();

            try {
                JSONObject monthObject = MuhuratCalendarFragment2.this.monthData.getJSONObject(MuhuratCalendarFragment2.this.month);
                days = monthObject.getJSONArray(String.valueOf(MuhuratCalendarFragment2.this.month + 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Each pass handles one day; the per-day texts are reset first so one day's muhurats,
            // festivals or notes do not carry into the next.
            for(int dayIndex = 0; dayIndex < days.length(); ++dayIndex) {
                this.notesText = "";
                this.festivalText = "";
                this.muhuratText = "";

                try {
                    JSONObject dayObject = days.getJSONObject(dayIndex);
                    String date = dayObject.getString("Date");
                    String specialTithi = dayObject.getString("Specialtithi");
                    String muhuratDetails = "";
                    // Parsing the ISO date gives the CalendarDay used to mark the day on the
                    // calendar; if parsing fails, the ParseException handler below skips this day.
                    CalendarDay calendarDay = CalendarDay.from(MuhuratCalendarFragment2.this.isoFormat.parse(date));
                    if (dayObject.has("Muhrats")) {
                        JSONArray muhurats = dayObject.getJSONArray("Muhrats");
                        this.muhuratText = "\nMuhurat: ";

                        for(int i = 0; i < muhurats.length(); ++i) {
                            JSONObject muhurat = muhurats.getJSONObject(i);
                            // A day is added once for each matching entry, so a day with two
                            // muhurats of the current type is in the list twice.
                            if (muhurat.getString("MuhratType").equals(MuhuratCalendarFragment2.this.muhuratType)) {
                                MuhuratCalendarFragment2.this.muhuratDays.add(calendarDay);
                            }
                        }
                    }

                    // the month spans at most two lunar months and two samvat years, joined with "-"
                    if (!this.monthRange.equals(dayObject.getString("Month")) && this.monthCount < 2) {
                        // For example, days whose Month is "A" and later "B" give "A" on the first
                        // day and "A-B" once "B" appears; any later change is ignored because the
                        // count has reached 2. The samvat range works the same way, so "2079" then
                        // "2080" gives "2079-2080".
                        this.monthRange = this.monthCount == 1 ? this.monthRange + "-" + dayObject.getString("Month") : dayObject.getString("Month");
                        ++this.monthCount;
                    }

                    if (!this.samvatRange.equals(dayObject.getString("samvat")) && this.samvatCount < 2) {
                        this.samvatRange = this.samvatCount == 1 ? this.samvatRange + "-" + dayObject.getString("samvat") : dayObject.getString("samvat");
                        ++this.samvatCount;
                    }

                    // Only the selected day gets the full text built and becomes the detail row;
                    // the steps match DayLoadTask.loadDay.
                    if (date.equals(MuhuratCalendarFragment2.this.selectedDate)) {
                        if (dayObject.has("Muhrats")) {
                            JSONArray muhurats = dayObject.getJSONArray("Muhrats");
                            this.muhuratText = "\nMuhurat: ";
                            muhuratDetails = "\nMuhurat: ";
                            String subMuhurat = "";

                            // muhuratText lists every muhurat of the day; muhuratDetails keeps
                            // only the current type, with a SubMuhrat heading whenever it differs
                            // from the previous matching entry.
                            for(int i = 0; i < muhurats.length(); ++i) {
                                JSONObject muhurat = muhurats.getJSONObject(i);
                                this.muhuratText = this.muhuratText + muhurat.getString("MuhratType") + " " + muhurat.getString("MuhratTime") + " " + muhurat.getString("SubMuhrat") + " \n";
                                if (muhurat.getString("MuhratType").equals(MuhuratCalendarFragment2.this.muhuratType)) {
                                    if (!subMuhurat.equals(muhurat.getString("SubMuhrat"))) {
                                        subMuhurat = muhurat.getString("SubMuhrat");
                                        muhuratDetails = muhuratDetails + subMuhurat + "\n" + "Time: " + muhurat.getString("MuhratTime") + "\n";
                                    } else {
                                        muhuratDetails = muhuratDetails + "Time: " + muhurat.getString("MuhratTime") + " \n";
                                    }
                                }
                            }
                        }

                        if (dayObject.has("Festivals")) {
                            JSONArray festivals = dayObject.getJSONArray("Festivals");
                            this.festivalText = "\nFestival: ";

                            for(int i = 0; i < festivals.length(); ++i) {
                                JSONObject festival = festivals.getJSONObject(i);
                                this.festivalText = this.festivalText + festival.getString("FestivalName") + " " + festival.getString("Description") + " \n";
                            }
                        }

                        NotesDbAdapter notesDb = new NotesDbAdapter(MuhuratCalendarFragment2.this.getActivity());
                        notesDb.open();
                        this.notesText = notesDb.getBodiesByTitle(date);
                        notesDb.dbHelper.close();
                        if (this.notesText != "") {
                            MuhuratCalendarFragment2.this.notes = this.notesText;
                            this.notesText = "Notes: " + this.notesText;
                        }

                        // Tithi line in the form "<Month> <Sud_vad> <Tithi>, VS <samvat>".
                        String tithi = dayObject.getString("Month") + " " + dayObject.getString("Sud_vad") + " " + dayObject.getString("Tithi") + ", VS " + dayObject.getString("samvat");
                        String remarks = "\n" + dayObject.getString("remark1") + " " + dayObject.getString("remark2") + this.muhuratText + this.festivalText;
                        String auspicious;
                        // Auspicious level "2" shows two stars, "1" shows one, and any other value
                        // shows nothing.
                        if (dayObject.getString("Auspicious").equals("2")) {
                            auspicious = " **";
                        } else if (dayObject.getString("Auspicious").equals("1")) {
                            auspicious = " *";
                        } else {
                            auspicious = "";
                        }

                        String id = dayObject.getString("id");
                        HashMap<String, String> item = new HashMap();

                        try {
                            // The stored date is switched to the display format, for example
                            // "Tuesday, 5 Mar 2024".
                            date = MuhuratCalendarFragment2.this.displayFormat.format(MuhuratCalendarFragment2.this.isoFormat.parse(date));
                            MuhuratCalendarFragment2.this.formattedDate = date;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        item.put("Date", date);
                        item.put("Tithi", tithi);
                        item.put("remark1", muhuratDetails);
                        item.put("Auspicious", auspicious);
                        item.put("notes", this.notesText);
                        // Each list holds just this one row, and both lists stay aligned at
                        // position 0.
                        this.listItems.clear();
                        this.listItems.add(item);
                        CalendarData data = new CalendarData(Integer.parseInt(id), date, tithi, remarks, specialTithi, auspicious, this.muhuratText, this.festivalText, this.notesText);
                        this.calendarData.clear();
                        this.calendarData.add(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Reloads the stored favourites on every call and reports whether any stored entry equals
         * the given CalendarData.
         */
        public final boolean isFavourite(CalendarData data) {
            boolean found = false;
            List favourites = MuhuratCalendarFragment2.this.favouriteStore.loadList(MuhuratCalendarFragment2.this.activity);
            if (favourites != null) {
                Iterator iterator = favourites.iterator();

                while(iterator.hasNext()) {
                    CalendarData favourite = (CalendarData)iterator.next();
                    if (favourite.equals(data)) {
                        found = true;
                    }
                }
            }

            return found;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs loadMonth off the UI thread; its null result is not used.
            return this.loadMonth();
        }

        /**
         * Runs on the UI thread. It publishes the row lists, rebuilds the adapter, marks the
         * muhurat days, and writes the titles, month and year into the toolbar.
         */
        @Override
        protected final void onPostExecute(Object result) {
            MuhuratCalendarFragment2.this.listItems = listItems;
            MuhuratCalendarFragment2.this.calendarData = calendarData;
            MuhuratCalendarFragment2.this.listView.setAdapter(new SimpleAdapter(MuhuratCalendarFragment2.this.activity, MuhuratCalendarFragment2.this.listItems, R.layout.content_cal_layout, new String[]{"Date", "Tithi", "remark1", "Auspicious", "notes"}, new int[]{R.id.tvCalDate, R.id.tvCalTithi, R.id.tvCalText, R.id.tvCalAusp, R.id.tvCalNotes}) {
                @Override
                public final View getView(final int position, View convertView, ViewGroup parent) {
                    final View itemView = super.getView(position, convertView, parent);
                    int backgroundColor;
                    if (position % 2 == 0) {
                        // -1 is the int value of opaque white (Color.WHITE), so rows alternate
                        // between white and the calendar background color.
                        backgroundColor = -1;
                    } else {
                        backgroundColor = MuhuratCalendarFragment2.this.getResources().getColor(R.color.colorCalendarBG);
                    }

                    itemView.setBackgroundColor(backgroundColor);
                    CalendarData data = MuhuratCalendarFragment2.this.calendarData.get(position);
                    final TextView dateView = (TextView)itemView.findViewById(R.id.tvCalDate);
                    final TextView notesView = (TextView)itemView.findViewById(R.id.tvCalNotes);
                    final ImageView favouriteView = (ImageView)itemView.findViewById(R.id.ivCalFavourite);
                    // The shared fields take the text of the row being bound.
                    MuhuratCalendarFragment2.this.formattedDate = dateView.getText().toString();
                    MuhuratCalendarFragment2.this.notes = notesView.getText().toString();
                    final String shareText = ((TextView)itemView.findViewById(R.id.tvCalTithi)).getText().toString() + "\n" + MuhuratCalendarFragment2.this.muhuratType + " " + ((TextView)itemView.findViewById(R.id.tvCalText)).getText().toString();
                    ((ImageView)itemView.findViewById(R.id.ivCalShare)).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.SEND");
                            intent.putExtra("android.intent.extra.TEXT", dateView.getText().toString() + "\n" + shareText);
                            intent.setType("text/plain");
                            MuhuratCalendarFragment2.this.startActivity(Intent.createChooser(intent, "Share to.."));
                        }
                    });
                    ImageView notesButton = (ImageView)itemView.findViewById(R.id.ivCalNotes);
                    String isoDate = "";

                    try {
                        // Parses the shown date back to ISO, which is the title the day's notes
                        // are stored under.
                        isoDate = MuhuratCalendarFragment2.this.isoFormat.format(MuhuratCalendarFragment2.this.displayFormat.parse(dateView.getText().toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Notes are read again on each bind, so the row shows the stored notes text.
                    NotesDbAdapter notesDb = new NotesDbAdapter(MuhuratCalendarFragment2.this.getActivity());
                    notesDb.open();
                    String noteBody = notesDb.getBodiesByTitle(isoDate);
                    notesDb.dbHelper.close();
                    if (noteBody != "") {
                        notesView.setText("Notes: " + noteBody);
                    } else {
                        notesView.setText(noteBody);
                    }

                    notesButton.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            new NoteEditorDialog(MuhuratCalendarFragment2.this.activity, dateView.getText().toString(), notesView.getText().toString(), itemView);
                        }
                    });
                    String tag;
                    // The tag mirrors the star's state for the click handler below.
                    if (MonthLoadTask.this.isFavourite(data)) {
                        favouriteView.setImageResource(R.drawable.ic_star_border_red);
                        tag = "red";
                    } else {
                        favouriteView.setImageResource(R.drawable.ic_star_border_black_24dp);
                        tag = "grey";
                    }

                    favouriteView.setTag(tag);
                    favouriteView.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // A grey star adds the row's CalendarData to the favourites; any other
                            // tag removes it and switches the icon back.
                            if (view.getTag().toString().equalsIgnoreCase("grey")) {
                                MuhuratCalendarFragment2.this.favouriteStore.addFavorite(MuhuratCalendarFragment2.this.activity, MuhuratCalendarFragment2.this.calendarData.get(position));
                                Toast.makeText(MuhuratCalendarFragment2.this.activity, "Added to Favorite", Toast.LENGTH_SHORT).show();
                                view.setTag("red");
                                ((ImageView)view).setImageResource(R.drawable.ic_star_border_red);
                            } else {
                                MuhuratCalendarFragment2.this.favouriteStore.removeFavorite(MuhuratCalendarFragment2.this.activity, MuhuratCalendarFragment2.this.calendarData.get(position));
                                view.setTag("grey");
                                ((ImageView)view).setImageResource(R.drawable.ic_star_border_black_24dp);
                                Toast.makeText(MuhuratCalendarFragment2.this.activity, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                    return itemView;
                }
            });
            // A new special-day decorator is added with the days found in this load; the earlier
            // ones stay on the calendar until the tab listener calls removeDecorators.
            MuhuratCalendarFragment2.this.calendarView.addDecorator(new SpecialDayDecorator(MuhuratCalendarFragment2.this.getActivity(), "Muhurat", MuhuratCalendarFragment2.this.muhuratDays));
            ((TextView)MuhuratCalendarFragment2.this.toolbar.findViewById(R.id.tbtvtitle)).setText(MuhuratCalendarFragment2.this.monthTitle);
            ((TextView)MuhuratCalendarFragment2.this.toolbar.findViewById(R.id.tbtvtitle2)).setText(this.monthRange + ", VS " + this.samvatRange);
            ((TextView)MuhuratCalendarFragment2.this.toolbar.findViewById(R.id.tbtvmonth)).setText(String.valueOf(MuhuratCalendarFragment2.this.month));
            ((TextView)MuhuratCalendarFragment2.this.toolbar.findViewById(R.id.tbtvyear)).setText(String.valueOf(MuhuratCalendarFragment2.this.year));
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

        }

        @Override
        protected final void onPreExecute() {
            // The spinner is shown on the UI thread before loadMonth runs.
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.show();
        }

        MonthLoadTask() {
            // Uses the cached activity as the dialog's context, so a task can only be created
            // after onCreateView.
            this.progressDialog = new android.app.ProgressDialog(MuhuratCalendarFragment2.this.activity, R.style.MyDialogTheme);
        }
    }
}
