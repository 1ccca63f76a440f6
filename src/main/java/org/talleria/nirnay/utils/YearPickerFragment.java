package org.talleria.nirnay.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
 * A {@link DialogFragment} to pick a year. Use the
 * {@link YearPickerFragment#newInstance} factory method to create an instance
 * of this fragment.
 *
 */
public final class YearPickerFragment extends DialogFragment {

	/**
	 * month is always 0 when created through newInstance; only year is meant to vary.
	 */
	private int month;
	private int year;

	public DatePickerDialog.OnDateSetListener listener;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 *
	 * @param param2
	 *            current year.
	 * @return A new instance of fragment YearPickerFragment.
	 */
	public static YearPickerFragment newInstance(int param2) {
		YearPickerFragment fragment = new YearPickerFragment();
		Bundle args = new Bundle();
		// The month is fixed at 0, which Calendar treats as January.
		args.putInt("param1", 0);
		args.putInt("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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

		// Hides the day column. A missing id (0) or a missing view leaves the column visible.
		int pickerMonthId = getActivity().getResources()
				.getIdentifier("android:id/day", null, null);
		if (pickerMonthId != 0) {
			View pickerMonth = d.getDatePicker().findViewById(pickerMonthId);
			if (pickerMonth != null) {
				pickerMonth.setVisibility(View.GONE);
			}
		}

		// Hides the month column too, leaving only the year. The same checks apply.
		int pickerYearId = getActivity().getResources()
				.getIdentifier("android:id/month", null, null);
		if (pickerYearId != 0) {
			View pickerYear = d.getDatePicker().findViewById(pickerYearId);
			if (pickerYear != null) {
				pickerYear.setVisibility(View.GONE);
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
		selectYearTitleTV.setText("Select Year");
		// This title replaces the dialog's default title, which would otherwise show a full date.
		d.setCustomTitle(selectYearTitleTV);

		return d;
	}
}
