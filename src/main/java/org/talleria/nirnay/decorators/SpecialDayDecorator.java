/*
 * Gives each day in a set a background drawable chosen by a special-day name, and colors its text
 * with the weekday color. The name is matched exactly and case-sensitively against five known
 * values, and any other name falls back to the plain circle drawable. The dates are copied into a
 * HashSet, so membership tests rely on the equals and hashCode of CalendarDay and ignore later
 * changes to the passed collection.
 */
package org.talleria.nirnay.decorators;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Collection;
import java.util.HashSet;

import org.talleria.nirnay.R;

public final class SpecialDayDecorator implements DayViewDecorator {

    private HashSet<CalendarDay> dates;
    private Drawable drawable;
    private String specialDayName;
    private Activity activity;

    /**
     * specialDayName must not be null, because decorate(DayViewFacade) calls equals on it.
     */
    public SpecialDayDecorator(Activity activity, String specialDayName, Collection<CalendarDay> dates) {
        this.specialDayName = specialDayName;
        this.dates = new HashSet<>(dates);
        this.activity = activity;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    /**
     * The drawable is looked up again from the activity's resources on every call, so the field
     * only holds the one used most recently.
     */
    @Override
    public void decorate(DayViewFacade view) {
        if (specialDayName.equals("Ekadashi")) {
            drawable = activity.getResources().getDrawable(R.drawable.circledrawekadashi);
        } else if (specialDayName.equals("Punam")) {
            drawable = activity.getResources().getDrawable(R.drawable.circledrawpunam);
        } else if (specialDayName.equals("Amas")) {
            drawable = activity.getResources().getDrawable(R.drawable.circledrawamas);
        } else if (specialDayName.equals("Festival")) {
            drawable = activity.getResources().getDrawable(R.drawable.circledrawfestival);
        } else if (specialDayName.equals("Muhurat")) {
            drawable = activity.getResources().getDrawable(R.drawable.circledrawmuhurat);
        } else {
            drawable = activity.getResources().getDrawable(R.drawable.circledraw);
        }
        view.setBackgroundDrawable(drawable);

        view.addSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.colorWeekDayColor)));
    }
}
