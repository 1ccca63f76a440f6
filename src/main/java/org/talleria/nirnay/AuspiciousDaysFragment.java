/*
 * Shows a month calendar of auspicious days with a one-row list under it that holds the details of
 * the selected day, both built from a per-year JSON array loaded through CalendarJsonLoader. Any
 * month change runs LoadDaysTask: swiping, the month-year picker, the floating button, the first
 * display, or picking a day in another month. That task reloads the year's data, collects the
 * highlighted days and the toolbar subtitle, and builds the selected day's row; picking a day in
 * the same month runs only LoadDayDetailTask. Both tasks read the fragment's month, dayOfMonth,
 * selectedDate and selectedYear, which the listener callbacks set before starting them, and hand
 * their rows to the ListView in onPostExecute. Each row can share its text, open the notes editor
 * backed by NotesDbAdapter, and toggle the day in CalendarFavorites, while the toolbar's month and
 * year text views carry state both ways: onCreateView reads them and LoadDaysTask writes them.
 */
package org.talleria.nirnay;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.talleria.nirnay.beans.CalendarData;
import org.talleria.nirnay.decorators.HighlightDecorator;
import org.talleria.nirnay.decorators.SelectedDateDecorator;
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

public final class AuspiciousDaysFragment extends Fragment implements OnDateSelectedListener,OnMonthChangedListener {
    /**
     * Static, so every instance of this fragment shares it; it is the year string both tasks pass
     * to CalendarJsonLoader.loadJson, set from year in onCreateView and again whenever
     * onMonthChanged sees a different year.
     */
    private static String selectedYear = "";
    /**
     * Display-form text ("EEEE, d MMM yyyy") of the selected day; both tasks write it, and
     * LoadDaysTask's row binding also overwrites it from the bound date text view.
     */
    String displayDate = "";
    CalendarFavorites favouriteStore;
    /**
     * Notes body of the selected day as stored, without the "Notes: " prefix that the rows show;
     * LoadDayDetailTask stores it before adding the prefix.
     */
    String notesText = "";
    /**
     * displayFormat and isoFormat are created in onCreateView and used on the UI thread; the
     * display form is parsed back through them into ISO text to key the notes lookups.
     */
    SimpleDateFormat displayFormat;
    SimpleDateFormat isoFormat;
    /**
     * Zero-padded "yyyy-MM-dd" text; a day's JSON "Date" must equal it exactly for that day's row
     * to be built, which is why every caller parses and reformats it before storing it.
     */
    private String selectedDate;
    Toolbar toolbar;
    /**
     * dayItems and days are parallel lists: the adapter shows dayItems at a position while the
     * favourite star and its click handler use days.get of the same position, so both must keep
     * the same length and order.
     */
    ArrayList<HashMap<String, String>> dayItems = new ArrayList();
    List<CalendarData> days = new ArrayList();
    private ListView dayList;
    /**
     * Selection decorator; the selected date is pushed into it and then invalidateDecorators
     * repaints the calendar.
     */
    private SelectedDateDecorator dateSelectionStore;
    /**
     * "MMMM yyyy" text of the shown month, written into the toolbar title by
     * LoadDaysTask.onPostExecute.
     */
    private String headerTitle = "";
    /**
     * Set in onCreateView before any task is created, because each task builds its ProgressDialog
     * from it in a field initializer.
     */
    Activity activity;
    private MaterialCalendarView calendarView;
    /**
     * The first list gets days whose JSON "Auspicious" is "1" or "2", the second only those with
     * "2"; LoadDaysTask clears and refills both and wraps each in a HighlightDecorator.
     */
    List<CalendarDay> auspiciousDates = new ArrayList();
    List<CalendarDay> specialDates = new ArrayList();
    /**
     * month is 0-based as in Calendar, so the ISO text adds 1; dayOfMonth is 1-based; year is the
     * full year number.
     */
    private int month;
    private int year;
    /**
     * The year's data as CalendarJsonLoader returns it: element m is an object whose key String(m
     * + 1) holds that month's day objects in day order, so month index 2 is read under key "3" and
     * day 15 is entry 14.
     */
    private JSONArray monthData;
    private int dayOfMonth;
    View rootView;

    /**
     * Rebuilds only the selected day's row from the already loaded monthData, for a day picked
     * inside the shown month; unlike LoadDaysTask it leaves the highlight lists, decorators and
     * toolbar untouched.
     */
    final class LoadDayDetailTask extends AsyncTask {
        // The load fills its own copies of the row lists, and onPostExecute hands them to the
        // list, so the rows on screen never change under it off the UI thread.
        ArrayList<HashMap<String, String>> dayItems = new ArrayList<>(AuspiciousDaysFragment.this.dayItems);
        List<CalendarData> days = new ArrayList<>(AuspiciousDaysFragment.this.days);
        /**
         * Per-run text blocks; muhuratText and festivalText stay empty when the day has no
         * "Muhrats" or "Festivals" key, so then they add nothing to the row text.
         */
        String festivalText = "";
        String muhuratText = "";
        String notesText = "";
        /**
         * Built together with the task, so the task must be created after activity is set; shown
         * in onPreExecute and dismissed at the end of onPostExecute.
         */
        private ProgressDialog progressDialog = new ProgressDialog(AuspiciousDaysFragment.this.activity, R.style.MyDialogTheme);
        public LoadDayDetailTask() {
        }

