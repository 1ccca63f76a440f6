/*
 * Shows the auspicious days of one month as a list, with a hidden MaterialCalendarView used only
 * to move between months. The toolbar picker, the floating button and horizontal flings on the
 * list all move the calendar, and onMonthChanged then updates month, year, selectedDate and
 * monthTitle and starts LoadAuspiciousDaysTask. The task reads the year's JSON, keeps days whose
 * "Auspicious" value is not "0", and in onPostExecute puts the rows into a SimpleAdapter. It also
 * writes the title, the lunar month and samvat range, and the month and year back to the toolbar
 * text views, where onCreateView reads them again next time.
 */
package org.talleria.nirnay;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the auspicious days of the selected month.
 */
public final class AuspiciousDaysFragment2 extends Fragment implements View.OnTouchListener, com.prolificinteractive.materialcalendarview.OnMonthChangedListener {

	/**
	 * Registered as the calendar's month-changed listener below, so onMonthChanged(...) runs on
	 * each month change and reloads the list for that month.
	 */
	View rootView;
	Activity activity;

	private SimpleDateFormat dateFormat;
	private SimpleDateFormat dayFormat;
	private SimpleDateFormat shortDateFormat;
	private String selectedDate;
	private MaterialCalendarView calendarView;
	/**
	 * month is zero-based, as the "+ 1" when building date strings shows; day is today's day of
	 * month minus one and is the day passed each time the calendar is moved.
	 */
	private int month, year, toolbarMonth, day;
	ArrayList<HashMap<String, String>> auspiciousRows = new ArrayList<>();
	private ListView listView;
	/**
	 * Static, so every instance of this fragment shares it; it is the year key handed to
	 * CalendarJsonLoader and only changes when the year does.
	 */
	private static String selectedYear = "";
	private String placeholderText = "";
	private String placeholderText2 = "";
	private String monthTitle = "";
	List<CalendarData> calendarDataList = new ArrayList<CalendarData>();
	Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_auspicious_days, container, false);
		activity = this.getActivity();
		toolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar);

		FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		View tvtbTitle = toolbar.findViewById(R.id.tbtvtitle);
		View tvtbTitle2 = toolbar.findViewById(R.id.tbtvtitle2);
		tvtbTitle.setPadding(0, 0, 0, 0);
		tvtbTitle2.setPadding(0, 0, 0, 0);

		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dayFormat = new SimpleDateFormat("EEEE, d MMM yyyy");
		shortDateFormat = new SimpleDateFormat("d MMMM");

		calendarView = (MaterialCalendarView) rootView.findViewById(R.id.calendarView);
		Calendar minCalendar = Calendar.getInstance();
		final CalendarDbAdapter dbAdapter = new CalendarDbAdapter(activity);
		dbAdapter.open();
		int minDb = dbAdapter.getMinYear();
		int maxDb = dbAdapter.getMaxYear();
		dbAdapter.dbHelper.close();
		minCalendar.set(minDb, 0, 1);           // limit the calendar to the years in the database
		Calendar maxCalendar = Calendar.getInstance();
		// Month 11 is December in Calendar's zero-based months, so the range ends on 31 December
		// of the last year in the database.
		maxCalendar.set(maxDb, 11, 31);
		calendarView.state().edit()
				.setMinimumDate(minCalendar.getTime())
				.setMaximumDate(maxCalendar.getTime())
				.commit();

		// Kept hidden but still wired up, because moving it is what fires onMonthChanged and
		// reloads the list.
		calendarView.setVisibility(View.GONE);
		calendarView.setOnMonthChangedListener(this);

		// The toolbar views carry the last shown month and year as text, so both must hold
		// integers or Integer.valueOf throws.
		month = Integer.valueOf(((TextView)toolbar.findViewById(R.id.tbtvmonth)).getText().toString());
		year = Integer.valueOf(((TextView)toolbar.findViewById(R.id.tbtvyear)).getText().toString());
		toolbarMonth = month;
		listView = (ListView) rootView.findViewById(R.id.lvAusDays);
		View empty = rootView.findViewById(R.id.empty);
		empty.setOnTouchListener(this);
		listView.setEmptyView(empty);
		listView.setOnTouchListener(this);

		rootView.findViewById(R.id.llAusCal).setVisibility(View.GONE);
		rootView.findViewById(R.id.tvAusTitle).setVisibility(View.VISIBLE);

		favoriteStore = new CalendarFavorites();

		final com.prolificinteractive.materialcalendarview.CalendarDay today = com.prolificinteractive.materialcalendarview.CalendarDay.today();

		if( year == 0 ) { year = today.getYear(); }
		if( month == 50 && year == today.getYear() ) { month = today.getMonth(); toolbarMonth = month; }
			// For example, on the 15th day becomes 14.
			day = today.getDay() - 1;
		selectedYear = String.valueOf(year);
		try {
			// Parsing and formatting again pads the fields: year 2024, month index 2 and day 5
			// give "2024-3-5", which becomes "2024-03-05", and monthTitle becomes "March 2024".
			selectedDate = dateFormat.format(dateFormat.parse(String.valueOf(year) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(today.getDay())));
			SimpleDateFormat shortFormat = new SimpleDateFormat("MMMM yyyy");       // store as MMMM yyyy
			monthTitle = shortFormat.format(dateFormat.parse(selectedDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MonthYearPickerFragment pickerFragment = new MonthYearPickerFragment();
				// newInstance supplies the picker that is shown; the instance built on the line
				// above is replaced.
				pickerFragment = MonthYearPickerFragment.newInstance(month, year);
				pickerFragment.listener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int y, int m, int dayOfMonth) {
						// The picked month goes straight into CalendarDay.from; moving the
						// calendar leads to onMonthChanged, which does the reload.
						calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(y, m, day));
					}
				};
				pickerFragment.show(getActivity().getFragmentManager(), "Date Picker");
			}
		});

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Jumps back only when another month is showing, so a tap on the current month
				// does nothing.
				if( year != today.getYear() || month != today.getMonth() ) { calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(today.getYear(), today.getMonth(), day)); }
			}
		});

		// The current month is loaded directly here; any other month is left to the calendar move
		// in the else branch.
		if( month == today.getMonth() && year == today.getYear() ) {
			new LoadAuspiciousDaysTask().execute();
		} else {
			calendarView.setCurrentDate(com.prolificinteractive.materialcalendarview.CalendarDay.from(year, month, day));
		}

		return rootView;
		}


	@Override
	public void onMonthChanged(MaterialCalendarView widget, com.prolificinteractive.materialcalendarview.CalendarDay view) {
		try {
				selectedDate = dateFormat.format(dateFormat.parse(String.valueOf(view.getYear())
						+ "-" + String.valueOf(view.getMonth() + 1)
						+ "-" + String.valueOf(view.getDay())));
				SimpleDateFormat shortFormat = new SimpleDateFormat("MMMM yyyy");       // store as MMMM yyyy
				monthTitle = shortFormat.format(dateFormat.parse(selectedDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// selectedYear is reassigned only when the year actually changes, which is what decides
		// the JSON file the next load reads.
		if( year != view.getYear() ) { year = view.getYear(); selectedYear = String.valueOf(year); }
		month = view.getMonth();
		// The button is hidden on the current month because its only job is to return there.
		if( month == com.prolificinteractive.materialcalendarview.CalendarDay.today().getMonth() && year == com.prolificinteractive.materialcalendarview.CalendarDay.today().getYear() )
			getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
		else getActivity().findViewById(R.id.fab).setVisibility(View.VISIBLE);
		new LoadAuspiciousDaysTask().execute();
	}

	CalendarFavorites favoriteStore;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Swaps this fragment for AuspiciousDaysFragment in content_frame.
		if( id== R.id.miCalendar ) {
			AuspiciousDaysFragment frag = new AuspiciousDaysFragment();
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the list menu entry and shows the calendar entry, since this fragment is the list
		// view.
		menu.findItem(R.id.miCalendarList).setVisible(false);
		menu.findItem(R.id.miCalendar).setVisible(true);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Both the list and its empty view send touches here, so a swipe works whether or not the
		// month has rows.
		return gestureDetector.onTouchEvent(event);
	}

	final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on the down event keeps the following events coming, without which
			// onFling would not be reached.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A drag with more than 250 pixels of vertical travel is not treated as a month
				// swipe.
				if (Math.abs(e1.getY() - e2.getY()) > 250.0F)
					return false;

				// horizontal swipe switches to the next or previous month
				if(e1.getX() - e2.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
					activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
					calendarView.goToNext();
				} else if (e2.getX() - e1.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
					activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
					calendarView.goToPrevious();

				}
			}
			catch (Exception e) {
			}

			return true;

		}

	});

	/**
	 * Runs one load per month change; it reads the fragment's month and selectedYear, and its own
	 * monthRange and samvatRange start empty for each new task.
	 */
	final class LoadAuspiciousDaysTask extends AsyncTask {
		// The load fills its own copies of the row lists, and onPostExecute hands them to the
		// list, so the rows on screen never change under it off the UI thread.
		ArrayList<HashMap<String, String>> auspiciousRows = new ArrayList<>(AuspiciousDaysFragment2.this.auspiciousRows);
		List<CalendarData> calendarDataList = new ArrayList<>(AuspiciousDaysFragment2.this.calendarDataList);

		String notes = "";
		String tithiText = "";
		String monthLabel = "";
		String yearLabel = "";
		String monthRange = "";
		String samvatRange = "";
		int monthCount = 0;
		int samvatCount = 0;
		/**
		 * Created with the fragment's activity; shown in onPreExecute and dismissed in
		 * onPostExecute.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(activity, R.style.MyDialogTheme);

		@Override
		protected Object doInBackground(Object[] params) {
			return loadAuspiciousDays();
		}

		private Boolean loadAuspiciousDays() {

			CalendarJsonLoader loader = new CalendarJsonLoader();
			JSONArray jsonArray = loader.loadJson(activity, selectedYear);
			auspiciousRows.clear();
			calendarDataList.clear();

			try {
				// The year's array holds one object per month at index month, keyed by month + 1;
				// for example, month 2 reads index 2 and key "3".
				JSONObject jsonObject = jsonArray.getJSONObject(month);

					jsonArray = jsonObject.getJSONArray(String.valueOf(month + 1));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Per-day fields are reset on each pass so one day's text never carries into the next
			// row.
			for( int i = 0; i < jsonArray.length(); i++ ) {
				notes = "";
				monthLabel = "";
				tithiText = "";
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String date = jsonObject.getString("Date");

					// collect at most two lunar month names and two samvat years for the title
					if( !monthRange.equals(jsonObject.getString("Month")) && monthCount < 2 ) {
						// monthRange becomes "A" for the first name and "A-B" for the second; after
						// two names it no longer changes. samvatRange follows the same rule for samvat.
						monthRange = monthCount == 1 ? monthRange + "-" + jsonObject.getString("Month") : jsonObject.getString("Month");
						monthCount++;
					}
					if( !samvatRange.equals(jsonObject.getString("samvat")) && samvatCount < 2 ) {
						samvatRange = samvatCount == 1 ? samvatRange + "-" + jsonObject.getString("samvat") : jsonObject.getString("samvat");
						samvatCount++;
					}

					// A row is built only when the key is present and its value is not "0".
					if( jsonObject.has("Auspicious") ) {
						if( !jsonObject.getString("Auspicious").equals("0")) {
							String temp = jsonObject.getString("Month") + " " + jsonObject.getString("Sud_vad") + " " + jsonObject.getString("Tithi");
							// "2" maps to " **", "1" to " *", and any other value to an empty
							// string.
							String auspicious = jsonObject.getString("Auspicious").equals("2") ? " **" : jsonObject.getString("Auspicious").equals("1") ? " *" : "";
							HashMap<String, String> map2 = new HashMap<>();
							try {
								// Turns "2024-03-05" into "5 March"; if parsing fails, the raw
								// date string is kept.
								date = shortDateFormat.format(dateFormat.parse(date));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							map2.put("Date", date);
							map2.put("Tithi", temp);
							map2.put("Auspicious", auspicious);
							map2.put("notes", notes);
							auspiciousRows.add(map2);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread, where the fragment's lists are swapped for the ones this task
			// filled.
			AuspiciousDaysFragment2.this.auspiciousRows = auspiciousRows;
			AuspiciousDaysFragment2.this.calendarDataList = calendarDataList;
			SimpleAdapter adapter = new SimpleAdapter(activity, auspiciousRows, R.layout.content_ausdays_layout,
					new String[]{"Date", "Tithi", "Auspicious"}, new int[]{R.id.tvAusDate, R.id.tvAusTithi, R.id.ivAusdays}) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					// Rows alternate in colour: even positions are white and odd positions use
					// colorCalendarBG.
					int colorPos = position % 2;
					view.setBackgroundColor(colorPos == 0 ? Color.WHITE : getResources().getColor(R.color.colorCalendarBG));

					return view;
				}
			};

			listView.setAdapter(adapter);
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			((TextView)toolbar.findViewById(R.id.tbtvtitle)).setText(monthTitle);
			((TextView)toolbar.findViewById(R.id.tbtvtitle2)).setText(monthRange + ", VS " + samvatRange);
			((TextView)toolbar.findViewById(R.id.tbtvmonth)).setText(String.valueOf(month));
			((TextView)toolbar.findViewById(R.id.tbtvyear)).setText(String.valueOf(year));
			// Checked first because dismiss is only needed when the dialog was shown.
			if (progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The list is hidden while the load runs.
			progressDialog.show();
			listView.setVisibility(View.GONE);
		}
	}
}
