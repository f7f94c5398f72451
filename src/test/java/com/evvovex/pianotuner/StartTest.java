/*
 * Starts the app through RunningApp and closes it after each test, then checks that the summary
 * controls are shown, that the keys pager rests on its blank page, and that fifteen temperaments
 * are already loaded in a fixed order.
 */
package com.evvovex.pianotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager2.widget.ViewPager2;

import com.evvovex.pianotuner.temperaments.TemperamentsFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts on its main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final RunningApp app = new RunningApp();

    @After
    public void close() {
        app.close();
    }

    @Test
    public void startsOnTheSummaryPageWithTheTemperamentsLoaded() {
        assertTrue(app.shown(R.id.note));
        assertTrue(app.shown(R.id.selectAutoButton));
        assertTrue(app.shown(R.id.beatsButton));
        assertTrue(app.shown(R.id.inharmButton));
        assertTrue(app.shown(R.id.optionsButton));
        // The pager is fetched through the generic view accessor typed as ViewPager2, so its
        // current page index can be compared with the blank-page key.
        assertEquals(PageAdapterKeys.PAGE_BLANK, app.<ViewPager2>view(R.id.pagerKeys).getCurrentItem());
        assertTrue(app.shown(R.id.pitchLabel));

        assertEquals(15, TemperamentsFactory.INSTANCE.count());
        assertEquals("Equal", TemperamentsFactory.INSTANCE.getTemperaments(0).getName());
        assertEquals("Bach (Calvet, Broekaert)", TemperamentsFactory.INSTANCE.getTemperaments(14).getName());
    }
}
