/*
 * Lets the user pick the note to tune with octave and key toggle buttons, and sets the volume of
 * the shared PlayerLooperThread. A click writes the key or octave into the NoteHolder singleton,
 * and update() then redraws every toggle from NoteHolder, so the buttons mirror that shared state
 * rather than their own checked flags. Volume is the pair onOff and ratio: the bar sets ratio by
 * touch, the speaker button flips onOff, and update() sends either ratio or zero to the player.
 */
package com.evvovex.pianotuner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.evvovex.pianotuner.inharmonicity.InharmonicityManager;
import com.evvovex.pianotuner.note.NoteHolder;
import com.evvovex.pianotuner.player.PlayerLooperThread;

import java.util.Arrays;
import java.util.stream.IntStream;

public class VirtualKeyboardFragment extends Fragment {

    private final NoteHolder keyHolder = NoteHolder.INSTANCE;
    private final PlayerLooperThread player = PlayerLooperThread.INSTANCE;

    private ToggleButton[] keys;
    private ToggleButton[] octaves;

    private ImageView[] reccordsMarks;
    private View[] volumeBars;
    private ImageButton generalVolume;
    /**
     * True while sound is on; update() sends ratio to the player only when this is set, and zero
     * otherwise.
     */
    private boolean onOff;
    /**
     * Volume level from 0 to 1 chosen on the bar, kept while muted so that unmuting restores it.
     */
    private double ratio;



    /**
     * Muting here silences the shared player at once, before any view exists.
     */
    public VirtualKeyboardFragment(boolean isMute) {
        this.onOff = !isMute;

        if (isMute) {
            player.setVolume(0d);
        }
    }

    /**
     * For the fragment manager, which restores the page through this constructor: muted while
     * measuring, as PageAdapterKeys builds it.
     */
    public VirtualKeyboardFragment() {
        this(InharmonicityManager.INSTANCE.isMeasuring());
    }

    public static VirtualKeyboardFragment newInstance(boolean isMute) {
        VirtualKeyboardFragment fragment = new VirtualKeyboardFragment(isMute);
        fragment.setArguments(new Bundle());
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each newly created view starts at full level, whatever was chosen before.
        ratio = 1d;

        View v = inflater.inflate(R.layout.fragment_virtual_keyboard, container, false);

        // Index 0 is the lowest octave; update() maps NoteHolder octave n to index n + 4.
        this.octaves = new ToggleButton[] {
                v.findViewById(R.id.octMin1), v.findViewById(R.id.oct0),
                v.findViewById(R.id.oct1), v.findViewById(R.id.oct2),
                v.findViewById(R.id.oct3), v.findViewById(R.id.oct4),
                v.findViewById(R.id.oct5), v.findViewById(R.id.oct6)
        };

        // Thirteen keys from C to the next C; update() maps NoteHolder key m to index m + 9, so
        // key 0 is buttonA.
        this.keys = new ToggleButton[] {
                v.findViewById(R.id.buttonC), v.findViewById(R.id.buttonCs),
                v.findViewById(R.id.buttonD), v.findViewById(R.id.buttonDs),
                v.findViewById(R.id.buttonE), v.findViewById(R.id.buttonF),
                v.findViewById(R.id.buttonFs), v.findViewById(R.id.buttonG),
                v.findViewById(R.id.buttonGs), v.findViewById(R.id.buttonA),
                v.findViewById(R.id.buttonAs), v.findViewById(R.id.buttonB),
                v.findViewById(R.id.buttonC2) };

        this.reccordsMarks = new ImageView[] {
                v.findViewById(R.id.markRecButC), v.findViewById(R.id.markRecButCs),
                v.findViewById(R.id.markRecButD), v.findViewById(R.id.markRecButDs),
                v.findViewById(R.id.markRecButE), v.findViewById(R.id.markRecButF),
                v.findViewById(R.id.markRecButFs), v.findViewById(R.id.markRecButG),
                v.findViewById(R.id.markRecButGs), v.findViewById(R.id.markRecButA),
                v.findViewById(R.id.markRecButAs), v.findViewById(R.id.markRecButB),
                v.findViewById(R.id.markRecButC2) };

        Arrays.stream(octaves).forEach(octave -> octave.setOnClickListener(this::octaveClicked));

        Arrays.stream(keys).forEach(key -> key.setOnClickListener(this::keyClicked));

        v.findViewById(R.id.volumeBar).setOnTouchListener(this::volumeBarTouched);

        volumeBars = new View[] {
          v.findViewById(R.id.vol10),  v.findViewById(R.id.vol20), v.findViewById(R.id.vol30),
          v.findViewById(R.id.vol40),  v.findViewById(R.id.vol50), v.findViewById(R.id.vol60),
          v.findViewById(R.id.vol70),  v.findViewById(R.id.vol80), v.findViewById(R.id.vol90),
          v.findViewById(R.id.vol100)
        };

        generalVolume = v.findViewById(R.id.generalVolume);

        generalVolume.setOnClickListener(this::toggleVolume);

        update();

        return v;
    }

