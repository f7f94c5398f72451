package com.evvovex.pianotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import com.evvovex.pianotuner.inharmonicity.InharmonicityManager;
import com.evvovex.pianotuner.reccords.Reccords;

import java.util.function.DoubleUnaryOperator;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Inharmonicity measured from the notes played. The microphone runs at twice real time only: a
 * measure takes B from the frames heard while a note builds up.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

    private final RunningApp app = new RunningApp(true, 2);

    @After
    public void close() {
        app.close();
    }

    /**
     * A note whose second partial is sharp by an inharmonicity B of 0.0008.
     */
    private static DoubleUnaryOperator note(int key) {
        double f = 440 * Math.pow(2, key / 12.0);
        return t -> 0.6 * Math.sin(2 * Math.PI * f * t) + 0.3 * Math.sin(2 * Math.PI * f * 2.0024 * t);
    }

    /**
     * Plays key until its B is measured, as a tuner strikes it again: a measure takes B only while
     * the sound builds up to the note's due, and ends on silence.
     */
    private void strike(int key) {
        for (int strike = 1; !InharmonicityManager.INSTANCE.hasValue(key); strike++) {
            assertTrue("B of key " + key + " after 4 strikes", strike <= 4);
            app.mic.play(note(key));
            app.runUntil(8, () -> InharmonicityManager.INSTANCE.hasValue(key));
            app.mic.play(t -> 0);
            app.runUntil(7, () -> false);
        }
    }

    @Test
    public void measuresTheNotesPlayedAndFitsTheirGraph() {
        app.create("Grand", "Model B");
        app.back();
        assertTrue(app.shown(R.id.progress_reccord));
        assertTrue(app.<ImageView>view(R.id.progress_reccord).getDrawable() instanceof ProgressView);
        assertEquals(PageAdapterKeys.PAGE_KEYS, app.<ViewPager2>view(R.id.pagerKeys).getCurrentItem());

        for (int key : new int[] {-12, -5, 0, 3, 7, 12}) {
            app.pickKey(key);
            strike(key);
            assertTrue(app.text(R.id.measureLabel).startsWith("B: "));
            assertEquals(0.0008, InharmonicityManager.INSTANCE.getB(key), 0.0004);
        }
        app.waitFor("the fit", 20, () -> InharmonicityManager.INSTANCE.fittedLines() != null);

        app.touch(R.id.inharmButton);
        InharmonicityGraphView graph = app.view(R.id.graph);
        ShadowCanvas drawn = RunningApp.draw(graph);
        // A circle for each of the 88 keys, and one more for each note measured.
        assertEquals(88 + 6, drawn.getCirclePaintHistoryCount());
        assertEquals(2, IntStream.range(0, drawn.getLinePaintHistoryCount())
                .filter(line -> drawn.getDrawnLine(line).paint.getColor() == Color.BLUE).count());

        // A tap on the point of key 7 removes it.
        int i = 48 + 7;
        float x = (float) (0.05 * graph.getWidth() + i / 88.0 * 0.9 * graph.getWidth());
        float y = (float) ((graph.getHeight() - 60) * (1 - (Math.log10(InharmonicityManager.INSTANCE.getB(7)) + 4.5) / 3));
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        assertFalse(InharmonicityManager.INSTANCE.hasValue(7));
        assertEquals(88 + 5, RunningApp.draw(graph).getCirclePaintHistoryCount());

        app.click(R.id.clear);
        assertFalse(Reccords.INSTANCE.isMeasuring());
        // The record keeps what was measured. Each quiet frame writes the open record, so it
        // is reread under the lock that those writes take.
        synchronized (Reccords.INSTANCE) {
            InharmonicityManager.INSTANCE.clearMeasure();
            Reccords.INSTANCE.load(Reccords.INSTANCE.search("Grand")[0]);
        }
        assertTrue(InharmonicityManager.INSTANCE.hasValue(0));
        assertFalse(InharmonicityManager.INSTANCE.hasValue(7));
        app.click(R.id.measure);
        assertTrue(Reccords.INSTANCE.isMeasuring());
        app.click(R.id.reset);
        assertFalse(InharmonicityManager.INSTANCE.hasData());
        assertTrue(Reccords.INSTANCE.isMeasuring());
    }
}
