package org.talleria.nirnay.decorators;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.b;
import com.prolificinteractive.materialcalendarview.j;
import com.prolificinteractive.materialcalendarview.k;

import java.util.Date;

import org.talleria.nirnay.R;

/**
 * Draws the selected-date background on the one selected day.
 */
public final class SelectedDateDecorator implements j {

    private b selectedDay;
    private final Drawable drawable;

    public SelectedDateDecorator(Activity context) {
        drawable = context.getResources().getDrawable(R.drawable.circledrawselecteddate);
    }

    @Override
    public boolean a(b day) {
        // Nothing matches until setSelectedDate has been called.
        return selectedDay != null && day.equals(selectedDay);
    }

    @Override
    public void a(k view) {
        view.b(drawable);
    }

    public void setSelectedDate(Date date) {
        this.selectedDay = b.a(date);
    }
}
