/*
 * Draws a circular flower of twelve petals, one per fifth, plus twelve note circles on the same
 * ring, all laid out in a 135.46666-unit design square that is scaled to the view's width and
 * height. Each petal's look comes from the CustomTemperamentBuilder: cyan when that fifth is
 * selected, a black outline while the builder's remainder comma is not zero, and otherwise a fill
 * coloured by the Optimizer from the cents error of that fifth in the built temperament.
 * Unselected petals also carry their comma as a label. A builder must be set with setBuilder
 * before the first draw, because every petal reads it.
 */
package com.evvovex.pianotuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evvovex.pianotuner.optimization.Optimizer;
import com.evvovex.pianotuner.temperaments.Fifth;
import com.evvovex.pianotuner.temperaments.Note;
import com.evvovex.pianotuner.temperaments.comma.Comma;
import com.evvovex.pianotuner.temperaments.comma.CustomTemperamentBuilder;
import com.evvovex.pianotuner.temperaments.comma.IntervalesKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class FifthChooserView extends View {

    private CustomTemperamentBuilder builder;

    private boolean complete = false;

    private List<Consumer<MotionEvent>> clickHolder = new ArrayList<>();

    public FifthChooserView(final Context context) {
        super(context);
    }

    public FifthChooserView(final Context context,
                            @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public FifthChooserView(final Context context,
                            @Nullable final AttributeSet attrs,
                            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(final boolean changed,
                            final int left,
                            final int top,
                            final int right,
                            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void draw(final Canvas canvas) {
        // The background is drawn first, then the petals, and then the notes, so the note circles
        // paint over the flower.
        super.draw(canvas);
        drawFlower(canvas);
        drawNotes(canvas);
    }

    private void drawFlower(final Canvas canvas) {
        // Only the width and height of this rectangle are used, as scale factors from the design
        // square to the view.
        final var rect = new Rect(
                this.getLeft(),
                this.getTop(),
                this.getRight(),
                this.getBottom());
        final var paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);

        // Brown is reapplied at the start of every petal as the base colour before the branches
        // below choose the final one.
        final int brownColor = ContextCompat.getColor(getContext(), R.color.brown);

        Arrays.stream(Fifth.values()).forEach(quint -> {
            final var path = new Path();
            paint.setColor(brownColor);

            final boolean isSelected = builder.isSelected(quint);
            final Comma comma = builder.getComma(quint);

            if (isSelected) {
                paint.setColor(Color.CYAN);
            } else if (!builder.getRemainder().isZero()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
            } else {
                // Once the remainder is zero, the fifth starting on the note with the same ordinal
                // is measured against the built temperament, and its cents error becomes the fill
                // colour.
                final var note = Note.fromOrdinal(quint.ordinal);
                final int quintColor = Optimizer.getColor(Optimizer.getCentsError(
                        IntervalesKind.FIFTH.getStartingInterval(note),
                        builder.build()));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(quintColor);
            }

            // petal outline in a 135.46666 x 135.46666 design space, rotated per fifth below
            path.moveTo(73.931274f, 16.007607f);
            path.cubicTo(
                    73.105835f,
                    17.14323f,
                    71.97773f,
                    18.060179f,
                    70.697044f,
                    18.634216f);
            path.cubicTo(
                    69.37057f,
                    19.228777f,
                    68.145195f,
                    20.463507f,
                    68.145195f,
                    21.924759f);
            path.lineTo(68.145195f, 63.316547f);
            path.cubicTo(
                    68.145195f,
                    64.04188f,
                    69.105446f,
                    64.29917f,
                    69.46811f,
                    63.67102f);
            path.lineTo(90.14075f, 27.86499f);
            path.cubicTo(
                    90.871376f,
                    26.599508f,
                    90.41837f,
                    24.93314f,
                    89.54692f,
                    23.769566f);
            path.cubicTo(
                    88.6804f,
                    22.61257f,
                    88.13069f,
                    21.217619f,
                    87.976494f,
                    19.780704f);
            path.cubicTo(
                    87.821396f,
                    18.33535f,
                    87.05491f,
                    16.706245f,
                    85.675354f,
                    16.224895f);
            path.cubicTo(
                    83.073616f,
                    15.317103f,
                    80.40563f,
                    14.598964f,
                    77.699356f,
                    14.080394f);
            path.cubicTo(
                    76.26435f,
                    13.805422f,
                    74.78601f,
                    14.831683f,
                    73.931274f,
                    16.007608f);
            path.close();

            final var matrix = new Matrix();
            // Rotating by ordinal * 30 degrees about the design centre places each petal around
            // the circle, e.g. ordinal 3 gives 90 degrees. postScale then maps design units to
            // pixels, so a 270 px wide view roughly doubles every x coordinate.
            matrix.setRotate(
                    (float) (quint.ordinal * 360.0 / 12.0), 67.73333f, 67.73333f);
            matrix.postScale(
                    (float) (rect.width() * 1.0 / 135.46666),
                    (float) (rect.height() * 1.0 / 135.46666));
            path.transform(matrix);

            canvas.drawPath(path, paint);

            if (!isSelected) {
                final var coords = new float[2];
                // The label anchor (78, 28) goes through the same matrix as its petal, so the
                // label follows the petal around the circle.
                matrix.mapPoints(coords, new float[]{78, 28});

                final var text = comma.toDisplayString();
                // Labels shorter than 12 characters use factor 2.0 and longer ones use 1.6, scaled
                // by the width in design units and read as sp. On a 270 px view this gives about 4
                // sp or 3.2 sp.
                final float factor = text.length() < 12 ? 2.0f : 1.6f;
                int fontSizeInPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        factor * rect.width() / 135.46666f,
                        getResources().getDisplayMetrics());
                paint.setTextSize(fontSizeInPx);

                final var metrics = paint.getFontMetrics();
                // Text height from ascent to descent is rounded up. Adding a quarter of it to the
                // baseline shifts the label down to sit roughly centred on its anchor.
                final int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);

                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(1.0f);

                // The label colour signals the remainder: white when it is zero, red while it is
                // not.
                if (builder.getRemainder().isZero()) {
                    paint.setColor(Color.WHITE);
                } else {
                    paint.setColor(Color.RED);
                }
                canvas.drawText(text, coords[0], coords[1] + textHeight * 0.25f, paint);
            }
        });
    }

    private void drawNotes(final Canvas canvas) {
        final var rect = new Rect(
                this.getLeft(),
                this.getTop(),
                this.getRight(),
                this.getBottom());
        final var paint = new Paint();
        final int color = ContextCompat.getColor(getContext(), R.color.blue);
        // The point (67.73333, 11) is the top of the ring. Each note is rotated from there by
        // ordinal * 30 degrees, the same angle as the petal with that ordinal.
        final float cx = 67.73333f;
        final float cy = 11.0f;
        paint.setTextAlign(Paint.Align.CENTER);
        int fontSizeInPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                3f * rect.width() / 135.46666f,
                getResources().getDisplayMetrics());
        paint.setTextSize(fontSizeInPx);

        final var metrics = paint.getFontMetrics();
        final int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        // One buffer is shared by all notes; mapPoints overwrites it on each pass.
        final var coords = new float[2];
        clickHolder = new ArrayList<>();

        Arrays.stream(Note.values()).forEach(note -> {
            final var matrix = new Matrix();
            matrix.setRotate(
                    (float) (note.ordinal * 360.0 / 12.0), 67.73333f, 67.73333f);
            matrix.postScale(
                    (float) (rect.width() * 1.0 / 135.46666),
                    (float) (rect.height() * 1.0 / 135.46666));
            matrix.mapPoints(coords, new float[]{cx, cy});
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            // The radius is 6 design units, scaled by width alone, so the circles stay round even
            // when width and height differ.
            float radius = (float) (rect.width() * 6.0 / 135.46666);
            canvas.drawCircle(coords[0], coords[1], radius, paint);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.WHITE);
            // Shifting the baseline by 0.28 of the text height roughly centres the symbol inside
            // its circle.
            canvas.drawText(note.getSymbol(), coords[0], coords[1] + textHeight * 0.28f, paint);
        });
    }

    /**
     * This must be called before the view first draws, since drawFlower queries the builder for
     * every petal.
     */
    public void setBuilder(CustomTemperamentBuilder builder) {
        this.builder = builder;
    }

    public void setComplete(final boolean complete) {
        this.complete = complete;
    }
}
