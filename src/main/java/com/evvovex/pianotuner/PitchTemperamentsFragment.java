/*
 * Lets the user pick the reference pitch and the temperament with two number pickers, and writes
 * each choice to the shared PitchManager. Changing the temperament rebuilds the fifths from it and
 * hands them to both the fifth chooser and the optimization view, which are then redrawn. onResume
 * moves both pickers back to the values PitchManager currently holds.
 */
package com.evvovex.pianotuner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.evvovex.pianotuner.pitch.PitchManager;
import com.evvovex.pianotuner.temperaments.Temperaments;
import com.evvovex.pianotuner.temperaments.TemperamentsFactory;
import com.evvovex.pianotuner.temperaments.comma.CustomTemperamentBuilder;
import com.evvovex.pianotuner.temperaments.comma.Fifths;
import com.evvovex.pianotuner.temperaments.comma.TemperamentSource;

import java.util.stream.IntStream;

public class PitchTemperamentsFragment extends Fragment {

	private FifthChooserView fifthChooserView;
	private OptimizationView optimizationView;
	private NumberPicker pitch;
	private final NumberPicker.Formatter temperamentFormatter = new TemperamentFormatter();
	private NumberPicker temperament;
	private final PitchManager pitchManager;
	
	private CustomTemperamentBuilder builder;
	private Fifths fifths;

	public PitchTemperamentsFragment() {
		pitchManager = PitchManager.INSTANCE;
	}

	public static PitchTemperamentsFragment newInstance() {
		PitchTemperamentsFragment fragment = new PitchTemperamentsFragment();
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
		View view = inflater.inflate(R.layout.fragment_pitch_temperaments, container, false);
		{
			pitch = view.findViewById(R.id.pitch);
			NumberPicker.Formatter decimalFormatter = new DecimalFormatter();
			// Picker positions 0-400 stand for tenths from 4200 to 4600 and are shown as 420.0 to
			// 460.0; position 200 is 440.0.
			pitch.setDisplayedValues(IntStream.range(4200, 4601).boxed().map(decimalFormatter::format).toArray(String[]::new));
			pitch.setMinValue(0);
			pitch.setMaxValue(400);
			pitch.setValue(200);
			pitch.setWrapSelectorWheel(false);
			pitch.setOnValueChangedListener(this::updatePitch);
		}
		{
			temperament = view.findViewById(R.id.temperament);
			int count = TemperamentsFactory.INSTANCE.count();
			// Shows each temperament's name; picker positions are the indexes TemperamentsFactory
			// uses.
			temperament.setDisplayedValues(IntStream.range(0, count).boxed().map(temperamentFormatter::format).toArray(String[]::new));
			temperament.setMinValue(0);
			temperament.setMaxValue(count - 1);
			temperament.setValue(0);
			temperament.setWrapSelectorWheel(false);
			temperament.setOnValueChangedListener(this::updateTemperament);
		}
		fifthChooserView = view.findViewById(R.id.fifthChooserView);
		optimizationView = view.findViewById(R.id.optimView);
		// Must follow both findViewById calls, since updateFifths uses both views.
		updateFifths();
		return view;
	}

	private void updateFifths() {
		Temperaments temperament = PitchManager.INSTANCE.getTemperament();
		// Only a TemperamentSource can seed the fifths; any other temperament falls back to the
		// default Fifths.
		if (temperament instanceof TemperamentSource)
			fifths = new Fifths(temperament);
		else
			fifths = new Fifths();
		// The chooser and the optimization view share the same fifths object.
		builder = new CustomTemperamentBuilder(fifths);
		fifthChooserView.setBuilder(builder);
		optimizationView.setFifths(fifths);
		fifthChooserView.invalidate();
		optimizationView.invalidate();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Inverse of updatePitch: 442.0 becomes 4420 - 4200 = 220, and the cast truncates any
		// fraction.
		int indexPitch = (int)(pitchManager.getPitch() * 10 - 4200);
		pitch.setValue(indexPitch);
		int indexTemp = TemperamentsFactory.INSTANCE.getIndex(PitchManager.INSTANCE.getTemperament());
		temperament.setValue(indexTemp);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void updatePitch(NumberPicker numberPicker, int oldValue, int newValue) {
		// Reads the picker's current value rather than newValue; position 215 gives (215 + 4200) /
		// 10 = 441.5.
		double pitch = (this.pitch.getValue() + 4200) / 10d;
		pitchManager.setPitch(pitch);
	}

	private void updateTemperament(NumberPicker numberPicker, int oldValue, int newValue) {
		Temperaments temp = TemperamentsFactory.INSTANCE.getTemperaments(temperament.getValue());
		pitchManager.setTemperament(temp);
		// Runs after setTemperament because updateFifths reads the temperament back from
		// PitchManager.
		updateFifths();
	}

	public static class TemperamentFormatter implements NumberPicker.Formatter {

		@Override
		public String format(int value) {
			return TemperamentsFactory.INSTANCE.getTemperaments(value).getName();
		}

	}

	public static class DecimalFormatter implements NumberPicker.Formatter {

		@Override
		public String format(int value) {
			// Formats with the default locale, so the decimal separator follows the device's
			// locale; 4405 becomes 440.5.
			return String.format("%.1f", value / 10d);
		}

	}

}
