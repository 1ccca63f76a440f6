package org.talleria.nirnay.decorators;

import android.graphics.Color;

import com.prolificinteractive.materialcalendarview.b;
import com.prolificinteractive.materialcalendarview.j;
import com.prolificinteractive.materialcalendarview.k;

import java.util.Collection;
import java.util.HashSet;

/**
 * Marks every date in the given set with a red dot drawn below the day.
 */
public final class HighlightDecorator implements j {

    private HashSet<b> dates;
    private int color;
    private int offset;

    public HighlightDecorator(Collection<b> dates, int offset) {
        this.color = Color.RED;
        // Copies the dates, so later changes to the caller's collection have no effect here.
        this.dates = new HashSet<>(dates);
        this.offset = offset;
    }

    @Override
    public boolean a(b day) {
        return dates.contains(day);
    }

    @Override
    public void a(k view) {
        view.a(new CircleBackgroundSpan(color, offset));
    }
}
