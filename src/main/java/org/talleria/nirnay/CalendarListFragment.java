/*
 * Reads one year of calendar JSON on a background thread and lists every eclipse whose type
 * matches the one passed in as the fragment argument. onCreate stores that type, and onCreateView
 * reads the year from the activity toolbar before starting CalendarLoadTask. Its loadCalendar
 * fills two lists in step: rows holds the text for the adapter, and calendarData holds one
 * CalendarData per row, so index i in both lists describes the same entry. onPostExecute binds the
 * list. Each row's getView then sets up sharing, note editing and the favourite star, reading
 * notes from NotesDbAdapter and favourites from CalendarFavorites.
 */
package org.talleria.nirnay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.talleria.nirnay.beans.CalendarData;
import org.talleria.nirnay.utils.CalendarFavorites;
import org.talleria.nirnay.utils.NoteEditorDialog;
import org.talleria.nirnay.utils.NotesDbAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the eclipses of one grahan type for the selected year.
 */
public final class CalendarListFragment extends android.support.v4.app.Fragment {

    /** The list view. */
    private ListView listView;

    /** The grahan type. */
    private String grahanType;

    /** The year. */
    private static String yearText = "";
    /**
     * Parsed from the toolbar year text in onCreateView, and written back to the toolbar subtitle
     * when loading ends.
     */
    private int year;

    /** The rows. */
    ArrayList<HashMap<String, String>> rows = new ArrayList<>();

    /** Calendar Data. */
    List<CalendarData> calendarData = new ArrayList<>();
    /**
     * Created in onCreateView. Every bound row asks it whether the entry is saved, and star clicks
     * add or remove the entry through it.
     */
    CalendarFavorites favouriteStore;

    /** context. */
    Context context;

    /** toolbar. */
    Toolbar toolbar;

    /**
     * Converts between the JSON date form, for example 2024-03-25, and the display form, for
     * example Monday, 25 Mar 2024. getView parses the displayed date back into this form so it can
     * look up notes stored under that key.
     */
    SimpleDateFormat parseFormat;
    SimpleDateFormat displayFormat;

    /** root view. */
    View rootView;

    /**
     * Bundle key under which newInstance stores the grahan type and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * Puts the grahan type into the fragment arguments rather than a constructor, so the value is
     * still there when the fragment manager re-creates the fragment.
     */
    public static CalendarListFragment newInstance(String param1) {
        CalendarListFragment fragment = new CalendarListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onPrepareOptionsMenu is not called for this fragment, and the two menu
        // items would stay visible.
        this.setHasOptionsMenu(true);
        if (getArguments() != null) {
            grahanType = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.ectabs, container, false);

        // The toolbar belongs to the hosting activity. This fragment reads the year from it and
        // later writes the subtitle into it.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        // Hide the FAB
        getActivity().findViewById(R.id.fab).setVisibility(View.GONE);

        parseFormat = new SimpleDateFormat("yyyy-MM-dd");
        displayFormat = new SimpleDateFormat("EEEE, d MMM yyyy");

        listView = (ListView) rootView.findViewById(R.id.lvECTabs);
        View emptyView = rootView.findViewById(R.id.empty);
        // The empty view is shown whenever the adapter has no rows, for example a year with no
        // eclipse of this type.
        listView.setEmptyView(emptyView);

        context = getActivity();
        favouriteStore = new CalendarFavorites();

        // The year is whatever the toolbar shows when the view is created. Text that is not a
        // number throws NumberFormatException here.
        year = Integer.valueOf(((TextView) toolbar.findViewById(R.id.tbtvyear)).getText().toString());
        // loadCalendar passes this string to the JSON loader.
        yearText = String.valueOf(year);

        // The task starts from onCreateView, so the list reloads every time the view is
        // re-created. It must be created after context is assigned, because its progress dialog is
        // built from context.
        CalendarLoadTask calendarLoadTask = new CalendarLoadTask();
        calendarLoadTask.execute();

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // These two items are hidden only while this fragment prepares the menu.
        menu.findItem(R.id.miCalendarList).setVisible(false);
        menu.findItem(R.id.miCalendar).setVisible(false);
    }

