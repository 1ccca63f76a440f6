package org.talleria.nirnay.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.talleria.nirnay.beans.CalendarData;

public final class CalendarFavorites {

	/**
	 * The whole list is stored as one JSON string under "Calendar_Favorite", so each save replaces
	 * the previous one. commit() writes synchronously.
	 */
	private static void saveList(final Context context, final List<CalendarData> favorites) {

		final SharedPreferences prefs = context.getSharedPreferences("CALENDAR_APP", 0);
		final SharedPreferences.Editor editor = prefs.edit();
		// Gson when list is null return object that is "null"
		final Gson gson = new Gson();
		final String jsonFavorites = gson.toJson(favorites);

		editor.putString("Calendar_Favorite", jsonFavorites);
		editor.commit();
	}

	/**
	 * Retrieves list of calendar favorites, sorted by date.
	 * 
	 * @param context context used to read the shared preferences
	 * 
	 * @return the favorites, or null if none were saved
	 */
	public final ArrayList<CalendarData> loadList(Context context) {
		
		// Stored dates are in the sdf2 display form. Reformatting them to zero-padded yyyy-MM-dd
		// makes string comparison follow calendar order. Both formats use the default locale, so
		// the day and month names must match it.
		final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		final SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE, d MMM yyyy");
		ArrayList<CalendarData> calFavorites = null;

		final SharedPreferences prefs = context.getSharedPreferences("CALENDAR_APP",
				0);

		if (prefs.contains("Calendar_Favorite")) {

			final String jsonFavorites = prefs.getString("Calendar_Favorite", null);
			final Gson gson = new Gson();
			final CalendarData[] calFavor = gson.fromJson(jsonFavorites, CalendarData[].class);
			final List<CalendarData> myList = Arrays.asList(calFavor);
			// The list is copied because Arrays.asList is fixed-size, and the add and remove calls
			// made by callers would throw UnsupportedOperationException.
			calFavorites = new ArrayList<CalendarData>(myList);

			// The list is sorted on every load, so the order in which items were saved never
			// matters.
			Collections.sort(calFavorites, new Comparator<CalendarData>() {
				@Override
				public int compare(final CalendarData o1, final CalendarData o2) {
					// A date that does not parse, e.g. one saved under another locale, is compared
					// as stored.
					String d1 = o1.getCalDate();
					String d2 = o2.getCalDate();
					try {
						d1 = sdf1.format(sdf2.parse(d1));
					} catch (final ParseException e) {
						e.printStackTrace();
					}
					try {
						d2 = sdf1.format(sdf2.parse(d2));
					} catch (final ParseException e) {
						e.printStackTrace();
					}

					return d1.compareTo(d2);

				}
			});

		}
		return calFavorites;

	}

	/**
	 * Adds a favorite and saves the list.
	 * 
	 * @param context context used to access the shared preferences
	 * @param calFavorite favorite to add
	 */
	public final void addFavorite(Context context, CalendarData calFavorite) {
		List<CalendarData> calFavorites = loadList(context);
		if (calFavorites == null) {
			calFavorites = new ArrayList<CalendarData>();
		}
		// No duplicate check is made, so adding the same favorite twice stores it twice.
		calFavorites.add(calFavorite);
		saveList(context,calFavorites);

	}

	/**
	 * Removes a favorite and saves the list, if a list was saved.
	 * 
	 * @param context context used to access the shared preferences
	 * @param calFavorite favorite to remove
	 */
	public final void removeFavorite(Context context, final CalendarData calFavorite) {

		ArrayList<CalendarData> calFavorites = loadList(context);
		if (calFavorites != null) {
			// Removal relies on CalendarData.equals and removes only the first matching element.
			calFavorites.remove(calFavorite);
			saveList(context, calFavorites);
		}

	}

}
