/*
 * Shows a month calendar that marks festival days, with a one-row detail list for the selected
 * date, built from a per-year JSON calendar plus local notes and favourites stores. Date taps and
 * month page changes update currentYear, currentMonth, currentDay and the zero-padded
 * selectedDateText. They then start either DayLoader, which rebuilds only the selected day's row
 * from the month already held in monthData, or MonthLoader, which reloads the year, collects
 * festival days for a calendar decorator and sets the toolbar titles. Both loaders fill copies of
 * the row lists off the UI thread and install them with a fresh SimpleAdapter in onPostExecute.
 * The shown month and year are written into the toolbar text views tbtvmonth and tbtvyear, which
 * onCreateView reads back to reopen on that month.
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
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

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
 * Fragment for Festivals Calendar
 */
public final class FestivalFragment extends android.support.v4.app.Fragment
        implements OnDateSelectedListener, OnMonthChangedListener {

    /**
     * Static, so it outlives this instance and is shared by every instance; both loaders pass it
     * to CalendarJsonLoader.loadJson to pick the year, and onCreateView and onMonthChanged keep it
     * equal to currentYear.
     */
    private static String yearText = ""; // year whose calendar data is loaded
    /**
     * Zero-padded yyyy-MM-dd form, used to match each JSON entry's Date field against
     * selectedDateText and to look up notes by title.
     */
    SimpleDateFormat isoDateFormat;
    /**
     * Long form shown in the list, e.g. 2024-03-05 formats as Tuesday, 5 Mar 2024; row binding
     * parses it back to ISO to fetch notes.
     */
    SimpleDateFormat displayDateFormat;
    Toolbar toolbar;
    /**
     * Rows for the SimpleAdapter, keyed Date, Tithi, remark1, Auspicious and notes; kept
     * index-aligned with calendarEntries, since getView pairs a row position with the entry at the
     * same position. Each loader replaces this reference with its own copy in onPostExecute.
     */
    ArrayList<HashMap<String, String>> listItems = new ArrayList<>();
    CalendarFavorites favourites;
    /**
     * Days whose JSON entry has a Festivals key, refilled by MonthLoader for the current month and
     * handed to SpecialDayDecorator.
     */
    List<CalendarDay> festivalDays = new ArrayList<>();
    /**
     * Written by the loaders, and by MonthLoader's row binding, with the notes text and display
     * date of the selected day.
     */
    String lastNotes = "";
    String lastDisplayDate = "";
    Activity activity;
    View rootView;
    private MaterialCalendarView calendarView;
    private String monthTitle = "";
    private int currentYear;
    /**
     * Selected date as zero-padded ISO text, e.g. 2024-03-05; the loaders build a row only for the
     * entry whose Date equals it.
     */
    private String selectedDateText;
    /**
     * Zero-based month as CalendarDay uses it (January is 0); the JSON month key is this value
     * plus one.
     */
    private int currentMonth;
    private int currentDay;
    private ListView listView;
    /**
     * The whole year's JSON, one element per month index, each holding an array of day objects
     * under the one-based month number as a string key.
     */
    private JSONArray monthData;
    /**
     * Detail objects for the rows, one per entry of listItems at the same index; used for
     * favourites and replaced with the loader's copy in onPostExecute.
     */
    List<CalendarData> calendarEntries = new ArrayList<>();
    /**
     * Highlights the selected day; after setSelectedDate the calendar must call
     * invalidateDecorators for the change to be drawn.
     */
    private SelectedDateDecorator dateStore;

    // Called when a date is selected in the calendar
    @Override
    public final void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // The highlight moves first, so it is redrawn even if the parsing below fails.
        dateStore.setSelectedDate(date.getDate());
        calendarView.invalidateDecorators();
        currentDay = date.getDay();
        try {
            // Builds an unpadded string such as 2024-3-5 from CalendarDay's zero-based month (2
            // for March). It parses it with the default lenient SimpleDateFormat and formats it
            // back as 2024-03-05, the padded form the loaders compare against each entry's Date.
            selectedDateText = isoDateFormat.format(isoDateFormat.parse(String.valueOf(date.getYear()) + "-" + String.valueOf(date.getMonth() + 1) + "-" + String.valueOf(date.getDay())));
            // Header text such as March 2024, shown in the toolbar by MonthLoader.
            monthTitle = new SimpleDateFormat("MMMM yyyy").format(isoDateFormat.parse(selectedDateText));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Selecting a day in another month reloads the whole month, which also refreshes the
        // festival marks and toolbar titles; within the same month only the selected day's row is
        // rebuilt from monthData.
        if (currentMonth != date.getMonth()) {
            currentMonth = date.getMonth();
            new MonthLoader().execute();
        } else {
            new DayLoader().execute();
        }
    }

    // Called when the calendar page changes to another month
    @Override
    public final void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // Rebuilds the previously selected day in the old month on a copy of the page's calendar,
        // then shifts it by the month difference so Calendar.add clamps the day to the new month's
        // length. With currentDay 31 in March (2) and a February 2024 page, March 31 minus one
        // month gives February 29, so currentDay becomes 29.
        Calendar cal = (Calendar) date.getCalendar().clone();
        cal.set(Calendar.MONTH, currentMonth);
        cal.set(Calendar.DAY_OF_MONTH, currentDay);

        // The first two branches handle paging across a year boundary, where the raw index
        // difference would be 11 instead of one: January (0) to a December (11) page moves back
        // one month, and December to a January page moves forward one.
        if (currentMonth == 0 && date.getMonth() == 11)
            cal.add(Calendar.MONTH, -1);
        else if (currentMonth == 11 && date.getMonth() == 0)
            cal.add(Calendar.MONTH, 1);
        else if (currentMonth < date.getMonth())
            cal.add(Calendar.MONTH, date.getMonth() - currentMonth);
        else if (currentMonth > date.getMonth())
            cal.add(Calendar.MONTH, -(currentMonth - date.getMonth()));

        try {
            // Only the clamped day is taken from cal; the year and month come from the page
            // itself, so the year cal ends up in does not matter.
            currentDay = cal.get(Calendar.DAY_OF_MONTH);
            selectedDateText = isoDateFormat.format(isoDateFormat.parse(String.valueOf(date.getYear()) + "-" + String.valueOf(date.getMonth() + 1) + "-" + String.valueOf(currentDay)));
            monthTitle = new SimpleDateFormat("MMMM yyyy").format(isoDateFormat.parse(selectedDateText));
            // Moves the selection highlight to the same day in the newly shown month.
            dateStore.setSelectedDate(isoDateFormat.parse(selectedDateText));
            calendarView.invalidateDecorators();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // yearText must follow the page year before MonthLoader runs, because it chooses which
        // year's JSON is loaded.
        if (currentYear != date.getYear()) {
            currentYear = date.getYear();
            yearText = String.valueOf(currentYear);
        }

        // Updated only after the boundary checks above, which compare against the old month.
        currentMonth = date.getMonth();

        // Hide "today's" button if current month is shown
        if (currentMonth == CalendarDay.today().getMonth() && currentYear == CalendarDay.today().getYear())
            getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
        else
            getActivity().findViewById(R.id.fab).setVisibility(View.VISIBLE);

        // Every page change reloads the year JSON and rebuilds the month, including its festival
        // marks and titles.
        new MonthLoader().execute();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment adjust the shared options menu in onPrepareOptionsMenu and handle its
        // items.
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The FAB and the toolbar belong to the host activity, not to this layout, so they are
        // looked up through getActivity().
        rootView = inflater.inflate(R.layout.fragment_festivals, container, false);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        FloatingActionButton todayButton = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        activity = getActivity();
        ((TextView) rootView.findViewById(R.id.tvFesTitle)).setText("Festival Days");

        ((TabLayout) rootView.findViewById(R.id.tabLayout)).setVisibility(View.GONE);

        TodayDecorator todayDecorator = new TodayDecorator(getActivity());
        dateStore = new SelectedDateDecorator(activity);

        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        displayDateFormat = new SimpleDateFormat("EEEE, d MMM yyyy");

        calendarView = (MaterialCalendarView) rootView.findViewById(R.id.calendarView);
        calendarView.setHeaderTextAppearance(R.style.CustomHeaderTextAppearanceDark);
        calendarView.setWeekDayTextAppearance(R.style.CustomWeekdayTextAppearanceDark);
        calendarView.setDateTextAppearance(R.style.CustomDayTextAppearanceDark);
        calendarView.setOnDateChangedListener(this);
        // The widget's own header is hidden; MonthLoader writes the month title into the toolbar
        // instead.
        calendarView.setTopbarVisible(false);
        // Decide from when to when month page should change
        final Calendar minCal = Calendar.getInstance();
        CalendarDbAdapter dbAdapterMin = new CalendarDbAdapter(activity);
        dbAdapterMin.open();
        // The year span comes from the calendar database; pages outside 1 January of minYear to 31
        // December of maxYear cannot be reached.
        int minYear = dbAdapterMin.getMinYear();
        int maxYear = dbAdapterMin.getMaxYear();
        // Closed through the adapter's helper field once both years are read.
        dbAdapterMin.dbHelper.close();
        // Calendar.set(year, month, day) takes zero-based months, so 0 and 11 here mean January
        // and December.
        minCal.set(minYear, 0, 1); // set to beginning of min year
        final Calendar maxCal = Calendar.getInstance();
        maxCal.set(maxYear, 11, 31); // set to end of max year
        calendarView.state().edit().setMinimumDate(minCal.getTime()).setMaximumDate(maxCal.getTime()).commit();
        calendarView.setOnMonthChangedListener(this);

        // The Sunday, selection and today decorators are added once here; MonthLoader adds the
        // festival decorator after each month load.
        calendarView.addDecorators(new SundayDecorator(), dateStore, todayDecorator);

        // Reads back the month and year MonthLoader last wrote into the toolbar, so the fragment
        // reopens on the month last shown. Both texts must parse as integers, or Integer.valueOf
        // throws NumberFormatException.
        currentMonth = Integer.valueOf(((TextView) toolbar.findViewById(R.id.tbtvmonth)).getText().toString());
        currentYear = Integer.valueOf(((TextView) toolbar.findViewById(R.id.tbtvyear)).getText().toString());
        listView = (ListView) rootView.findViewById(R.id.lvFestivals);
        listView.setDivider(null);
        favourites = new CalendarFavorites();

        final CalendarDay today = CalendarDay.today();
        // A year of 0 in the toolbar falls back to today's year.
        if (currentYear == 0)
            currentYear = today.getYear();
        // A month value of 50 is replaced by today's month only when the year is also today's
        // year; currentDay always starts at today's day.
        if (currentMonth == 50 && currentYear == today.getYear())
            currentMonth = today.getMonth();
        currentDay = today.getDay();

        // Set before any loader starts, since both loaders read it to choose the year.
        yearText = String.valueOf(currentYear);

        // Tapping the toolbar opens a month-year picker preset to the shown month. The picked
        // month is shown by moving the calendar page, and that page change runs onMonthChanged,
        // which reloads.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                MonthYearPickerFragment mpp = new MonthYearPickerFragment();
                mpp = MonthYearPickerFragment.newInstance(currentMonth, currentYear);
                mpp.listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public final void onDateSet(DatePicker v, int y, int m, int d) {
                        // Keeps currentDay; onMonthChanged then derives the day for the picked
                        // month.
                        calendarView.setCurrentDate(CalendarDay.from(y, m, currentDay));
                    }
                };
                mpp.show(getActivity().getFragmentManager(), "Date Picker");
            }
        });

        // Jumps to today's month, keeping the selected day number. Nothing happens when today's
        // month is already shown, and in that case onMonthChanged has also hidden the button.
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Display Today's MonthData if month and year is different than current month and year
                if (currentYear != today.getYear() || currentMonth != today.getMonth())
                    calendarView.setCurrentDate(CalendarDay.from(today.getYear(), today.getMonth(), currentDay));
            }
        });

        try {
            // The initial selection is today's day number in the month about to be shown,
            // normalised to padded ISO as in onDateSelected.
            selectedDateText = isoDateFormat.format(isoDateFormat.parse(String.valueOf(currentYear) + "-" + String.valueOf(currentMonth + 1) + "-" + String.valueOf(today.getDay())));
            monthTitle = new SimpleDateFormat("MMMM yyyy").format(isoDateFormat.parse(selectedDateText));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Only today's month is loaded directly here. For any other month, loading is left to the
        // page-change callback onMonthChanged, which runs MonthLoader.
        if (currentMonth == today.getMonth() && currentYear == today.getYear())
            new MonthLoader().execute();
        else
            calendarView.setCurrentDate(CalendarDay.from(currentYear, currentMonth, currentDay));
        return rootView;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The list-view item replaces this fragment with FestivalFragment2 in content_frame;
        // returning true marks the item as handled.
        if (id == R.id.miCalendarList) {
            FestivalFragment2 fragment = new FestivalFragment2();
            getActivity().getSupportFragmentManager().beginTransaction().
                    replace(R.id.content_frame, fragment).commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // This fragment is the calendar view, so its own menu item is hidden and the list item is
        // offered instead.
        menu.findItem(R.id.miCalendar).setVisible(false);
        menu.findItem(R.id.miCalendarList).setVisible(true);
    }

    /**
     * Rebuilds only the selected day's row from monthData, loading the year first only when
     * monthData is empty. An AsyncTask instance runs once, so the text fields below start empty on
     * each load.
     */
    final class DayLoader extends AsyncTask<Object, Object, Boolean> {
        // The load fills its own copies of the row lists, and onPostExecute hands them to the
        // list, so the rows on screen never change under it off the UI thread.
        ArrayList<HashMap<String, String>> listItems = new ArrayList<>(FestivalFragment.this.listItems);
        List<CalendarData> calendarEntries = new ArrayList<>(FestivalFragment.this.calendarEntries);
        String notes = "";
        String muhurat = "";
        String festivalText = "";
        /**
         * Spinner shown in onPreExecute and dismissed at the end of onPostExecute.
         */
        private ProgressDialog progressDialog = new ProgressDialog(activity, R.style.MyDialogTheme);

        /**
         * Reloads the stored favourites on each call, and getView makes a call on every row bind;
         * entries are matched by CalendarData.equals, and a null list counts as not a favourite.
         */
        public final boolean isFavourite(CalendarData calendarData) {
            List<CalendarData> fav = favourites.loadList(activity);
            if (fav != null)
                for (CalendarData cd : fav)
                    if (cd.equals(calendarData))
                        return true;

            return false;
        }

        @Override
        protected final Boolean doInBackground(Object... objects) {
            // Starts as an empty array, so a missing month key leaves it empty. The day lookup
            // below then throws JSONException into its catch, and the copied rows stay unchanged.
            JSONArray jsonFullMonthData = new JSONArray();
            // Load MonthData only if not already loaded
            if (monthData.length() <= 0) {
                CalendarJsonLoader calendarJsonLoader = new CalendarJsonLoader();
                monthData = CalendarJsonLoader.loadJson(activity, yearText);
            }
            try {
                // The month index selects the array element, and the one-based month number as a
                // string selects the key inside it: March is element 2, key "3".
                jsonFullMonthData = monthData.getJSONObject(currentMonth).getJSONArray(String.valueOf(currentMonth + 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Days are stored in order from the first of the month, so currentDay 5 reads
                // index 4.
                JSONObject object = jsonFullMonthData.getJSONObject(currentDay - 1);
                String date = object.getString("Date");
                if (object.has("Muhrats")) {
                    JSONArray muhrats = object.getJSONArray("Muhrats");
                    // Each muhurat adds one line holding its type, time and sub-muhurat after the
                    // label.
                    muhurat = "\nMuhurat: ";
                    for (int j = 0; j < muhrats.length(); j++) {
                        JSONObject jsonGroupMuhDetail = muhrats.getJSONObject(j);

                        muhurat = muhurat + jsonGroupMuhDetail.getString("MuhratType")
                                + " " + jsonGroupMuhDetail.getString("MuhratTime")
                                + " " + jsonGroupMuhDetail.getString("SubMuhrat") + " \n";
                    }
                }

                if (object.has("Festivals")) {
                    JSONArray fest = object.getJSONArray("Festivals");
                    // Each festival adds its name and its description on separate lines.
                    festivalText = "\nFestival: ";
                    for (int k = 0; k < fest.length(); k++) {
                        JSONObject festDet = fest.getJSONObject(k);
                        festivalText = festivalText + festDet.getString("FestivalName") + "\n" + festDet.getString("Description") + "\n";
                    }
                }

                // Notes are stored with the ISO date as their title, so the raw JSON Date is used
                // here, before it is reformatted below.
                NotesDbAdapter dbAdapter = new NotesDbAdapter(getActivity());
                dbAdapter.open();
                notes = dbAdapter.getBodiesByTitle(date);
                dbAdapter.dbHelper.close();
                // lastNotes keeps the text without the Notes: prefix.
                lastNotes = notes;
                if (notes != "")
                    notes = "Notes: " + notes;
                // The Tithi line is Month, Sud_vad and Tithi separated by spaces, then ", VS " and
                // the samvat.
                String Tithi = object.getString("Month") + " " + object.getString("Sud_vad") + " " + object.getString("Tithi") + ", VS " + object.getString("samvat");
                // Full detail text, kept only in CalendarData; the list row shows festivalText
                // under the remark1 key.
                String text = "\n" + object.getString("remark1") + " " + object.getString("remark2") +
                        muhurat + festivalText;
                String splTithi = object.getString("Specialtithi");
                String ausTHi = object.getString("Auspicious");
                String strPatakChar;
                // An Auspicious value of 2 maps to two stars, 1 to one star, and anything else to
                // no mark.
                if (ausTHi.equals("2")) {
                    strPatakChar = " **";
                } else if (ausTHi.equals("1")) {
                    strPatakChar = " *";
                } else {
                    strPatakChar = "";
                }
                String idLst = object.getString("id");

                // A row is built only when the entry read matches the selected date; otherwise the
                // copied rows stay as they were.
                if (date.equals(selectedDateText)) { // Calendar Text Mapping

                    HashMap<String, String> map = new HashMap<>();
                    try {
                        // From here on, date holds the display form, which both the row and
                        // CalendarData receive.
                        date = displayDateFormat.format(isoDateFormat.parse(date));
                        lastDisplayDate = date;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    map.put("Date", date);
                    map.put("Tithi", Tithi);
                    map.put("remark1", festivalText);
                    map.put("Auspicious", strPatakChar);
                    map.put("notes", notes);
                    // The list is cleared to exactly one row, and calendarEntries likewise below,
                    // keeping both index-aligned for getView.
                    listItems.clear();
                    listItems.add(map);

                    CalendarData calendarData = new CalendarData(Integer.parseInt(idLst), date, Tithi,
                            text, splTithi, strPatakChar, muhurat, festivalText,
                            notes);
                    calendarEntries.clear();
                    calendarEntries.add(calendarData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The result is not used; onPostExecute ignores its argument.
            return null;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread, so publishing the copies here keeps the fragment's lists from
            // changing while a load is running in the background.
            FestivalFragment.this.listItems = listItems;
            FestivalFragment.this.calendarEntries = calendarEntries;
            // SimpleAdapter binds each map key to the view id at the same position in the two
            // arrays, e.g. Auspicious to tvCalAusp.
            SimpleAdapter adapter = new SimpleAdapter(activity,
                    listItems, R.layout.content_cal_layout,
                    new String[]{"Date", "Tithi", "remark1",
                            "Auspicious", "notes"},
                    new int[]{R.id.tvCalDate, R.id.tvCalTithi, R.id.tvCalText,
                            R.id.tvCalAusp, R.id.tvCalNotes}) {
                @Override
                public final View getView(final int position, View convertView, ViewGroup parent) {
                    final View view = super.getView(position, convertView, parent);

                    // Even positions get white and odd ones get colorCalendarBG.
                    view.setBackgroundColor(position % 2 == 0 ? Color.WHITE : getResources().getColor(R.color.colorCalendarBG));
                    // Relies on calendarEntries holding the entry for the same position as
                    // listItems.
                    final CalendarData cData = calendarEntries.get(position);

                    final ImageView ivCalFavourite = (ImageView) view.findViewById(R.id.ivCalFavourite);
                    final TextView tvCalDate = (TextView) view.findViewById(R.id.tvCalDate);
                    final TextView tvCalNotes = (TextView) view.findViewById(R.id.tvCalNotes);
                    // The share text is captured now from the bound views: the Tithi line, then
                    // the festival text, with the date prepended on click.
                    final String calText = ((TextView) view.findViewById(R.id.tvCalTithi)).getText().toString() + "\n" +
                            ((TextView) view.findViewById(R.id.tvCalText)).getText().toString();
                    ImageView ivShare = (ImageView) view.findViewById(R.id.ivCalShare);
                    ivShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_TEXT, tvCalDate.getText().toString() + "\n" + calText);
                            share.setType("text/plain");
                            startActivity(Intent.createChooser(share, "Share to.."));
                        }
                    });

                    ImageView ivCalNotes = (ImageView) view.findViewById(R.id.ivCalNotes);
                    // Get Date format formatted to get notes onclick
                    String date = "";
                    try {
                        // Turns the shown date back into the ISO title, e.g. Tuesday, 5 Mar 2024
                        // into 2024-03-05; on a parse failure, date stays empty.
                        date = isoDateFormat.format(displayDateFormat.parse(tvCalDate.getText().toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Notes are read from the database on every bind, so text saved through the
                    // note editor appears the next time the row is drawn, replacing the value
                    // taken from the map.
                    NotesDbAdapter dbAdapter = new NotesDbAdapter(getActivity());
                    dbAdapter.open();
                    String notes = dbAdapter.getBodiesByTitle(date);
                    dbAdapter.dbHelper.close();
                    if (notes != "")
                        notes = "Notes: " + notes;
                    tvCalNotes.setText(notes);
                    ivCalNotes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // The editor gets the display date, the shown notes text and the row
                            // view.
                            new NoteEditorDialog(activity, tvCalDate.getText().toString(), tvCalNotes.getText().toString(), view);
                        }
                    });

                    // The tag records the star state on the view itself, so the click handler can
                    // toggle it without another favourites lookup.
                    String tagName;
                    if (isFavourite(cData)) {
                        ivCalFavourite.setImageResource(R.drawable.ic_star_border_red);
                        tagName = "red";
                    } else {
                        ivCalFavourite.setImageResource(R.drawable.ic_star_border_black_24dp);
                        tagName = "grey";
                    }
                    ivCalFavourite.setTag(tagName);
                    ivCalFavourite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // Grey means the entry is not yet a favourite: it is added and the
                            // star turns red; red removes it and turns the star grey.
                            if (view.getTag().toString().equalsIgnoreCase("grey")) {
                                favourites.addFavorite(activity, calendarEntries.get(position));
                                Toast.makeText(activity, "Added to Favorite", Toast.LENGTH_SHORT).show();
                                view.setTag("red");
                                ((ImageView) view).setImageResource(R.drawable.ic_star_border_red);
                            } else {
                                favourites.removeFavorite(activity, calendarEntries.get(position));
                                view.setTag("grey");
                                ((ImageView) view).setImageResource(R.drawable.ic_star_border_black_24dp);
                                Toast.makeText(activity, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    return view;
                }
            };

            listView.setAdapter(adapter);
            // Dismissed only if still showing.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected final void onPreExecute() {
            // Shown on the UI thread before doInBackground starts.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    // Reset Adapters for other months
    final class MonthLoader extends AsyncTask<Object, Object, Boolean> {
        // The load fills its own copies of the row lists, and onPostExecute hands them to the
        // list, so the rows on screen never change under it off the UI thread.
        ArrayList<HashMap<String, String>> listItems = new ArrayList<>(FestivalFragment.this.listItems);
        List<CalendarData> calendarEntries = new ArrayList<>(FestivalFragment.this.calendarEntries);
        String muhurat = "";
        String festivalText = "";
        String notes = "";
        String placeholder = "";
        /**
         * Up to two distinct month names and two samvat values, joined with a hyphen, make up the
         * toolbar subtitle; the counts stop each heading from growing after its second value.
         */
        String monthHeading = "";
        String samvatHeading = "";
        int monthCount = 0;
        int samvatCount = 0;
        private ProgressDialog progressDialog = new ProgressDialog(activity, R.style.MyDialogTheme);

        public final boolean isFavourite(CalendarData calendarData) {
            List<CalendarData> fav = favourites.loadList(activity);
            if (fav != null)
                for (CalendarData cd : fav)
                    if (cd.equals(calendarData))
                        return true;

            return false;
        }

        @Override
        protected final Boolean doInBackground(Object... objects) {
            JSONArray jsonFullMonthData = new JSONArray();
            // Load MonthData within Thread call
            CalendarJsonLoader calendarJsonLoader = new CalendarJsonLoader();
            // Always reloads the year's JSON for yearText, replacing monthData so that a later
            // DayLoader reuses it. festivalDays is then cleared before it is refilled for this
            // month.
            monthData = CalendarJsonLoader.loadJson(activity, yearText);
            festivalDays.clear();
            try {
                // The same lookup as in DayLoader; if it fails, the loop below has nothing to read
                // and the headings stay empty.
                jsonFullMonthData = monthData.getJSONObject(currentMonth).getJSONArray(String.valueOf(currentMonth + 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Walks every day of the month to gather festival days and headings, while the detail
            // row is built only for the day equal to selectedDateText.
            for (int i = 0; i < jsonFullMonthData.length(); i++) {
                // Reset for each day, so muhurat, festival or note text never carries over to the
                // next entry.
                notes = "";
                festivalText = "";
                muhurat = "";
                // Each day's JSON or date failure is caught separately, so one bad entry skips
                // only that day and the rest of the month still loads.
                try {
                    JSONObject object = jsonFullMonthData.getJSONObject(i);
                    String date = object.getString("Date");
                    String splTithi = object.getString("Specialtithi");
                    // An unparsable Date here skips the whole entry through the ParseException
                    // catch.
                    CalendarDay mFestDay = CalendarDay.from(isoDateFormat.parse(date));
                    if (object.has("Festivals")) {
                        festivalDays.add(mFestDay);
                    }
                    // The first day sets the heading; the first differing month name is then
                    // appended, so A followed by B gives A-B. monthCount then reaches 2, and later
                    // changes are ignored.
                    if (!monthHeading.equals(object.getString("Month")) && monthCount < 2) {
                        monthHeading = (monthCount == 1) ? monthHeading + "-" + object.getString("Month") :
                                object.getString("Month");
                        monthCount++;
                    }
                    // The same two-value rule applies to samvat, e.g. 2080 then 2081 gives
                    // 2080-2081.
                    if (!samvatHeading.equals(object.getString("samvat")) && samvatCount < 2) {
                        samvatHeading = (samvatCount == 1) ? samvatHeading + "-" + object.getString("samvat") :
                                object.getString("samvat");
                        samvatCount++;
                    }

                    if (date.equals(selectedDateText)) { // Calendar Text Mapping
                        if (object.has("Muhrats")) {
                            JSONArray muhrats = object.getJSONArray("Muhrats");
                            muhurat = "\nMuhurat: ";
                            for (int j = 0; j < muhrats.length(); j++) {
                                JSONObject jsonGroupMuhDetail = muhrats.getJSONObject(j);
                                muhurat = muhurat + jsonGroupMuhDetail.getString("MuhratType")
                                        + " " + jsonGroupMuhDetail.getString("MuhratTime")
                                        + " " + jsonGroupMuhDetail.getString("SubMuhrat") + " \n";
                            }
                        }
                        if (object.has("Festivals")) {
                            JSONArray fest = object.getJSONArray("Festivals");
                            festivalText = "\nFestival: ";
                            for (int k = 0; k < fest.length(); k++) {
                                JSONObject festDet = fest.getJSONObject(k);
                                festivalText = festivalText + festDet.getString("FestivalName") + "\n"
                                        + festDet.getString("Description") + "\n";
                            }
                        }

                        NotesDbAdapter dbAdapter = new NotesDbAdapter(getActivity());
                        dbAdapter.open();
                        notes = dbAdapter.getBodiesByTitle(date);
                        dbAdapter.dbHelper.close();
                        // Only a non-empty notes text replaces lastNotes and gets the Notes:
                        // prefix.
                        if (notes != "") {
                            lastNotes = notes;
                            notes = "Notes: " + notes;
                        }
                        String Tithi = object.getString("Month") + " " + object.getString("Sud_vad") + " "
                                + object.getString("Tithi") + ", VS " + object.getString("samvat");
                        String text = "\n" + object.getString("remark1") + " " + object.getString("remark2") +
                                muhurat + festivalText;
                        String ausTHi = object.getString("Auspicious");
                        String strPatakChar;
                        if (ausTHi.equals("2")) {
                            strPatakChar = " **";
                        } else if (ausTHi.equals("1")) {
                            strPatakChar = " *";
                        } else {
                            strPatakChar = "";
                        }
                        String idLst = object.getString("id");

                        HashMap<String, String> map = new HashMap<>();
                        try {
                            date = displayDateFormat.format(isoDateFormat.parse(date));
                            lastDisplayDate = date;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        map.put("Date", date);
                        map.put("Tithi", Tithi);
                        map.put("remark1", festivalText);
                        map.put("Auspicious", strPatakChar);
                        map.put("notes", notes);
                        listItems.clear();
                        listItems.add(map);
                        CalendarData calendarData = new CalendarData(Integer.parseInt(idLst), date, Tithi,
                                text, splTithi, strPatakChar, muhurat, festivalText,
                                notes);
                        calendarEntries.clear();
                        calendarEntries.add(calendarData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected final void onPostExecute(Boolean result) {
            // Publishes and binds rows the same way as DayLoader.onPostExecute. It then adds a
            // festival decorator for festivalDays and sets the toolbar title to monthTitle and the
            // subtitle to the month heading, ", VS " and the samvat heading, e.g. A-B, VS
            // 2080-2081.
            FestivalFragment.this.listItems = listItems;
            FestivalFragment.this.calendarEntries = calendarEntries;
            SimpleAdapter adapter = new SimpleAdapter(activity,
                    listItems, R.layout.content_cal_layout,
                    new String[]{"Date", "Tithi", "remark1",
                            "Auspicious", "notes"},
                    new int[]{R.id.tvCalDate, R.id.tvCalTithi, R.id.tvCalText,
                            R.id.tvCalAusp, R.id.tvCalNotes}) {
                @Override
                public final View getView(final int position, View convertView, ViewGroup parent) {
                    final View view = super.getView(position, convertView, parent);

                    view.setBackgroundColor(position % 2 == 0 ? Color.WHITE : getResources().getColor(R.color.colorCalendarBG));
                    final CalendarData cData = calendarEntries.get(position);

                    final ImageView ivCalFavourite = (ImageView) view.findViewById(R.id.ivCalFavourite);
                    final TextView tvCalDate = (TextView) view.findViewById(R.id.tvCalDate);
                    final TextView tvCalNotes = (TextView) view.findViewById(R.id.tvCalNotes);
                    // Binding the row also records its shown date and notes text in the fragment.
                    lastDisplayDate = tvCalDate.getText().toString();
                    lastNotes = tvCalNotes.getText().toString();
                    final String calText = ((TextView) view.findViewById(R.id.tvCalTithi)).getText().toString() + "\n" +
                            ((TextView) view.findViewById(R.id.tvCalText)).getText().toString();
                    ImageView ivShare = (ImageView) view.findViewById(R.id.ivCalShare);
                    ivShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_TEXT, tvCalDate.getText().toString() + "\n" + calText);
                            share.setType("text/plain");
                            startActivity(Intent.createChooser(share, "Share to.."));
                        }
                    });

                    ImageView ivCalNotes = (ImageView) view.findViewById(R.id.ivCalNotes);
                    // Get Date format formatted to get notes onclick
                    String date = "";
                    try {
                        date = isoDateFormat.format(displayDateFormat.parse(tvCalDate.getText().toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    NotesDbAdapter dbAdapter = new NotesDbAdapter(getActivity());
                    dbAdapter.open();
                    String notes = dbAdapter.getBodiesByTitle(date);
                    dbAdapter.dbHelper.close();
                    if (notes != "")
                        notes = "Notes: " + notes;
                    tvCalNotes.setText(notes);
                    ivCalNotes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            new NoteEditorDialog(activity, tvCalDate.getText().toString(), tvCalNotes.getText().toString(), view);
                        }
                    });

                    String tagName;
                    if (isFavourite(cData)) {
                        ivCalFavourite.setImageResource(R.drawable.ic_star_border_red);
                        tagName = "red";
                    } else {
                        ivCalFavourite.setImageResource(R.drawable.ic_star_border_black_24dp);
                        tagName = "grey";
                    }
                    ivCalFavourite.setTag(tagName);
                    ivCalFavourite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (view.getTag().toString().equalsIgnoreCase("grey")) {
                                favourites.addFavorite(activity, calendarEntries.get(position));
                                Toast.makeText(activity, "Added to Favorite", Toast.LENGTH_SHORT).show();
                                view.setTag("red");
                                ((ImageView) view).setImageResource(R.drawable.ic_star_border_red);
                            } else {
                                favourites.removeFavorite(activity, calendarEntries.get(position));
                                view.setTag("grey");
                                ((ImageView) view).setImageResource(R.drawable.ic_star_border_black_24dp);
                                Toast.makeText(activity, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    return view;
                }
            };

            listView.setAdapter(adapter);

            // add specialDayDecorator with Festival Days data
            calendarView.addDecorator(new SpecialDayDecorator(getActivity(), "Festival", festivalDays));

            ((TextView) toolbar.findViewById(R.id.tbtvtitle)).setText(monthTitle);
            ((TextView) toolbar.findViewById(R.id.tbtvtitle2)).setText(monthHeading + ", VS " + samvatHeading);

            // Store Month Year in a view to access later to update title bar
            ((TextView) toolbar.findViewById(R.id.tbtvmonth)).setText(String.valueOf(currentMonth));
            ((TextView) toolbar.findViewById(R.id.tbtvyear)).setText(String.valueOf(currentYear));

            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected final void onPreExecute() {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

}
