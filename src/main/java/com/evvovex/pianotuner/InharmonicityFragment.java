/*
 * Hosts the inharmonicity graph and five buttons that drive the shared Reccords measurement.
 * Create and load hand off to MainActivity navigation. Stop, continue and reset change the
 * measurement state, redraw the graph and then rerun onResume so the enabled buttons match the new
 * state. Create, load and continue are disabled while measuring, and stop is enabled only then.
 */
package com.evvovex.pianotuner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.evvovex.pianotuner.inharmonicity.InharmonicityManager;
import com.evvovex.pianotuner.reccords.Reccords;

/**
 * Fragment which controls the inharmonicity graph view.
 *
 */
public class InharmonicityFragment extends Fragment {


    private Button create;

    private Button stop;

    private Button continueMeasure;

    private Button load;

    private Button reset;

    private InharmonicityGraphView graphView;

    public static InharmonicityFragment newInstance() {
        final InharmonicityFragment fragment = new InharmonicityFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final var view = inflater.inflate(R.layout.fragment_inharmonicity, container, false);

        create = view.findViewById(R.id.create);
        create.setOnClickListener(this::create);
        // The stop button is bound to the view with id clear.
        stop = view.findViewById(R.id.clear);
        stop.setOnClickListener(this::stop);
        load = view.findViewById(R.id.load);
        load.setOnClickListener(this::load);
        continueMeasure = view.findViewById(R.id.measure);
        continueMeasure.setOnClickListener(this::continueMeasure);
        reset = view.findViewById(R.id.reset);
        reset.setOnClickListener(this::reset);
        graphView = view.findViewById(R.id.graph);

        return view;
    }

    @Override
    public void onResume() {
        create.setEnabled(!Reccords.INSTANCE.isMeasuring());
        // Load also needs stored data, and continue below needs an open document; both are blocked
        // during a measurement.
        load.setEnabled(Reccords.INSTANCE.hasData() && !Reccords.INSTANCE.isMeasuring());
        stop.setEnabled(Reccords.INSTANCE.isMeasuring());
        continueMeasure.setEnabled(!Reccords.INSTANCE.isMeasuring() && Reccords.INSTANCE.hasDocument());
        // Reset follows InharmonicityManager's data rather than the Reccords state, so it can be
        // enabled in any measuring state.
        reset.setEnabled(InharmonicityManager.INSTANCE.hasData());
        super.onResume();
    }

    /**
     * Assumes the host activity is a MainActivity; the cast fails with any other host.
     */
    private void create(final View view) {
        ((MainActivity) getActivity()).navigateNewReccord();
    }

    private void load(final View view) {
        ((MainActivity) getActivity()).navigateSearchReccord();
    }

    private void stop(final View view) {
        Reccords.INSTANCE.stopMeasure();
        graphView.invalidate();
        // Reusing onResume reapplies the enablement rules right after the state change.
        onResume();
    }

    private void continueMeasure(final View view) {
        Reccords.INSTANCE.continueMeasure();
        graphView.invalidate();
        onResume();
    }

    private void reset(final View view) {
        Reccords.INSTANCE.resetMeasure();
        graphView.invalidate();
        onResume();
    }
}
