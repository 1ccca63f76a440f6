/*
 * Builds a standard DatePickerDialog. Only on API level 24 it reaches into the framework picker by
 * reflection and replaces its delegate with the spinner delegate, so the picker shows spinners
 * instead of a calendar. findField finds the private fields by name, falling back to the first
 * field of the wanted type. Any failure during the swap is swallowed, which leaves the picker as
 * the superclass built it.
 */
package org.talleria.nirnay.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.DatePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Custom DatePickerDialog which forces specific theme (Spinner).
 */
public final class SpinnerDatePickerDialog extends DatePickerDialog {
	public SpinnerDatePickerDialog(Context context,
			DatePickerDialog.OnDateSetListener listener, int year, int month,
			int dayOfMonth) {
		super(context, listener, year, month, dayOfMonth);
		// Applies only when the level equals N (24); all other levels keep the superclass picker.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
			try {
				Field fieldDatePicker = findField(DatePickerDialog.class,
						DatePicker.class, "mDatePicker");
				DatePicker mDatePicker = (DatePicker) fieldDatePicker.get(this);
				Field fieldDelegate = findField(DatePicker.class,
						Class.forName("android.widget.DatePicker$DatePickerDelegate"), "mDelegate");
				Object oDelegate = fieldDelegate.get(mDatePicker);
				Class<?> spinnerDelegateClass = Class
						.forName("android.widget.DatePickerSpinnerDelegate");

				// Skips the swap when the picker already uses the spinner delegate.
				if (oDelegate.getClass() != spinnerDelegateClass) {
					// Clears the current delegate and the picker's child views before the spinner
					// delegate is built for the same picker.
					fieldDelegate.set(mDatePicker, null);
					mDatePicker.removeAllViews();
					Constructor spinnerDelegateConstructor = spinnerDelegateClass
							.getDeclaredConstructor(DatePicker.class,
									Context.class, AttributeSet.class,
									int.class, int.class);
					spinnerDelegateConstructor.setAccessible(true);
					Object spinnerDelegate = spinnerDelegateConstructor
							.newInstance(mDatePicker, context, null,
									android.R.attr.datePickerStyle, 0);
					fieldDelegate.set(mDatePicker, spinnerDelegate);
					// Re-applies the starting date and registers this dialog as the change
					// listener on the picker now driven by the new delegate.
					mDatePicker.init(year, month, dayOfMonth, this);
					mDatePicker.setCalendarViewShown(false);
					mDatePicker.setSpinnersShown(true);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Finds a declared field by name, or else the first one of the given type.
	 */
	private static Field findField(Class objectClass, Class fieldClass,
			String expectedName) {
		// Tries the exact name first. If no field of that type exists either, it returns null, and
		// the caller's get then throws, which the constructor's catch absorbs.
		try {
			Field field = objectClass.getDeclaredField(expectedName);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			Field[] declaredFields = objectClass.getDeclaredFields();
			for (Field field : declaredFields) {
				if (field.getType() == fieldClass) {
					field.setAccessible(true);
					return field;
				}
			}
			return null;
		}
	}
}
