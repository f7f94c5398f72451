/*
 * Exercises the record screens through the UI. It covers the checks on a new record's name,
 * records that survive a restart, and the search, load and delete dialog. It also checks that the
 * keys pager keeps the chosen page across pause, stop, recreation, the options screen and a new
 * record. The tests rely on RunningApp's default microphone at four times real time, and on the
 * singletons keeping their state across restart.
 */
package com.evvovex.pianotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.evvovex.pianotuner.pitch.PitchManager;
import com.evvovex.pianotuner.reccords.Reccords;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Records, inharmonicity measures and the state kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ReccordsTest {

    private final RunningApp app = new RunningApp();

    @After
    public void close() {
        app.close();
    }

    private CharSequence nameError() {
        return app.<EditText>view(R.id.name_input).getError();
    }

    @Test
    public void newRecordRefusesAnEmptyNameAndAStoredOne() {
        // A name of one space is refused as empty, and the error appears on the name field.
        app.create(" ", "");
        assertEquals(app.activity().getString(R.string.new_reccord_empty), nameError());

        app.<EditText>view(R.id.name_input).setText("Grand");
        // Once a name is accepted the graph is shown and the record starts measuring; while it
        // measures, clear is enabled and create is not.
        app.click(R.id.start);
        assertTrue(app.shown(R.id.graph));
        assertTrue(Reccords.INSTANCE.exists("Grand"));
        assertTrue(Reccords.INSTANCE.isMeasuring());
        assertTrue(app.view(R.id.clear).isEnabled());
        assertFalse(app.view(R.id.create).isEnabled());

        app.click(R.id.clear);
        app.click(R.id.create);
        // Surrounding spaces still match the stored Grand, so the name is compared after they are
        // cut.
        app.<EditText>view(R.id.name_input).setText(" Grand ");
        app.click(R.id.start);
        assertEquals(app.activity().getString(R.string.new_reccord_exists), nameError());
    }

    private void setPitchAndTemperament(int pitch, int temperament) {
        app.touch(R.id.optionsButton);
        app.pick(R.id.pitch, pitch);
        app.pick(R.id.temperament, temperament);
        app.back();
    }

    @Test
    public void findsLoadsAndDeletesTheRecordsAfterARestart() {
        // Index 220 is 442.0 Hz and index 1 is Pythagorean, set before Grand is created.
        setPitchAndTemperament(220, 1);
        app.create("Grand", "Model B");
        app.click(R.id.clear);
        app.back();
        // Upright is the open record from here on: it takes the pitch set next.
        app.create("Upright", "Model U");
        app.click(R.id.clear);
        app.back();
        // Index 200 is 440.0 Hz and index 0 is the equal temperament, so loading Grand later has
        // to change both back.
        setPitchAndTemperament(200, 0);

        // Restart builds a new activity without resetting the singletons, so the records found
        // come from what was stored before.
        app.restart();
        app.touch(R.id.inharmButton);
        assertTrue(app.view(R.id.load).isEnabled());
        app.click(R.id.load);
        app.<EditText>view(R.id.search_input).setText("Gra");
        app.click(R.id.search);
        RecyclerView results = app.view(R.id.results);
        assertEquals(1, results.getAdapter().getItemCount());
        // After a search, load stays disabled until a result is picked.
        assertFalse(app.view(R.id.load).isEnabled());
        results.getChildAt(0).performClick();
        assertTrue(app.view(R.id.load).isEnabled());
        assertTrue(app.view(R.id.delete).isEnabled());
        app.click(R.id.load);
        // Grand's 442 Hz and Pythagorean tuning replace the 440 Hz and equal temperament set last.
        assertEquals(442.0, PitchManager.INSTANCE.getPitch(), 1e-9);
        assertEquals("Pythagorean", PitchManager.INSTANCE.getTemperament().getName());
        assertTrue(app.shown(R.id.graph));

        app.click(R.id.load);
        app.<EditText>view(R.id.search_input).setText("");
        app.click(R.id.search);
        results = app.view(R.id.results);
        // An empty search lists both records; the first one is Grand, as the later checks show.
        assertEquals(2, results.getAdapter().getItemCount());
        results.getChildAt(0).performClick();
        app.click(R.id.delete);
        assertEquals(1, results.getAdapter().getItemCount());
        assertFalse(Reccords.INSTANCE.exists("Grand"));
        assertTrue(Reccords.INSTANCE.exists("Upright"));
    }

    /**
     * The keys pager's page once the app has gone to the background and come back, its views kept.
     */
    private int pageAfterLeavingAndComingBack() {
        // The activity is paused and stopped, then started and resumed, so its views are kept
        // rather than rebuilt.
        app.controller.pause().stop();
        app.controller.start().resume();
        return app.<ViewPager2>view(R.id.pagerKeys).getCurrentItem();
    }

    @Test
    public void keepsTheKeysPageChosen() {
        // The first touch, from the state RunningApp starts in, shows the keys page, and the page
        // must still be there after the pause and stop.
        app.touch(R.id.selectAutoButton);
        assertEquals(PageAdapterKeys.PAGE_KEYS, pageAfterLeavingAndComingBack());
        assertTrue(app.shown(R.id.buttonC));
        app.touch(R.id.selectAutoButton);
        assertEquals(PageAdapterKeys.PAGE_BLANK, app.<ViewPager2>view(R.id.pagerKeys).getCurrentItem());
        app.mic.play(330);
        // Equal E3 is 440·2^(-5/12) ≈ 329.63 Hz, and 330 Hz is 1200·log2(330/329.63) ≈ +1.95
        // cents, hence +2.0 within 0.3.
        app.waitFor("E3 at about +2.0 cents", 60, () -> "E3".equals(app.text(R.id.note))
                && Math.abs(TuneTest.number(app.text(R.id.centimes)) - 2.0) < 0.3);

        app.touch(R.id.selectAutoButton);
        app.touch(R.id.optionsButton);
        app.back();
        // Leaving for the options screen and coming back keeps the keys page.
        assertEquals(PageAdapterKeys.PAGE_KEYS, app.<ViewPager2>view(R.id.pagerKeys).getCurrentItem());

        app.controller.recreate();
        assertEquals(PageAdapterKeys.PAGE_KEYS, app.<ViewPager2>view(R.id.pagerKeys).getCurrentItem());

        app.touch(R.id.selectAutoButton);
        app.controller.recreate();
        // Recreation keeps whichever page was chosen last, here the blank one.
        assertEquals(PageAdapterKeys.PAGE_BLANK, app.<ViewPager2>view(R.id.pagerKeys).getCurrentItem());

        app.create("Grand", "Model B");
        app.back();
        // Creating a record and going back leaves the keys page, and it must still be there after
        // the pause and stop.
        assertEquals(PageAdapterKeys.PAGE_KEYS, pageAfterLeavingAndComingBack());
        assertTrue(app.shown(R.id.buttonC));
    }
}