    private void toggleVolume(View v) {
        onOff = !onOff;
        update();
    }

    /**
     * Maps the touch height to ratio = (height - y) / (height - 100): for a 600 px bar, y = 350
     * gives 250 / 500 = 0.5, y = 100 gives 1 and y = 600 gives 0, and values past either end are
     * clamped. Returning true consumes the touch, so the move events that follow still reach this
     * listener.
     */
    private boolean volumeBarTouched(View v, MotionEvent event) {
        double vHeight = v.getHeight() - 100d;

        ratio = (vHeight - (event.getY() - 100f)) / vHeight;

        if (ratio < 0) {
            ratio = 0;
        }

        if (ratio > 1) {
            ratio = 1;
        }

        // Touching down switches the sound on, then falls through to apply the level
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onOff = true;
            case MotionEvent.ACTION_MOVE:
                enLight(ratio);
                player.setVolume(ratio);
            case MotionEvent.ACTION_UP:
        }

        return true;
    }

    /**
     * Lights bars 0 to r, where r = (int)(ratio * 10) - 1: ratio 0.5 lights vol10 to vol50, ratio
     * 1 lights all ten, and a ratio below 0.1 lights none.
     */
    private void enLight(double ratio) {
        int r = (int) (ratio * 10) - 1;

        IntStream.range(0, 10).forEach(i -> volumeBars[i].setEnabled(i <= r));
    }


    /**
     * The button's tag is parsed as the key number, so each key in the layout needs a numeric
     * string tag.
     */
    private void keyClicked(View b) {
        int i = Integer.parseInt((String) b.getTag());
        keyHolder.setKey(i);
        update();
    }

    private void octaveClicked(View b) {
        int i = Integer.parseInt((String) b.getTag());
        keyHolder.setOctave(i);
        update();
    }

    private void resetAllkeys() {
        Arrays.stream(keys).forEach(b -> b.setChecked(false));
        Arrays.stream(reccordsMarks).forEach(i -> i.setVisibility(View.INVISIBLE));
    }


    private void resetAllOctaves() {
        Arrays.stream(octaves).forEach(b -> b.setChecked(false));
    }

    @Override
    public void onResume() {
        super.onResume();

        update();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts its work to the UI thread through getActivity(), so it needs the fragment attached and
     * its views created. Toggles are cleared and then re-checked from NoteHolder rather than
     * flipped, which is why every click ends here.
     */
    public void update() {
        getActivity().runOnUiThread(() -> {
            int o = keyHolder.getOctave() + 4;
            int k = keyHolder.getKey() + 9;

            resetAllOctaves();

            // Octave 4 has no button of its own and is drawn as the last octave button plus the
            // top key: for example, octave 4 with key -9 gives o = 8 and k = 0, which is shown as
            // index 7 with key 12.
            if (o == 8) {
                o--;
                k += 12;
            }

            octaves[o].setChecked(true);

            resetAllkeys();

            keys[k].setChecked(true);
            // The top C can be used only on the last octave button, and C to G sharp only above
            // the first, so the lowest octave offers just A, A sharp and B.
            keys[12].setEnabled(o == 7);
            keys[0].setEnabled(o > 0);
            keys[1].setEnabled(o > 0);
            keys[2].setEnabled(o > 0);
            keys[3].setEnabled(o > 0);
            keys[4].setEnabled(o > 0);
            keys[5].setEnabled(o > 0);
            keys[6].setEnabled(o > 0);
            keys[7].setEnabled(o > 0);
            keys[8].setEnabled(o > 0);

            // Record marks are currently never shown
            IntStream.range(0, keys.length)
                    .filter(i -> keys[i].isEnabled())
                    .filter(i -> false)
                    .forEach(i -> reccordsMarks[i].setVisibility(View.VISIBLE));

            // Muting keeps ratio and only switches all bars off, so toggling back restores the
            // previous level.
            if (onOff) {
                player.setVolume(ratio);
                enLight(ratio);
            } else {
                player.setVolume(0d);
                enLight(0d);
            }
        });
    }

    public void toggleDisplayed(boolean displayed) {
    }

}