        /**
         * Runs on the background thread and relies on monthData set by an earlier load; an empty
         * array makes it reload for selectedYear. It reads entry dayOfMonth of month, and only
         * when that entry's "Date" equals selectedDate does it replace both row lists with one
         * row. A JSONException is printed and leaves the copied lists as they were; the Boolean
         * result is always null.
         */
        private Boolean loadDayDetail() {
            JSONArray monthJsonObj = new JSONArray();
            if (AuspiciousDaysFragment.this.monthData.length() <= 0) {
                new CalendarJsonLoader();
                AuspiciousDaysFragment.this.monthData = CalendarJsonLoader.loadJson(AuspiciousDaysFragment.this.activity,selectedYear);
            }
            String date = null;
            String tithi = null;
            String auspicious = null;
            String specialTithi = null;
            String rem = null;
            String month = null;
            String paksh = null;
            String remark1 = null;
            String remark2 = null;
            String yearNum = null;
            try {
                // If this lookup fails, monthJsonObj stays the empty array created above, so the
                // day lookup below throws and the rows are left unchanged.
                monthJsonObj = AuspiciousDaysFragment.this.monthData.getJSONObject(AuspiciousDaysFragment.this.month).getJSONArray(String.valueOf(AuspiciousDaysFragment.this.month + 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // dayOfMonth is 1-based and the array 0-based, so day 1 is entry 0 and day 31 is
                // entry 30.
                JSONObject dayJsonObj = monthJsonObj.getJSONObject(AuspiciousDaysFragment.this.dayOfMonth - 1);
                date = dayJsonObj.getString("Date");
                if (dayJsonObj.has("Muhrats")) {
                    JSONArray muhrats = dayJsonObj.getJSONArray("Muhrats");
                    // Starts with a newline so the block sits on its own line when appended to the
                    // remarks; each muhurat then adds its type, time and sub-muhurat separated by
                    // spaces, followed by a newline.
                    this.muhuratText = "\nMuhurat: ";
                    for (int j = 0; j < muhrats.length(); j++) {
                        JSONObject muhrat = muhrats.getJSONObject(j);
                        this.muhuratText = (((this.muhuratText + muhrat.getString("MuhratType") + " ") + muhrat.getString("MuhratTime") + " ") + muhrat.getString("SubMuhrat") + " ") + "\n";
                    }
                }
                if (dayJsonObj.has("Festivals")) {
                    JSONArray festivals = dayJsonObj.getJSONArray("Festivals");
                    this.festivalText = "\nFestival: ";
                    for (int k = 0; k < festivals.length(); k++) {
                        JSONObject festival = festivals.getJSONObject(k);
                        this.festivalText = ((this.festivalText + festival.getString("FestivalName") + " ") + festival.getString("Description") + " ") + "\n";
                    }
                }
                // Notes are keyed by the ISO date, the same text the JSON "Date" holds; the helper
                // is closed right after the single read.
                NotesDbAdapter notesDbAdapter = new NotesDbAdapter(AuspiciousDaysFragment.this.getActivity());
                notesDbAdapter.open();
                this.notesText = notesDbAdapter.getBodiesByTitle(date);
                notesDbAdapter.dbHelper.close();
                // The fragment keeps the body without the prefix; only the task's copy gets
                // "Notes: " for display.
                AuspiciousDaysFragment.this.notesText = this.notesText;
                if (this.notesText != "") {
                    this.notesText = "Notes: " + this.notesText;
                }
                month = dayJsonObj.getString("Month");
                paksh = dayJsonObj.getString("Sud_vad");
                tithi = dayJsonObj.getString("Tithi");
                yearNum = dayJsonObj.getString("samvat");
                remark1 = dayJsonObj.getString("remark1");
                remark2 = dayJsonObj.getString("remark2");
                specialTithi = dayJsonObj.getString("Specialtithi");


                // Star text for the Auspicious column: "2" gives " **", "1" gives " *", and any
                // other value gives no stars.
                if (dayJsonObj.getString("Auspicious").equals("2")) {
                    auspicious = " **";
                } else if (dayJsonObj.getString("Auspicious").equals("1")) {
                    auspicious = " *";
                } else {
                    auspicious = "";
                }
                // The JSON "id" becomes the CalendarData id through Integer.parseInt, which throws
                // NumberFormatException, not caught here, if the text is not an integer.
                rem = dayJsonObj.getString("id");

                // Only the selected day yields a row; for any other date the copied lists stay as
                // they were.
                if (date.equals(AuspiciousDaysFragment.this.selectedDate)) {
                    HashMap<String, String> map = new HashMap();
                    try {
                        // Turns the zero-padded ISO date into the weekday, day, short month and
                        // year form; on a parse error the stack trace is printed and the ISO text
                        // is kept.
                        date = AuspiciousDaysFragment.this.displayFormat.format(AuspiciousDaysFragment.this.isoFormat.parse(date));
                        AuspiciousDaysFragment.this.displayDate = date;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Tithi line in the order Month, Sud_vad, Tithi, then ", VS " and the samvat
                    // value, all from the JSON day object.
                    tithi = month + " " + paksh + " " + tithi + ", VS " + yearNum;
                    // A leading newline, remark1 and remark2 joined by a space, then the muhurat
                    // and festival blocks form the row's main text.
                    remark1 = "\n" + remark1 + " " + remark2 + this.muhuratText + this.festivalText;
                    map.put("Date", date);
                    map.put("Tithi", tithi);
                    map.put("remark1", remark1);
                    map.put("Auspicious", auspicious);
                    map.put("notes", this.notesText);
                    // Clear-then-add leaves exactly one row in each list, so dayItems and days
                    // stay aligned at position 0.
                    this.dayItems.clear();
                    this.dayItems.add(map);
                    // Carries the same strings as the row map, plus the raw muhurat and festival
                    // blocks; this object is what the favourite star adds, removes and looks up.
                    CalendarData calDay = new CalendarData(Integer.parseInt(rem), date, tithi, remark1, specialTithi, auspicious, this.muhuratText, this.festivalText, this.notesText);
                    this.days.clear();
                    this.days.add(calDay);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Reloads the stored favourites on each call and scans them with CalendarData.equals; a
         * null list counts as no favourites, so each bound row reads the store again.
         */
        public boolean isFavourite(CalendarData day) {
            List<CalendarData> favorites = AuspiciousDaysFragment.this.favouriteStore.loadList(AuspiciousDaysFragment.this.activity);
            if (favorites != null) {
                for (CalendarData dayItem : favorites) {
                    if (dayItem.equals(day)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Runs on the UI thread before doInBackground, showing a spinner while the JSON and notes
         * are read.
         */
        protected void onPreExecute() {
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.show();
        }

        protected Object doInBackground(Object[] params) {
            return loadDayDetail();
        }


        /**
         * Back on the UI thread: publishes the task's lists on the fragment, then sets a fresh
         * adapter, so the ListView only ever gets lists that are no longer being filled.
         */
        protected void onPostExecute(Object o) {
            AuspiciousDaysFragment.this.dayItems = dayItems;
            AuspiciousDaysFragment.this.days = days;
            // Maps the five keys to the five text views in the same order, e.g. "Tithi" to
            // tvCalTithi and "notes" to tvCalNotes; missing keys leave their view empty.
            SimpleAdapter adapter = new SimpleAdapter(AuspiciousDaysFragment.this.activity, AuspiciousDaysFragment.this.dayItems, R.layout.content_cal_layout, new String[]{"Date", "Tithi", "remark1", "Auspicious", "notes"}, new int[]{R.id.tvCalDate, R.id.tvCalTithi, R.id.tvCalText, R.id.tvCalAusp, R.id.tvCalNotes}) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View vi = super.getView(position, convertView, parent);
                    // Even positions get -1, which as ARGB is opaque white; odd positions get the
                    // calendar background colour.
                    vi.setBackgroundColor(position % 2 == 0 ? -1 : getResources().getColor(R.color.colorCalendarBG));
                    // Same position as the dayItems row being bound, which is why the two lists
                    // must stay aligned.
                    final CalendarData day = AuspiciousDaysFragment.this.days.get(position);
                    ImageView image = (ImageView) vi.findViewById(R.id.ivCalFavourite);
                    final TextView textDate = (TextView) vi.findViewById(R.id.tvCalDate);
                    final TextView textNotes = (TextView) vi.findViewById(R.id.tvCalNotes);

                    // Read at bind time, so sharing sends the tithi and remark text the row had
                    // when it was drawn.
                    final String detailText = ((TextView) vi.findViewById(R.id.tvCalTithi)).getText().toString() + "\n" + ((TextView) vi.findViewById(R.id.tvCalText)).getText().toString();

                    ((ImageView) vi.findViewById(R.id.ivCalShare)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Plain-text ACTION_SEND wrapped in a chooser; the text is the row's
                            // date line, a newline, then the detail text.
                            Intent share = new Intent();
                            share.setAction("android.intent.action.SEND");
                            share.putExtra("android.intent.extra.TEXT", textDate.getText().toString() + "\n" + detailText);
                            share.setType("text/plain");
                            startActivity(Intent.createChooser(share, "Share to.."));
                        }
                    });
                    ImageView imgNotes = (ImageView) vi.findViewById(R.id.ivCalNotes);
                    // The notes key is the shown display date parsed back and written as ISO; if
                    // parsing fails the trace is printed and the lookup runs with the initial
                    // value.
                    String notesTitle = "";
                    try {
                        Date date = AuspiciousDaysFragment.this.displayFormat.parse(textDate.getText().toString());
                        notesTitle = AuspiciousDaysFragment.this.isoFormat.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Notes are read again at bind time, so a row redrawn after editing shows the
                    // stored body rather than the text from the load.
                    NotesDbAdapter notesDbAdapter = new NotesDbAdapter(AuspiciousDaysFragment.this.getActivity());
                    notesDbAdapter.open();
                    String notesBody = notesDbAdapter.getBodiesByTitle(notesTitle);
                    notesDbAdapter.dbHelper.close();
                    if (notesBody != "") {
                        notesBody = "Notes: " + notesBody;
                    }
                    textNotes.setText(notesBody);
                    imgNotes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Gives the editor the row's display date, its current notes text and
                            // the row view.
                            NoteEditorDialog editor = new NoteEditorDialog(AuspiciousDaysFragment.this.activity, textDate.getText().toString(), textNotes.getText().toString(), vi);
                        }
                    });
                    // The tag mirrors the star: "red" for a stored favourite, "grey" otherwise;
                    // the click handler reads the tag instead of asking the store again.
                    String favTag;
                    if (isFavourite(day)) {
                        image.setImageResource(R.drawable.ic_star_border_red);
                        favTag = "red";
                    } else {
                        image.setImageResource(R.drawable.ic_star_border_black_24dp);
                        favTag = "grey";
                    }
                    image.setTag(favTag);
                    image.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // A "grey" tag adds days.get(position) and turns the star red; any
                            // other tag removes it and turns it grey, so each click flips the
                            // state.
                            if (v.getTag().toString().equalsIgnoreCase("grey")) {
                                AuspiciousDaysFragment.this.favouriteStore.addFavorite(AuspiciousDaysFragment.this.activity, AuspiciousDaysFragment.this.days.get(position));
                                Toast.makeText(AuspiciousDaysFragment.this.activity, "Added to Favorite",Toast.LENGTH_SHORT).show();
                                v.setTag("red");
                                ((ImageView) v).setImageResource(R.drawable.ic_star_border_red);
                                return;
                            }
                            AuspiciousDaysFragment.this.favouriteStore.removeFavorite(AuspiciousDaysFragment.this.activity, AuspiciousDaysFragment.this.days.get(position));
                            v.setTag("grey");
                            ((ImageView) v).setImageResource(R.drawable.ic_star_border_black_24dp);
                            Toast.makeText(AuspiciousDaysFragment.this.activity, "Removed from Favorite",Toast.LENGTH_SHORT).show();
                        }
                    });
                    return vi;
                }
            };
            AuspiciousDaysFragment.this.dayList.setAdapter(adapter);
            // Dismissed only if still showing.
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Full reload for the shown month: reloads the year's JSON, rebuilds both highlight lists,
     * gathers the toolbar subtitle text, and builds the selected day's row when selectedDate falls
     * in this month. onPostExecute installs the row adapter, adds two highlight decorators, and
     * writes headerTitle, the subtitle, month and year into the toolbar's text views.
     */
    final class LoadDaysTask extends AsyncTask {
        // The load fills its own copies of the row lists, and onPostExecute hands them to the
        // list, so the rows on screen never change under it off the UI thread.
        ArrayList<HashMap<String, String>> dayItems = new ArrayList<>(AuspiciousDaysFragment.this.dayItems);
        List<CalendarData> days = new ArrayList<>(AuspiciousDaysFragment.this.days);
        String festivalText = "";
        /**
         * monthCount with monthNames, and samvatCount with samvatNames, gather at most two values
         * each, joined with "-", for the toolbar subtitle.
         */
        int monthCount = 0;
        String monthNames = "";
        String muhuratText = "";
        String notesText = "";
        String samvatNames = "";
        int samvatCount = 0;
        private ProgressDialog progressDialog = new ProgressDialog(AuspiciousDaysFragment.this.activity, R.style.MyDialogTheme);
        String extraText = "";

        public LoadDaysTask() {

        }

        /**
         * Runs on the background thread and always reloads monthData for selectedYear, so a year
         * change made by onMonthChanged takes effect here. Every day of the month is visited; a
         * JSON or date parse error on one day is printed and the loop goes on with the next day.
         * The Boolean result is always null.
         */
        private Boolean loadDays() {
            List<CalendarDay> list;
            String date = null;
            String tithi = null;
            String auspicious = null;
            String specialTithi = null;
            String rem = null;
            String month = null;
            String paksh = null;
            String remark1 = null;
            String remark2 = null;
            String samvat = null;
            JSONArray monthJsonObj = new JSONArray();
            new CalendarJsonLoader();
            AuspiciousDaysFragment.this.monthData = CalendarJsonLoader.loadJson(AuspiciousDaysFragment.this.activity,selectedYear);
            // Cleared before refilling so days of the previously shown month do not stay
            // highlighted.
            AuspiciousDaysFragment.this.auspiciousDates.clear();
            AuspiciousDaysFragment.this.specialDates.clear();
            try {

                // On failure monthJsonObj stays empty, the loop does nothing, and the task ends
                // with empty highlight lists and the copied rows.
                monthJsonObj = AuspiciousDaysFragment.this.monthData.getJSONObject(AuspiciousDaysFragment.this.month).getJSONArray(String.valueOf(AuspiciousDaysFragment.this.month + 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < monthJsonObj.length(); i++) {
                // Reset for each day so one day's muhurat, festival and notes text never carries
                // over to the next.
                this.notesText = "";
                this.festivalText = "";
                this.muhuratText = "";
                try {
                    JSONObject dayJsonObj = monthJsonObj.getJSONObject(i);
                    date = dayJsonObj.getString("Date");
                    specialTithi = dayJsonObj.getString("Specialtithi");
                    // Formatters of its own: the UI thread uses the fragment's while this runs.
                    CalendarDay day = CalendarDay.from(new SimpleDateFormat("yyyy-MM-dd").parse(date));
                    // "2" marks the day in both highlight lists, "1" only in the first
                    if (dayJsonObj.has("Auspicious") && !dayJsonObj.getString("Auspicious").equals("0")) {
                        if (dayJsonObj.getString("Auspicious").equals("2")) {
                            AuspiciousDaysFragment.this.auspiciousDates.add(day);
                            list = AuspiciousDaysFragment.this.specialDates;
                        } else {
                            list = AuspiciousDaysFragment.this.auspiciousDates;
                        }
                        list.add(day);
                    }
                    // Collect at most two distinct month names and samvat years for the toolbar subtitle
                    if (!this.monthNames.equals(dayJsonObj.getString("Month"))) {
                        if (this.monthCount < 2) {
                            if (this.monthCount == 1) {
                                this.monthNames += "-" + dayJsonObj.getString("Month");
                            } else {
                                this.monthNames = dayJsonObj.getString("Month");
                            }
                            this.monthCount++;
                        }
                    }
                    // Same rule for "samvat": values "X" then "Y" give "X-Y", and the subtitle
                    // then reads the month names, ", VS " and this text.
                    if (!this.samvatNames.equals(dayJsonObj.getString("samvat"))) {
                        if (this.samvatCount < 2) {
                            if (this.samvatCount == 1) {
                                this.samvatNames += "-" + dayJsonObj.getString("samvat");
                            } else {
                                this.samvatNames = dayJsonObj.getString("samvat");
                            }
                            this.samvatCount++;
                        }
                    }
                    // Detail text is built only for the selected day; the other days add only
                    // highlights and subtitle names.
                    if (date.equals(AuspiciousDaysFragment.this.selectedDate)) {
                        if (dayJsonObj.has("Muhrats")) {
                            JSONArray muhrats = dayJsonObj.getJSONArray("Muhrats");
                            this.muhuratText = "\nMuhurat: ";

                            for (int j = 0; j < muhrats.length(); j++) {
                                JSONObject muhrat = muhrats.getJSONObject(j);
                                this.muhuratText = (((this.muhuratText + muhrat.getString("MuhratType") + " ") + muhrat.getString("MuhratTime") + " ") + muhrat.getString("SubMuhrat") + " ") + "\n";
                            }
                        }
                        if (dayJsonObj.has("Festivals")) {
                            JSONArray festivals = dayJsonObj.getJSONArray("Festivals");
                            this.festivalText = "\nFestival: ";
                            for (int k = 0; k < festivals.length(); k++) {
                                JSONObject festival = festivals.getJSONObject(k);
                                this.festivalText = ((this.festivalText + festival.getString("FestivalName") + " ") + festival.getString("Description") + " ") + "\n";
                            }
                        }
                        NotesDbAdapter notesDbAdapter = new NotesDbAdapter(AuspiciousDaysFragment.this.getActivity());
                        notesDbAdapter.open();
                        this.notesText = notesDbAdapter.getBodiesByTitle(date);
                        notesDbAdapter.dbHelper.close();
                        // Unlike LoadDayDetailTask, the fragment's notesText is only updated when
                        // this test passes, and gets the body without the prefix.
                        if (this.notesText != "") {
                            AuspiciousDaysFragment.this.notesText = this.notesText;
                            this.notesText = "Notes: " + this.notesText;
                        }

                        month = dayJsonObj.getString("Month");
                        paksh = dayJsonObj.getString("Sud_vad");
                        tithi = dayJsonObj.getString("Tithi");
                        samvat = dayJsonObj.getString("samvat");

                        // remark1 starts with a newline and remark2 carries the muhurat and
                        // festival blocks; the two are joined with a space in both the row map and
                        // the CalendarData.
                        remark1 = "\n" + dayJsonObj.getString("remark1");
                        remark2 = dayJsonObj.getString("remark2") + this.muhuratText + this.festivalText;
                        if (dayJsonObj.getString("Auspicious").equals("2")) {
                            auspicious = " **";
                        } else if (dayJsonObj.getString("Auspicious").equals("1")) {
                            auspicious = " *";
                        } else {
                            auspicious = "";
                        }
                        rem = dayJsonObj.getString("id");

                        HashMap<String, String> map = new HashMap();
                        tithi = month + " " + paksh + " " + tithi + ", VS " + samvat;
                        try {
                            // Fresh formatters with the same patterns as isoFormat and
                            // displayFormat; on a parse error the ISO text is kept.
                            date = new SimpleDateFormat("EEEE, d MMM yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(date));
                            AuspiciousDaysFragment.this.displayDate = date;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        map.put("Date", date);
                        map.put("Tithi", tithi);
                        map.put("remark1", remark1 + " " + remark2);
                        map.put("Auspicious", auspicious);
                        map.put("notes", this.notesText);

                        // Leaves a single row; if selectedDate is not in this month the copied
                        // rows stay as they were.
                        this.dayItems.clear();
                        this.dayItems.add(map);
                        CalendarData calDay = new CalendarData(Integer.parseInt(rem), date, tithi, remark1 + " " + remark2, specialTithi, auspicious, this.muhuratText, this.festivalText, this.notesText);
                        this.days.clear();
                        this.days.add(calDay);
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                } catch (ParseException e3) {
                    e3.printStackTrace();
                }
            }
            return null;
        }

        protected void onPreExecute() {
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.show();
        }

        protected Object doInBackground(Object[] params) {
            return loadDays();
        }

        /**
         * Same store scan as in LoadDayDetailTask: favourites are reloaded per call and matched
         * with CalendarData.equals, and a null list means no match.
         */
        public boolean isFavourite(CalendarData day) {
            List<CalendarData> favorites = AuspiciousDaysFragment.this.favouriteStore.loadList(AuspiciousDaysFragment.this.activity);
            if (favorites != null) {
                for (CalendarData dayItem : favorites) {
                    if (dayItem.equals(day)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * UI-thread part: publishes the rows, binds them the same way as LoadDayDetailTask, then
         * decorates the calendar and fills the toolbar. The month written to tbtvmonth is the
         * 0-based index, which onCreateView reads back as is.
         */
        protected void onPostExecute(Object o) {
            AuspiciousDaysFragment.this.dayItems = dayItems;
            AuspiciousDaysFragment.this.days = days;
            SimpleAdapter adapter = new SimpleAdapter(AuspiciousDaysFragment.this.activity, AuspiciousDaysFragment.this.dayItems, R.layout.content_cal_layout, new String[]{"Date", "Tithi", "remark1", "Auspicious", "notes"}, new int[]{R.id.tvCalDate, R.id.tvCalTithi, R.id.tvCalText, R.id.tvCalAusp, R.id.tvCalNotes}) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View vi = super.getView(position, convertView, parent);
                    vi.setBackgroundColor(position % 2 == 0 ? -1 : getResources().getColor(R.color.colorCalendarBG));
                    final CalendarData day = AuspiciousDaysFragment.this.days.get(position);
                    ImageView image = (ImageView) vi.findViewById(R.id.ivCalFavourite);
                    final TextView textDate = (TextView) vi.findViewById(R.id.tvCalDate);
                    final TextView textNotes = (TextView) vi.findViewById(R.id.tvCalNotes);

                    // Records the bound row's date and notes text on the fragment; with a single
                    // row these are the selected day's values.
                    AuspiciousDaysFragment.this.displayDate = textDate.getText().toString();
                    AuspiciousDaysFragment.this.notesText = textNotes.getText().toString();

                    final String detailText = ((TextView) vi.findViewById(R.id.tvCalTithi)).getText().toString() + "\n" + ((TextView) vi.findViewById(R.id.tvCalText)).getText().toString();
                    ((ImageView) vi.findViewById(R.id.ivCalShare)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            Intent share = new Intent();
                            share.setAction("android.intent.action.SEND");
                            share.putExtra("android.intent.extra.TEXT", textDate.getText().toString() + "\n" + detailText);
                            share.setType("text/plain");
                            startActivity(Intent.createChooser(share, "Share to.."));
                        }
                    });

                    ImageView imgNotes = (ImageView) vi.findViewById(R.id.ivCalNotes);

                    String notesTitle = "";
                    try {
                        Date date = AuspiciousDaysFragment.this.displayFormat.parse(textDate.getText().toString());
                        notesTitle = AuspiciousDaysFragment.this.isoFormat.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    NotesDbAdapter notesDbAdapter = new NotesDbAdapter(AuspiciousDaysFragment.this.getActivity());
                    notesDbAdapter.open();
                    String notesBody = notesDbAdapter.getBodiesByTitle(notesTitle);
                    notesDbAdapter.dbHelper.close();
                    if (notesBody != "") {
                        notesBody = "Notes: " + notesBody;
                    }
                    textNotes.setText(notesBody);

                    imgNotes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            NoteEditorDialog editor = new NoteEditorDialog(AuspiciousDaysFragment.this.activity, textDate.getText().toString(), textNotes.getText().toString(), vi);


                        }
                    });
                    String favTag;
                    if (isFavourite(day)) {
                        image.setImageResource(R.drawable.ic_star_border_red);
                        favTag = "red";
                    } else {
                        image.setImageResource(R.drawable.ic_star_border_black_24dp);
                        favTag = "grey";
                    }
                    image.setTag(favTag);
                    image.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (v.getTag().toString().equalsIgnoreCase("grey")) {
                                AuspiciousDaysFragment.this.favouriteStore.addFavorite(AuspiciousDaysFragment.this.activity, AuspiciousDaysFragment.this.days.get(position));
                                Toast.makeText(AuspiciousDaysFragment.this.activity, "Added to Favorite",Toast.LENGTH_SHORT).show();
                                v.setTag("red");
                                ((ImageView) v).setImageResource(R.drawable.ic_star_border_red);
                                return;
                            }
                            AuspiciousDaysFragment.this.favouriteStore.removeFavorite(AuspiciousDaysFragment.this.activity, AuspiciousDaysFragment.this.days.get(position));
                            v.setTag("grey");
                            ((ImageView) v).setImageResource(R.drawable.ic_star_border_black_24dp);
                            Toast.makeText(AuspiciousDaysFragment.this.activity, "Removed from Favorite",Toast.LENGTH_SHORT).show();
                        }
                    });
                    return vi;
                }
            };
            AuspiciousDaysFragment.this.dayList.setAdapter(adapter);
            // auspiciousDates gets a HighlightDecorator with -10 and specialDates one with 10; a
            // day marked "2" is in both lists and so gets both.
            HighlightDecorator sundayDecorator = new HighlightDecorator(AuspiciousDaysFragment.this.auspiciousDates,-10);
            AuspiciousDaysFragment.this.calendarView.addDecorator(sundayDecorator);
            AuspiciousDaysFragment.this.calendarView.addDecorator(new HighlightDecorator(AuspiciousDaysFragment.this.specialDates, 10));
            ((TextView) AuspiciousDaysFragment.this.toolbar.findViewById(R.id.tbtvtitle)).setText(AuspiciousDaysFragment.this.headerTitle);
            ((TextView) AuspiciousDaysFragment.this.toolbar.findViewById(R.id.tbtvtitle2)).setText(this.monthNames + ", VS " + this.samvatNames);
            ((TextView) AuspiciousDaysFragment.this.toolbar.findViewById(R.id.tbtvmonth)).setText(String.valueOf(AuspiciousDaysFragment.this.month));
            ((TextView) AuspiciousDaysFragment.this.toolbar.findViewById(R.id.tbtvyear)).setText(String.valueOf(AuspiciousDaysFragment.this.year));
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Selects the given date, then starts a full month reload if its month differs from this.month;
     * otherwise it reloads only the day detail.
     */
    @Override
    public final void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // Moves the selection decorator and repaints first, so the highlight follows the tap while
        // the task is still loading.
        this.dateSelectionStore.setSelectedDate(date.getDate());
        this.calendarView.invalidateDecorators();
        this.dayOfMonth = date.getDay();
        try {
            // Builds year-month-day without padding and lets isoFormat parse and reformat it, so
            // month index 2 and day 5 become "-03-05" after the year, matching the JSON "Date"
            // text.
            this.selectedDate = this.isoFormat.format(this.isoFormat.parse(String.valueOf(date.getYear()) + "-" + String.valueOf(date.getMonth() + 1) + "-" + String.valueOf(date.getDay())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A day in another month needs that month's data and highlights, so the full task runs;
        // month is updated first because the task reads it.
        if (this.month != date.getMonth()) {
            this.month = date.getMonth();
            new LoadDaysTask().execute();
            return;
        }
        new LoadDayDetailTask().execute();
    }

    @Override
    public final void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // Works on a clone of the shown month's calendar, set to the previous month index and the
        // selected day, so the day can be shifted by the month difference.
        Calendar calendar = (Calendar) date.getCalendar().clone();
        calendar.set(Calendar.MONTH, this.month);
        calendar.set(Calendar.DAY_OF_MONTH, this.dayOfMonth);
        // Shift by the month difference so the selected day follows the newly shown month
        int offset;
        // Wrapping from month 0 to 11 counts as one step back and from 11 to 0 as one step
        // forward, not eleven. Only the day of month is read from calendar afterwards, and
        // Calendar.add keeps it inside the target month: day 31 moved from month 0 to month 3
        // becomes 30.
        if (this.month == 0 && date.getMonth() == 11) {
            offset = -1;
            calendar.add(Calendar.MONTH, offset);
        } else if (this.month == 11 && date.getMonth() == 0) {
            calendar.add(Calendar.MONTH, 1);
        } else if (this.month < date.getMonth()) {
            offset = date.getMonth() - this.month;
            calendar.add(Calendar.MONTH, offset);
        } else if (this.month > date.getMonth()) {
            offset = -(this.month - date.getMonth());
            calendar.add(Calendar.MONTH, offset);
        }
        try {
            this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            // The new selectedDate uses the shown year and month with the carried day, normalised
            // to zero-padded ISO as in onDateSelected.
            this.selectedDate = this.isoFormat.format(this.isoFormat.parse(String.valueOf(date.getYear()) + "-" + String.valueOf(date.getMonth() + 1) + "-" + String.valueOf(this.dayOfMonth)));
            this.dateSelectionStore.setSelectedDate(this.isoFormat.parse(this.selectedDate));
            this.calendarView.invalidateDecorators();
            // Toolbar title text: full month name and year of the new selection.
            this.headerTitle = new SimpleDateFormat("MMMM yyyy").format(this.isoFormat.parse(this.selectedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A new year also updates selectedYear so the coming LoadDaysTask loads that year's JSON.
        if (this.year != date.getYear()) {
            this.year = date.getYear();
            selectedYear = String.valueOf(this.year);
        }
        this.month = date.getMonth();
        // The floating button jumps to today's month, so it is hidden while that month and year
        // are already shown.
        if (this.month == CalendarDay.today().getMonth() && this.year == CalendarDay.today().getYear()) {
            getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
        } else {
            getActivity().findViewById(R.id.fab).setVisibility(View.VISIBLE);
        }
        // Started last, after month, year, dayOfMonth and selectedDate are all updated, because
        // the task reads them.
        new LoadDaysTask().execute();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Sets up the calendar, limits it to the years CalendarDbAdapter reports, takes the starting
     * month and year from the toolbar, sets the initial selection and starts the first load.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_auspicious_days, container, false);
        // The toolbar and the floating button belong to the host activity's layout, not to this
        // fragment's view.
        this.toolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar);
        final CalendarDay today = CalendarDay.today();
        FloatingActionButton fab= (FloatingActionButton) this.getActivity().findViewById(R.id.fab);
        this.activity = getActivity();

        TodayDecorator todayDecorator = new TodayDecorator(this.getActivity());
        this.dateSelectionStore = new SelectedDateDecorator(this.activity);
        this.isoFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.displayFormat = new SimpleDateFormat("EEEE, d MMM yyyy");
        this.calendarView = (MaterialCalendarView) this.rootView.findViewById(R.id.calendarView);
        this.calendarView.setHeaderTextAppearance(R.style.CustomHeaderTextAppearanceDark);
        this.calendarView.setWeekDayTextAppearance(R.style.CustomWeekdayTextAppearanceDark);
        this.calendarView.setDateTextAppearance(R.style.CustomDayTextAppearanceDark);
        this.calendarView.setOnDateChangedListener(this);
        this.calendarView.setTopbarVisible(false);

        Calendar minimumCalendar = Calendar.getInstance();

        CalendarDbAdapter mDbHelper = new CalendarDbAdapter(this.activity);
        mDbHelper.open();
        int minYear = mDbHelper.getMinYear();
        int maxYear = mDbHelper.getMaxYear();
        mDbHelper.dbHelper.close();

        // Allowed range runs from day 1 of month 0 in minYear to day 31 of month 11 in maxYear.
        minimumCalendar.set(minYear, 0, 1);
        Calendar maximumCalendar = Calendar.getInstance();
        maximumCalendar.set(maxYear, 11, 31);

        this.calendarView.state().edit().setMinimumDate(minimumCalendar.getTime()).setMaximumDate(maximumCalendar.getTime()).commit();
        this.calendarView.setOnMonthChangedListener(this);
        // The SelectedDateDecorator instance is kept in dateSelectionStore so both callbacks can
        // move the selection later.
        this.calendarView.addDecorators(new SundayDecorator(), this.dateSelectionStore, todayDecorator);

        // Both toolbar fields must hold integer text or Integer.valueOf throws; LoadDaysTask
        // writes the shown month and year back into them, so a recreated fragment opens at the
        // same month.
        this.month = Integer.valueOf(((TextView) this.toolbar.findViewById(R.id.tbtvmonth)).getText().toString()).intValue();
        this.year = Integer.valueOf(((TextView) this.toolbar.findViewById(R.id.tbtvyear)).getText().toString()).intValue();
        this.dayList = (ListView) this.rootView.findViewById(R.id.lvAusDays);
        dayList.setDivider(null);

        this.rootView.findViewById(R.id.llAusCal).setVisibility(View.VISIBLE);
        this.rootView.findViewById(R.id.tvAusTitle).setVisibility(View.GONE);

        this.favouriteStore = new CalendarFavorites();

        // A year of 0 in the toolbar falls back to today's year.
        if (this.year == 0) {
            this.year = today.getYear();
        }
        // 50 in the toolbar month field means no month has been chosen yet
        if (this.month == 50 && this.year == today.getYear()) {
            this.month = today.getMonth();
        }
        // The first selection uses today's day number, even when the starting month is another
        // month.
        this.dayOfMonth = today.getDay();
        selectedYear = String.valueOf(this.year);

        Date date;
        try {
            // Same unpadded-then-reformatted build as in the callbacks: month index 2 and day 9
            // give "-3-9", stored as "-03-09".
            date = this.isoFormat.parse(String.valueOf(this.year) + "-" + String.valueOf(this.month + 1) + "-" + String.valueOf(today.getDay()));
            this.selectedDate = this.isoFormat.format(date);


            String todayText = new SimpleDateFormat("MMMM yyyy").format(date);
            this.headerTitle = todayText;
        } catch (ParseException e2) {
            e2.printStackTrace();
        }

        this.toolbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MonthYearPickerFragment newFragment = new MonthYearPickerFragment();
                // Replaced at once by newInstance, which receives the current month and year.
                newFragment = MonthYearPickerFragment.newInstance(AuspiciousDaysFragment.this.month, AuspiciousDaysFragment.this.year);
                newFragment.listener=new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Moves the view to the picked year and month, keeping dayOfMonth; the
                        // page change reaches onMonthChanged, which does the reload.
                        AuspiciousDaysFragment.this.calendarView.setCurrentDate(CalendarDay.from(year,month,AuspiciousDaysFragment.this.dayOfMonth));
                    }
                };
                newFragment.show(AuspiciousDaysFragment.this.getActivity().getFragmentManager(), "Date Picker");
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only acts when another month is shown; the move goes through onMonthChanged like
                // any other page change.
                if (AuspiciousDaysFragment.this.year != today.getYear() || AuspiciousDaysFragment.this.month != today.getMonth()) {
                    AuspiciousDaysFragment.this.calendarView.setCurrentDate(CalendarDay.from(today.getYear(),today.getMonth(),AuspiciousDaysFragment.this.dayOfMonth));
                }
            }
        });

        // Today's month is shown without a page change, so the load starts directly; any other
        // month is reached through setCurrentDate and onMonthChanged.
        if (this.month == today.getMonth() && this.year == today.getYear()) {
            new LoadDaysTask().execute();
        } else {
            this.calendarView.setCurrentDate(CalendarDay.from(this.year, this.month, this.dayOfMonth));
        }
        return this.rootView;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Replaces this fragment in content_frame with AuspiciousDaysFragment2, without adding the
        // change to the back stack.
        if (item.getItemId() == R.id.miCalendarList) {
            AuspiciousDaysFragment2 newFragment = new AuspiciousDaysFragment2();

            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, newFragment).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the item for this calendar view and shows the list item that onOptionsItemSelected
        // handles.
        menu.findItem(R.id.miCalendar).setVisible(false);
        menu.findItem(R.id.miCalendarList).setVisible(true);
    }



}
