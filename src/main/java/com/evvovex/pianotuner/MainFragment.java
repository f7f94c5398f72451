/*
 * Shows the detected note and the inharmonicity measurement for it. onCreateView finds the views
 * and attaches the touch handlers, and onViewCreated turns the progress image into a ProgressView.
 * onStart picks the measuring or the normal look. onResume registers the fragment with
 * InharmonicityManager and NoteHolder and rebuilds the key pager, and onPause removes both
 * registrations. Note and progress callbacks post their view changes through runOnUiThread. The
 * last note received is kept so that showProgress can look up that note's inharmonicity.
 */
package com.evvovex.pianotuner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.evvovex.pianotuner.inharmonicity.InharmonicityManager;
import com.evvovex.pianotuner.inharmonicity.ProgressListener;
import com.evvovex.pianotuner.note.NoteHolder;
import com.evvovex.pianotuner.note.NoteListener;

import java.util.Objects;

/**
 * Main fragment - uset to display currently played note and detect inharmonicities.
 * A {@link Fragment} subclass.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends Fragment implements NoteListener, ProgressListener {

    private TextView noteDisplay;
    private TextView centimes;
    private TextView seconds;
    private PageAdapterKeys pageAdapterKeys;
    private TextView measure;
    private ImageButton selectAutoButton;

    private ImageButton inharmButton;

    private ImageButton optionsButton;

    private ViewPager2 viewPagerKeys;

    private ProgressView progressTriangle;

    private ImageView pause;

    private ImageView progressDisplay;

    private ImageButton beatsButton;

    /**
     * Last note passed to acceptsNote, or null before any arrives. showProgress reads it to fetch
     * the inharmonicity text.
     */
    private Integer note = null;

    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        noteDisplay = view.findViewById(R.id.note);
        centimes = view.findViewById(R.id.centimes);
        seconds = view.findViewById(R.id.seconds);
        // Stays hidden until beatsButtonTouched switches the display to BEATS.
        seconds.setVisibility(View.INVISIBLE);
        selectAutoButton = view.findViewById(R.id.selectAutoButton);
        // These are touch listeners, not click listeners. Each handler returns true, so it
        // receives the whole gesture, including ACTION_UP.
        selectAutoButton.setOnTouchListener(this::keysButtonTouched);
        optionsButton = view.findViewById(R.id.optionsButton);
        optionsButton.setOnTouchListener(this::optionsButtonTouched);
        beatsButton = view.findViewById(R.id.beatsButton);
        beatsButton.setOnTouchListener(this::beatsButtonTouched);
        inharmButton = view.findViewById(R.id.inharmButton);
        inharmButton.setOnTouchListener(this::inharmButtonTouched);
        viewPagerKeys = view.findViewById(R.id.pagerKeys);
        pause = view.findViewById(R.id.pause);
        pause.setVisibility(View.INVISIBLE);
        progressDisplay = view.findViewById(R.id.progress_reccord);
        // The renderer singleton shows the pause overlay while it is paused. onDestroyView swaps
        // this callback for an empty one.
        SoundRenderer.INSTANCE.setPauseCallback((paused) -> {
            pause.setVisibility(paused ? View.VISIBLE : View.INVISIBLE);
        });
        measure = view.findViewById(R.id.measureLabel);
        // Filled with "B: " plus the inharmonicity by acceptsNote or showProgress, and emptied
        // when there is none.
        measure.setText("");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The image is drawn at its intrinsic size into a new ARGB bitmap for ProgressView. The
        // drawable needs a positive intrinsic width and height, because createBitmap rejects sizes
        // of zero or less.
        Drawable imgDrawable = progressDisplay.getDrawable();
        Bitmap imgBitmap = Bitmap.createBitmap(imgDrawable.getIntrinsicWidth(), imgDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas imgCanvas = new Canvas(imgBitmap);
        imgDrawable.setBounds(0, 0, imgCanvas.getWidth(), imgCanvas.getHeight());
        imgDrawable.draw(imgCanvas);
        progressTriangle = new ProgressView(imgBitmap);
        // The view now shows the ProgressView. showProgress updates it through progressTriangle.
        progressDisplay.setImageDrawable(progressTriangle);
    }

    /**
     * Swiping is disabled so pages change only through the keys button. A new adapter is built on
     * every resume so it gets the current measuring flag. setAdapter goes back to page 0, or to
     * the page a new view restores, so the page onStart set on the view already shown is put back.
     */
    private void configureViewPager() {
        viewPagerKeys.setUserInputEnabled(false);
        pageAdapterKeys = new PageAdapterKeys(getChildFragmentManager(), getLifecycle(), InharmonicityManager.INSTANCE.isMeasuring());
        int page = viewPagerKeys.getCurrentItem();
        viewPagerKeys.setAdapter(pageAdapterKeys);
        if (page != PageAdapterKeys.PAGE_BLANK) {
            viewPagerKeys.setCurrentItem(page, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both registrations happen on every resume and are undone in onPause, so they are paired
        // per resume.
        InharmonicityManager.INSTANCE.setListener(this);
        NoteHolder.INSTANCE.addNoteListener(this);
        configureViewPager();
    }

    @Override
    public void onStart() {
        super.onStart();
        // In measuring mode the progress image and the measure label are shown and the
        // inharmonicity button is tinted. showKeyboardOnly also forces page 1 with automatic mode
        // off.
        if (InharmonicityManager.INSTANCE.isMeasuring()) {
            progressDisplay.setVisibility(View.VISIBLE);
            getActivity().runOnUiThread(() -> {
                float val = 1.5f;
                // RGB are scaled by 1.5 and blue gets an offset of 1 on the 0–255 scale, with
                // alpha unchanged. For example, a grey pixel of 100 becomes 150, 150, 151, and
                // channels over 255 are clamped.
                ColorMatrix cm = new ColorMatrix(new float[]
                        {
                                val, 0, 0, 0, 0,
                                0, val, 0, 0, 0,
                                0, 0, val, 0, 1,
                                0, 0, 0, 1, 0
                        });
                inharmButton.getDrawable().setColorFilter(new ColorMatrixColorFilter(cm));
                measure.setVisibility(View.VISIBLE);
                showKeyboardOnly();
            });
        } else {
            // Outside measuring mode, the page saved by saveState is restored, and the measuring
            // extras are hidden and untinted.
            ActivityState state = ((MainActivity) getActivity()).getState();
            viewPagerKeys.setCurrentItem(state.getKeysPagerPage());
            getActivity().runOnUiThread(() -> {
                measure.setVisibility(View.INVISIBLE);
                progressDisplay.setVisibility(View.INVISIBLE);
                inharmButton.getDrawable().clearColorFilter();
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The renderer outlives this view, so it stops pointing at it.
        SoundRenderer.INSTANCE.setPauseCallback(paused -> { });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume, so no note or progress callbacks are registered while the fragment is
        // paused.
        NoteHolder.INSTANCE.removeNoteListener(this);
        InharmonicityManager.INSTANCE.removeListener(this);
    }

    private boolean keysButtonTouched(View v, MotionEvent event) {
        // The action is copied to an int so the posted lambda captures that value rather than the
        // event.
        int action = event.getAction();
        getActivity().runOnUiThread(() -> {
            switch (action) {
                // Pressing tints the button. Releasing clears the tint and flips the pager. Other
                // actions are consumed without effect.
                case MotionEvent.ACTION_DOWN:
                    float val = 1.5f;
                    ColorMatrix cm = new ColorMatrix(new float[]
                            {
                                    val, 0, 0, 0, 0,
                                    0, val, 0, 0, 0,
                                    0, 0, val, 0, 1,
                                    0, 0, 0, 1, 0
                            });
                    selectAutoButton.setColorFilter(new ColorMatrixColorFilter(cm));
                    break;
                case MotionEvent.ACTION_UP:
                    selectAutoButton.clearColorFilter();
                    toggleKeyboard();
                    break;
            }
        });
        return true;
    }

    private boolean optionsButtonTouched(View v, MotionEvent event) {
        // Only the release navigates. The press and the moves are consumed without effect.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ((MainActivity) getActivity()).navigateToPitchTemperaments();
        }
        return true;
    }

    private boolean beatsButtonTouched(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The choice is toggled first and then read back. Entering BEATS tints the button,
            // shows seconds and hides the note text and cents. Entering FREQ clears the tint and
            // hides seconds, but leaves the note text and cents for the next acceptsNote call.
            DisplayChoice.INSTANCE.toggle();
            switch (DisplayChoice.INSTANCE.getChoice()) {
                case BEATS:
                    float val = 1.5f;
                    ColorMatrix cm = new ColorMatrix(new float[]
                            {
                                    val, 0, 0, 0, 0,
                                    0, val, 0, 0, 0,
                                    0, 0, val, 0, 1,
                                    0, 0, 0, 1, 0
                            });
                    getActivity().runOnUiThread(() -> {
                        beatsButton.getDrawable().setColorFilter(new ColorMatrixColorFilter(cm));
                        seconds.setVisibility(View.VISIBLE);
                        centimes.setVisibility(View.INVISIBLE);
                        noteDisplay.setText("");
                    });
                    break;
                case FREQ:
                    getActivity().runOnUiThread(() -> {
                        beatsButton.getDrawable().clearColorFilter();
                        seconds.setVisibility(View.INVISIBLE);
                    });
                    break;
            }
        }
        return true;
    }

    private boolean inharmButtonTouched(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ((MainActivity) getActivity()).navigateToInharmonicity();
        }
        return true;
    }

    private void toggleKeyboard() {
        // While measuring, the keyboard page is always kept. Otherwise the pages alternate: page 1
        // goes to page 0, and page 0 goes to page 1. Any page other than 0 goes to page 0. The
        // resulting page is then saved.
        if (InharmonicityManager.INSTANCE.isMeasuring()) {
            showKeyboardOnly();
        } else {
            if (viewPagerKeys.getCurrentItem() != 0) {
                showBase();
            } else {
                showKeyboardOnly();
            }
        }
        saveState();
    }

    private void showBase() {
        // Page 0 is paired with toggleAuto(true) and page 1 with toggleAuto(false), so the pager
        // page and the NoteHolder mode change together.
        viewPagerKeys.setCurrentItem(0);
        NoteHolder.INSTANCE.toggleAuto(true);
    }

    private void showKeyboardOnly() {
        viewPagerKeys.setCurrentItem(1);
        NoteHolder.INSTANCE.toggleAuto(false);
    }

    @Override
    public void acceptsNote(Integer note, boolean auto) {
        // The field is set before anything is posted, so showProgress and the lambda below see the
        // newest note.
        this.note = note;
        switch (DisplayChoice.INSTANCE.getChoice()) {
            case BEATS:
                getActivity().runOnUiThread(() -> {
                    centimes.setVisibility(View.INVISIBLE);
                    noteDisplay.setText("");
                });
                break;
            case FREQ:
                // The name is built on the calling thread. A null note gives an empty name, which
                // clears the display and hides the cents.
                StringBuilder sb = new StringBuilder(NameManager.getNoteName(note));
                getActivity().runOnUiThread(() -> {
                    if (note == null) {
                        centimes.setVisibility(View.INVISIBLE);
                    } else {
                        centimes.setVisibility(View.VISIBLE);
                    }
                    noteDisplay.setText(sb);
                    // This reads the field when the lambda runs, so a later acceptsNote call may
                    // already have replaced the captured note.
                    String inh = InharmonicityManager.INSTANCE.getInharmonicity(MainFragment.this.note);
                    if (Objects.nonNull(inh)) {
                        measure.setText("B: " + inh);
                    } else {
                        measure.setText("");
                    }
                });
                break;
        }
    }

    private void adaptGui(ActivityState state) {
    }

    /**
     * Stores the current pager page in the activity state, where onStart reads it back when not
     * measuring.
     */
    private void saveState() {
        ActivityState state = ((MainActivity) getActivity()).getState();
        state.setKeysPagerPage(viewPagerKeys.getCurrentItem());
        adaptGui(state);
    }

    @Override
    public void showProgress(double progress) {
        // A progress of 1 or more resets to 0, so a finished pass shows an empty triangle. For
        // example, 0.4 stays 0.4 and 1.0 becomes 0.
        progress = progress >= 1 ? 0 : progress;
        progressTriangle.setProgression(progress);
        // The lookup runs on the calling thread. Only the label update is posted to the UI thread.
        String inh = InharmonicityManager.INSTANCE.getInharmonicity(note);
        getActivity().runOnUiThread(() -> {
            if (Objects.nonNull(inh)) {
                measure.setText("B: " + inh);
            } else {
                measure.setText("");
            }
        });
    }
}
