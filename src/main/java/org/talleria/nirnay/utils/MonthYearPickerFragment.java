package org.talleria.nirnay.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A date picker dialog reduced to month and year, limited to the years stored in jsoncaldata. The
 * caller sets listener before showing it.
 */
public final class MonthYearPickerFragment extends DialogFragment {

	private int month;
	private int year;

	public DatePickerDialog.OnDateSetListener listener;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 *
	 * @param param1
	 *            current month.
	 * @param param2
	 *            current year.
	 * @return A new instance of fragment MonthYearPickerFragment.
	 */
	public static MonthYearPickerFragment newInstance(int param1, int param2) {
		MonthYearPickerFragment fragment = new MonthYearPickerFragment();
		Bundle args = new Bundle();
		args.putInt("param1", param1);
		args.putInt("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// param1 is the month in Calendar's 0-based numbering and param2 is the year. Without
		// arguments, both stay 0.
		if (getArguments() != null) {
			month = getArguments().getInt("param1");
			year = getArguments().getInt("param2");
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// The day comes from today, because the picker needs a full date.
		int day = Calendar.getInstance().get(Calendar.DATE);

		Calendar minCal = Calendar.getInstance();
		CalendarDbAdapter dbAdapter = new CalendarDbAdapter(getActivity());
		dbAdapter.open();
		int minYear = dbAdapter.getMinYear();
		int maxYear = dbAdapter.getMaxYear();
		dbAdapter.dbHelper.close();

		// The range covers whole stored years, from January 1 of the lowest year to December 31 of
		// the highest. Midnight, so that a picker date of January 1 does not fall before it.
		minCal.clear();
		minCal.set(minYear, Calendar.JANUARY, 1);
		Calendar maxCal = Calendar.getInstance();
		maxCal.set(maxYear, Calendar.DECEMBER, 31);

		DatePickerDialog d;

		ContextThemeWrapper lol = new ContextThemeWrapper(
				getActivity(),
				android.R.style.Theme_Holo_Light_Dialog);

		// From API 24 onward the spinner subclass is used, so spinners show instead of a calendar.
		if (Build.VERSION.SDK_INT >= 24) {
			d = new SpinnerDatePickerDialog(lol, listener, year, month,
					day);
		} else
			d = new DatePickerDialog(getActivity(),
					DatePickerDialog.THEME_HOLO_LIGHT, listener, year, month,
					day);

		d.getDatePicker().setMinDate(minCal.getTimeInMillis());
		d.getDatePicker().setMaxDate(maxCal.getTimeInMillis());

		// Hides the day column. getIdentifier returns 0 when the id does not exist, and the view
		// may be absent; both are checked, and in either case the column stays visible.
		int pickerMonthId = getActivity().getResources()
				.getIdentifier("android:id/day", null, null);
		if (pickerMonthId != 0) {
			View pickerMonth = d.getDatePicker().findViewById(pickerMonthId);
			if (pickerMonth != null) {
				pickerMonth.setVisibility(View.GONE);
			}
		}

		// Title Text-view details
		TextView selectYearTitleTV = new TextView(getActivity());
		selectYearTitleTV.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		selectYearTitleTV.setPadding(10, 10, 10, 10);
		selectYearTitleTV.setGravity(Gravity.CENTER);
		selectYearTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		selectYearTitleTV.setText("Select Month/Year");
		selectYearTitleTV.setTextColor(Color.parseColor("#ff0000"));
		selectYearTitleTV.setBackgroundColor(Color.parseColor("#FFD2DAA7"));

		return d;
	}
}
