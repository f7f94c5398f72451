/*
 * Shows the current reference pitch and temperament name, both read from the PitchManager
 * singleton. onCreateView binds the two labels and onResume fills them, so the text is refreshed
 * each time the page comes back into view and not while it stays visible.
 */
package com.evvovex.pianotuner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvovex.pianotuner.pitch.PitchManager;

public class SummaryFragment extends Fragment {

    private TextView pitchLabel;
    private TextView temperamentLabel;

    private View blankBackground;

    public static SummaryFragment newInstance() {
        SummaryFragment fragment = new SummaryFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_summary, container, false);

        pitchLabel = v.findViewById(R.id.pitchLabel);
        temperamentLabel = v.findViewById(R.id.temperamentLabel);

        blankBackground = v.findViewById(R.id.blankBackground);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // String.format uses the default locale, so 440 Hz reads "440.0 Hz" or "440,0 Hz"
        // depending on the device's decimal separator.
        pitchLabel.setText(String.format("%.1f Hz", PitchManager.INSTANCE.getPitch()));
        temperamentLabel.setText("Temperament: " + PitchManager.INSTANCE.getTemperament().getName());
    }
}