    /**
     * Load Calendar data via async task
     */
    final class CalendarLoadTask extends AsyncTask {
        /**
         * Per-day accumulators, cleared at the start of every day. The grahan strings collect each
         * matching grahan of that day, each followed by " \n".
         */
        String grahanTypes = "";
        String grahanTimes = "";
        String grahanTexts = "";
        String notes = "";

        String muhurat = "";
        String festival = "";

        /** The grahan count. */
        int grahanCount = 0;

        /**
         * The muhurat count.
         *
         **/
        int muhuratCount = 0;

        /** The progress dialog. */
        private ProgressDialog progressDialog = new ProgressDialog(context, R.style.MyDialogTheme);

        /**
         * Has to be constructed after context is set, since the progressDialog initializer uses
         * context.
         */
        public CalendarLoadTask() {

        }

        /**
         * Load calendar.
         *
         * @return always null
         */
        private Boolean loadCalendar() {
            // The result is read as twelve month objects. Month i keeps its days under the key i +
            // 1, "1" through "12".
            CalendarJsonLoader obj = new CalendarJsonLoader();
            JSONArray calData = obj.loadJson(context, yearText);
            JSONObject jsonObject;

            // Both lists are cleared together so they stay index-aligned for getView.
            rows.clear();
            JSONObject monthJson = null; // each month
            JSONArray calJson = null;
            calendarData.clear();

            for (int i = 0; i < 12; i++) {

                try {
                    monthJson = calData.getJSONObject(i);
                    // If a month cannot be read, the loop goes on with the next month, so a bad
                    // month adds nothing.
                    calJson = monthJson.getJSONArray(String.valueOf(i + 1));
                } catch (JSONException e) {
                    // A missing or malformed month adds no rows.
                    e.printStackTrace();
                    continue;
                }

                for (int j = 0; j < calJson.length(); j++) {
                    grahanTimes = "";
                    grahanTypes = "";
                    grahanTexts = "";
                    notes = "";
                    festival = "";
                    muhurat = "";
                    // A malformed day is skipped without dropping the rest of the month
                    try {
                        jsonObject = calJson.getJSONObject(j);
                        // The raw yyyy-MM-dd date also serves as the title used to look up notes.
                        String mdate = jsonObject.getString("Date");
                        if (jsonObject.has("Grahans")) {
                            JSONArray grahansJson = jsonObject.getJSONArray("Grahans");

                            grahanTexts = "";

                            for (int k = 0; k < grahansJson.length(); k++) {
                                JSONObject grahanObject = grahansJson.getJSONObject(k);

                                // Only grahans of this fragment's type make rows. If grahanType is
                                // null, equals returns false and the day adds nothing.
                                if (grahanObject.getString("GrahanType")
                                    .equals(grahanType)) {
                                    grahanTexts += grahanObject.getString("Text") + " \n";

                                    grahanTypes += grahanObject
                                        .getString("GrahanType") + " \n";
                                    grahanTimes += grahanObject
                                        .getString("grahanTime") + " \n";

                                    if (jsonObject.has("Muhrats")) {
                                        JSONArray muhuratJson = jsonObject.getJSONArray("Muhrats");
                                        // Muhurat and festival text are rebuilt from the day's
                                        // data for each matching grahan, so every row carries the
                                        // day's full lists.
                                        muhurat = "\nMuhurat: ";
                                        for (int l = 0; l < muhuratJson.length(); l++) {
                                            JSONObject muhratObject = muhuratJson.getJSONObject(l);
                                            muhurat += muhratObject.getString("MuhratType") + " "
                                                + muhratObject.getString("MuhratTime") + " "
                                                + muhratObject.getString("SubMuhrat") + " \n";
                                        }
                                    }

                                    if (jsonObject.has("Festivals")) {
                                        JSONArray festivalJson = jsonObject
                                            .getJSONArray("Festivals");
                                        festival = "\nFestival: ";
                                        for (int l = 0; l < festivalJson.length(); l++) {
                                            JSONObject festObject = festivalJson.getJSONObject(l);

                                            festival += festObject.getString("FestivalName") + " "
                                                + festObject.getString("Description") + " \n";
                                        }
                                    }

                                    // The notes database is opened for each matching grahan and
                                    // closed straight after the single lookup.
                                    NotesDbAdapter dbHelper = new NotesDbAdapter(getActivity());
                                    dbHelper.open();

                                    notes = dbHelper
                                        .getBodiesByTitle(mdate);

                                    dbHelper.database.close();

                                    if (notes != "") {
                                        notes = "Notes: " + notes;
                                    }

                                    // Builds the form Month Sud_vad Tithi, VS samvat, with the
                                    // parts separated by spaces.
                                    String tithi = jsonObject
                                        .getString("Month")
                                        + " " + jsonObject.getString("Sud_vad") + " "
                                        + jsonObject.getString("Tithi") + ", VS "
                                        + jsonObject.getString("samvat");


                                    // The combined note is stored under remark1 and in
                                    // CalendarData. The adapter binds neither of them.
                                    String note = "\n" + jsonObject.getString("remark1") + " "
                                        + jsonObject.getString("remark2") + muhurat + festival + "\n"
                                        + grahanTexts;

                                    String events = jsonObject.getString("Specialtithi");

                                    String auspicious;
                                    // Auspicious "2" gives " **", "1" gives " *", and any other
                                    // value gives an empty marker.
                                    if (jsonObject.getString("Auspicious").equals("2"))
                                        auspicious = " **";
                                    else if (jsonObject.getString("Auspicious").equals("1"))
                                        auspicious = " *";
                                    else auspicious = "";

                                    String id = jsonObject.getString("id");

                                    HashMap<String, String> map = new HashMap<>();

                                    // The date keeps its display form for the following grahans of this day
                                    try {
                                        // If parsing fails, mdate keeps its raw yyyy-MM-dd text
                                        // and the row shows that instead.
                                        mdate = displayFormat.format(parseFormat.parse(mdate));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // GrahanDate is bound to the date TextView. getView later
                                    // parses that text back to find notes.
                                    map.put("GrahanDate", mdate);
                                    map.put("GrahanType", grahanTypes);
                                    map.put("GrahanTime", grahanTimes);
                                    map.put("GrahanText", grahanTexts);
                                    map.put("Date", mdate);
                                    map.put("Tithi", tithi);
                                    map.put("remark1", note);
                                    map.put("remark2", festival);
                                    map.put("Events", events);
                                    map.put("Auspicious", auspicious);
                                    map.put("notes", notes);

                                    // The row and its CalendarData are added at the same point,
                                    // which keeps position i in the adapter matched with
                                    // calendarData.get(i).
                                    rows.add(map);
                                    CalendarData gData = new CalendarData(Integer.parseInt(id), mdate, tithi, note, events, auspicious, muhurat, festival, notes);
                                    calendarData.add(gData);

                                }
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // The return value is not used. onPostExecute reads rows and calendarData directly.
            return null;
        }

        /**
         * Contains Favourite?
         *
         * @param gData the calendar entry
         * @return true, if successful
         */
        public boolean containsFavourite(CalendarData gData) {


            //Load Saved Favourites
            List<CalendarData> savedList = favouriteStore.loadList(context);

            // A null list is treated as no favourites. The store is reloaded on every call, which
            // means once for each bound row.
            if (savedList != null) {
                Iterator<CalendarData> itr = savedList.iterator();
                while (itr.hasNext()) {
                    CalendarData storedData = itr.next();
                    // The match depends on CalendarData.equals.
                    if (storedData.equals(gData)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs the JSON parsing and the note lookups off the UI thread. The lists it fills are
            // read only after it finishes, in onPostExecute.
            return loadCalendar();
        }

        @Override
        protected void onPostExecute(Object result) {
            // SimpleAdapter fills the six TextViews in order from the six map keys. The notes
            // field it sets is overwritten further down in getView.
            SimpleAdapter adapter = new SimpleAdapter(context,
                rows, R.layout.content_tab_layout,
                new String[]{"GrahanDate", "Tithi", "GrahanType",
                    "GrahanTime", "GrahanText", "notes"}, new int[]{
                R.id.tvGrahanDate, R.id.tvCalTithi, R.id.tvGrahanType,
                R.id.tvGrahanTime, R.id.tvGrahanText, R.id.tvCalNotes}

            ) {

                @Override
                public View getView(final int position, View convertView,
                    ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);

                    // Even positions are white and odd positions use colorCalendarBG, giving a
                    // striped list.
                    if (position % 2 == 0) {
                        row.setBackgroundColor(Color.WHITE);
                    } else {
                        row.setBackgroundColor(getResources().getColor(R.color.colorCalendarBG));
                    }

                    // position is a valid index into calendarData because both lists are filled in
                    // step.
                    final CalendarData gData = calendarData.get(position);

                    final ImageView imFavorite = (ImageView) row.findViewById(R.id.ivCalFavourite);

                    final TextView tvShareDate = (TextView) row.findViewById(R.id.tvGrahanDate);
                    final TextView tvNotes = (TextView) row.findViewById(R.id.tvCalNotes);
                    // The grahan text is captured when the row is bound, and the share action
                    // sends the displayed date followed by this text.
                    final String originalTVText = ((TextView) row.findViewById(R.id.tvGrahanText)).getText().toString();
                    ImageView shareButton = (ImageView) row.findViewById(R.id.ivCalShare);
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, tvShareDate.getText().toString() + "\n" + originalTVText);
                            shareIntent.setType("text/plain");
                            startActivity(Intent.createChooser(shareIntent, "Share to.."));
                        }
                    });

                    //Notes Functionality
                    ImageView noteButton = (ImageView) row.findViewById(R.id.ivCalNotes);

                    String date1 = "";
                    try {
                        // Turns the displayed date back into yyyy-MM-dd to use as the notes key.
                        // If parsing fails, date1 stays "".
                        date1 = parseFormat.format(displayFormat.parse(tvShareDate.getText().toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    //Get note if exist from Db
                    NotesDbAdapter dbHelper = new NotesDbAdapter(getActivity());
                    dbHelper.open();
                    // Notes are read again on every bind, so a note saved through the editor
                    // appears once the row is bound again.
                    String notesText = dbHelper.getBodiesByTitle(date1);

                    dbHelper.database.close();

                    if (notesText != "") {
                        notesText = "Notes: " + notesText;
                    }

                    tvNotes.setText(notesText);
                    noteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The editor receives the displayed date, the current notes text and
                            // the row view.
                            new NoteEditorDialog(context, tvShareDate.getText().toString(), tvNotes.getText().toString(), row);
                        }
                    });


                    String viewTag;
                    // favorite

                    if (containsFavourite(gData)) {
                        imFavorite.setImageResource(R.drawable.ic_star_border_red);
                        viewTag = "red";
                    } else {
                        imFavorite.setImageResource(R.drawable.ic_star_border_black_24dp);
                        viewTag = "grey";
                    }

                    imFavorite.setTag(viewTag);

                    imFavorite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The toggle is decided by the tag, without checking the store again.
                            // Each click flips the tag, the image and the stored entry together.
                            if (view.getTag().toString()
                                .equalsIgnoreCase("grey")) {
                                favouriteStore.addFavorite(context, calendarData.get(position));
                                Toast.makeText(context, "Added to Favorite", Toast.LENGTH_SHORT).show();

                                view.setTag("red");
                                ((ImageView) view).setImageResource(R.drawable.ic_star_border_red);
                            } else {
                                favouriteStore.removeFavorite(context, calendarData.get(position));
                                view.setTag("grey");
                                ((ImageView) view).setImageResource(R.drawable.ic_star_border_black_24dp);
                                Toast.makeText(context, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });


                    return row;
                }
            };

            listView.setAdapter(adapter);

            // The dialog is dismissed only if it is still showing, and only then is the list made
            // visible again.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            listView.setVisibility(View.VISIBLE);

            TextView toolbarTitle2 = ((TextView) toolbar.findViewById(R.id.tbtvtitle2));
            // The subtitle shows the year the list was loaded for.
            toolbarTitle2.setText(String.valueOf(year));
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            // The list stays hidden while data loads, and onPostExecute shows it again.
            listView.setVisibility(View.GONE);
        }
    }
}
