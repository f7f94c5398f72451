/*
 * Draws a diagnostic plot for 88 note positions: a keyboard strip in the bottom 60 pixels, one
 * marker per note that has a measured B value on a log scale above it, and the two fitted line
 * segments from InharmonicityManager. Every draw pass rebuilds clickHolder with one hit handler
 * per plotted marker, so touch handling always uses the markers of the most recent draw.
 * onTouchEvent sends each event to every handler, and a press on a marker discards that note's
 * value through InharmonicityManager.invalidate and asks for a redraw.
 */
package com.evvovex.pianotuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvovex.pianotuner.inharmonicity.InharmonicityManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.IntStream;

public class InharmonicityGraphView extends View {

    /**
     * Map from manager note index (position minus 48) to the hit test for that note's marker; a
     * new map is made in draw, so it is empty until the first draw.
     */
    private Map<Integer, Consumer<MotionEvent>> clickHolder;

    public InharmonicityGraphView(Context context) {
        super(context);
    }

    public InharmonicityGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InharmonicityGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The map is replaced before drawing so that markers for discarded notes lose their
        // handlers on the next pass.
        clickHolder = new HashMap<>();
        drawNotes(canvas);
        drawOctaves(canvas);
        drawLines(canvas);
    }

    // Vertical separators between octaves in the keyboard strip
    private void drawOctaves(Canvas canvas) {
        // Only the width and height of this rectangle are used, so the view's position in its
        // parent has no effect on the drawing.
        Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        // Seven fixed separators run from the top of the keyboard strip (height - 60) to the
        // bottom, each at a fixed fraction of the width plus the 5% left margin.
        double pad = 0.05 * rect.width();
        canvas.drawLine((int)(rect.width() * 0.025568181818181816 + pad), rect.height() - 60, (int)(rect.width() * 0.025568181818181816 + pad), rect.height(), paint);
        canvas.drawLine((int)(rect.width() * 0.14829545454545454 + pad), rect.height() - 60, (int)(rect.width() * 0.14829545454545454 + pad), rect.height(), paint);
        canvas.drawLine((int)(rect.width() * 0.2710227272727273 + pad), rect.height() - 60, (int)(rect.width() * 0.2710227272727273 + pad), rect.height(), paint);
        canvas.drawLine((int)(rect.width() * 0.39375 + pad), rect.height() - 60, (int)(rect.width() * 0.39375 + pad), rect.height(), paint);
        canvas.drawLine((int)(rect.width() * 0.5164772727272727 + pad), rect.height() - 60, (int)(rect.width() * 0.5164772727272727 + pad), rect.height(), paint);
        canvas.drawLine((int)(rect.width() * 0.6392045454545454 + pad), rect.height() - 60, (int)(rect.width() * 0.6392045454545454 + pad), rect.height(), paint);
        canvas.drawLine((int)(pad + rect.width() * 0.7619318181818182), rect.height() - 60, (int)(pad + rect.width() * 0.7619318181818182), rect.height(), paint);
    }

    private void drawLines(Canvas canvas) {
        double[][] lines = InharmonicityManager.INSTANCE.fittedLines();
        if (lines != null) {
            Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLUE);
            double pad = 0.05 * rect.width();
            // The entries at index 1 and 3 are used as values that are already log10, mapped with
            // the same formula as the markers but without calling Math.log10. lines[0][2] is the
            // note position where the first segment ends and the second begins.
            canvas.drawLine((float) pad, (float) ((rect.height() - 60) * (1 - (lines[0][1] + 4.5) / 3)),
                    (float) (lines[0][2] / 88.0 * 0.9 * rect.width() + pad), (float) ((rect.height() - 60) * (1 - (lines[0][3] + 4.5) / 3)),
                    paint);
            // The second segment runs from the break position to the right end of the plot (margin
            // plus 90% of the width).
            canvas.drawLine((float) (lines[0][2] / 88.0 * 0.9 * rect.width() + pad), (float) ((rect.height() - 60) * (1 - (lines[1][1] + 4.5) / 3)),
                    (float) (pad + rect.width() * 0.9), (float) ((rect.height() - 60) * (1 - (lines[1][3] + 4.5) / 3)),
                    paint);
        }
    }

    private void drawNotes(Canvas canvas) {
        Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawRect(new Rect(0, 0, rect.width() - 1, rect.height() - 1), paint);
        paint.setColor(Color.DKGRAY);
        // Separates the plot area (0 to height - 60) from the keyboard strip below it.
        canvas.drawLine(0, rect.height() - 60, rect.width(), rect.height() - 60, paint);
        IntStream.range(0, 88).forEach(i -> drawNote(i, rect, canvas, paint));
    }

    private void drawNote(int i, Rect rect, Canvas canvas, Paint paint) {
        // With a width of 1000 px the radius is 5 px.
        int radius = (int)(rect.width() / 200.0);
        double pad = 0.05 * rect.width();
        int mx = i % 12;
        // Positions are spread across the middle 90% of the width after a 5% margin: width 1000
        // and i = 48 give 50 + 48/88 * 900 ≈ 540.
        int x = (int)(pad + i / 88.0 * 0.9 * rect.width());
        int y;
        // These five of every twelve positions are drawn filled in the upper row (height - 40),
        // and the rest are drawn hollow in the lower row (height - 20).
        if (mx == 1 || mx == 4 || mx == 6 || mx == 9 || mx == 11) {
            y = rect.height() - 40;
            paint.setStyle(Paint.Style.FILL);
        } else {
            y = rect.height() - 20;
            paint.setStyle(Paint.Style.STROKE);
        }
        // Manager indices are shifted so position 48 is index 0; that position is drawn red, or
        // pale red when it has no value.
        boolean hasValue = InharmonicityManager.INSTANCE.hasValue(i - 48);
        paint.setColor(hasValue ? Color.BLACK : Color.LTGRAY);
        if (i == 48) {
            paint.setColor(hasValue ? Color.RED : Color.valueOf(1.0F, 0.6F, 0.6F).toArgb());
        }
        canvas.drawCircle(x, y, radius, paint);
        if (hasValue) {
            double bValue = InharmonicityManager.INSTANCE.getB(i - 48);
            // log10(B) from -4.5 to -1.5 maps onto the plot height from bottom to top: B = 1e-3
            // gives log10 = -3, so (−3 + 4.5) / 3 = 0.5 and the marker sits halfway up. Values
            // outside that range are drawn outside the plot area.
            int y2 = (int) ((rect.height() - 60) * (1 - (Math.log10(bValue) + 4.5) / 3));
            canvas.drawLine(x - 5, y2, x + 5, y2, paint);
            canvas.drawLine(x, y2 - 5, x, y2 + 5, paint);
            canvas.drawCircle(x, y2, radius, paint);
            addClickHolder(x, y2, radius, i-48, this::suppress);
        }
    }

    /**
     * Reacts only to a press inside the marker; the redraw rebuilds the handlers without the
     * discarded note.
     */
    private void suppress(MotionEvent event, boolean inside, int i) {
        if (inside && event.getAction() == MotionEvent.ACTION_DOWN) {
            InharmonicityManager.INSTANCE.invalidate(i);
            invalidate();
        }
    }

    private void addClickHolder(int x, int y, int radius, int index, TriConsumer<MotionEvent, Boolean, Integer> action) {
        clickHolder.put(index, event -> {
            // sqrt(d * d) is the absolute distance, so the hit area is a square extending 2.5
            // radii from the centre on each axis, 12.5 px for a 5 px radius. X is only checked
            // when Y already matches.
            boolean isClickedWithinY = Math.sqrt((event.getY() - y) * (event.getY() - y)) <= radius * 2.5;
            boolean isClickedWithinX;
            if (isClickedWithinY) {
                isClickedWithinX = Math.sqrt((event.getX() - x) * (event.getX() - x)) <= radius * 2.5;
            } else {
                isClickedWithinX = false;
            }
            action.accept(event, isClickedWithinX, index);
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Every handler receives every event and decides from its own hit test; returning true
        // keeps the rest of the gesture coming to this view.
        clickHolder.entrySet().forEach(e -> e.getValue().accept(motionEvent));
        return true;
    }

}
