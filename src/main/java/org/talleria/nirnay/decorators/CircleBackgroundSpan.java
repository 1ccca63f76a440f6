/*
 * Draws a filled circle just below a line of text, centered horizontally and shifted by an offset,
 * as a line background span. The no-argument constructor gives a radius-3 dot in the paint's own
 * color shifted 5 pixels left, and the other constructor takes a color and offset with radius 5.
 */
package org.talleria.nirnay.decorators;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

public final class CircleBackgroundSpan implements LineBackgroundSpan {
    private final float radius;
    private final int color;
    private final int offset;

    public CircleBackgroundSpan() {
        this.radius = 3;
        this.color = 0;
        this.offset = 5;
    }

    public CircleBackgroundSpan(int color, int offset) {
        this.radius = 5;
        this.color = color;
        this.offset = offset;
    }

    @Override
    public void drawBackground(
            Canvas canvas, Paint paint,
            int left, int right, int top, int baseline, int bottom,
            CharSequence charSequence,
            int start, int end, int lineNum
    ) {
        int oldColor = paint.getColor();
        // A color of 0 means the paint's current color is kept. The old color is restored after
        // drawing, so the shared paint leaves this method unchanged.
        if (color != 0) {
            paint.setColor(color);
        }
        // The center x is the integer midpoint minus the offset, and the center y is one radius
        // below bottom, so the circle's top touches the line bottom: left 0, right 101, offset 5
        // and radius 5 put the center at x 45 and y bottom plus 5.
        canvas.drawCircle((left + right) / 2 - offset, bottom + radius, radius, paint);
        paint.setColor(oldColor);
    }
}
