package com.evvovex.pianotuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evvovex.pianotuner.inharmonicity.InharmonicityManager;
import com.evvovex.pianotuner.note.NoteHolder;
import com.evvovex.pianotuner.pitch.PitchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

/**
 * MainActivity run as a user runs it, in Robolectric: the microphone permission granted and the
 * microphone fed by a Microphone. The app's singletons outlive an activity, so each start puts
 * them back as a fresh process has them.
 */
public class RunningApp implements AutoCloseable {

    /**
     * How much faster than real time the microphone runs in tests, unless a test says.
     */
    public static final double SPEED = 4;

    public final double speed;
    public final Microphone mic;
    public ActivityController<MainActivity> controller;

    public RunningApp() {
        this(true, SPEED);
    }

    /**
     * Without the microphone permission no sound comes in: the screens only.
     */
    public RunningApp(boolean microphone) {
        this(microphone, SPEED);
    }

    public RunningApp(boolean microphone, double speed) {
        this.speed = speed;
        if (DisplayChoice.INSTANCE.getChoice() != DisplayChoice.Choice.FREQ) {
            DisplayChoice.INSTANCE.toggle();
        }
        NoteHolder.INSTANCE.toggleAuto(true);
        PitchManager.INSTANCE.setPitch(440.0);
        PitchManager.INSTANCE.setTemperament(null);
        InharmonicityManager.INSTANCE.clearMeasure();
        if (microphone) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        mic = new Microphone(speed);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /**
     * Leaves the app and starts it again, as after the process was ended.
     */
    public void restart() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        idle();
        return (T) activity().findViewById(id);
    }

    public String text(int id) {
        TextView view = view(id);
        return view == null ? null : view.getText().toString();
    }

    public boolean shown(int id) {
        View view = view(id);
        return view != null && view.isShown();
    }

    /**
     * A press and a release, for the buttons that listen to touches.
     */
    public void touch(int id) {
        View view = view(id);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    public void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Clicks the sibling index places after the view first, as the keyboard's keys and octaves.
     */
    public void clickSibling(int first, int index) {
        View view = view(first);
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.getChildAt(parent.indexOfChild(view) + index).performClick();
        idle();
    }

    /**
     * Picks key, an offset from A3, on the keyboard: its octave, then the key.
     */
    public void pickKey(int key) {
        int octave = Math.floorDiv(key + 9, 12);
        clickSibling(R.id.octMin1, octave + 4);
        clickSibling(R.id.buttonC, key - 12 * octave + 9);
    }

    /**
     * Turns a picker to index as a user does.
     */
    public void pick(int id, int index) {
        NumberPicker picker = view(id);
        int old = picker.getValue();
        picker.setValue(index);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, index);
        idle();
    }

    /**
     * What view draws.
     */
    public static ShadowCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /**
     * The texts that view draws.
     */
    public static List<String> texts(View view) {
        ShadowCanvas drawn = draw(view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /**
     * From the main screen: the new record form filled in and sent.
     */
    public void create(String name, String model) {
        touch(R.id.inharmButton);
        click(R.id.create);
        this.<EditText>view(R.id.name_input).setText(name);
        this.<EditText>view(R.id.model_input).setText(model);
        this.<EditText>view(R.id.description_input).setText("by the window");
        this.<EditText>view(R.id.adress_input).setText("1 Main Street");
        click(R.id.start);
    }

    public void back() {
        activity().getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the UI until condition holds, for at most seconds of the microphone's time; says
     * whether it held.
     */
    public boolean runUntil(double seconds, BooleanSupplier condition) {
        long end = System.nanoTime() + (long) (seconds / speed * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            pause(10);
            idle();
        }
        return true;
    }

    public void waitFor(String what, double seconds, BooleanSupplier condition) {
        if (!runUntil(seconds, condition)) {
            throw new AssertionError("waited " + seconds + " s for " + what);
        }
    }

    /**
     * A pause in real time: Robolectric's SystemClock.sleep only moves its own clock.
     */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Stops the app, then lets its analysis threads finish the chunks they have queued: Robolectric
     * empties every looper's queue after a test, and these threads count what they queue.
     */
    @Override
    public void close() {
        mic.play(t -> 0);
        controller.pause().stop().destroy();
        idle();
        pause(1000);
    }
}
