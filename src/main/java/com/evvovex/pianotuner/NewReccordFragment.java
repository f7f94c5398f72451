/*
 * Form for creating a record from a name, model, description and address. Pressing start checks
 * that the trimmed name is not blank and not already taken. If it passes, the record is created
 * through Reccords and the activity navigates back. On failure the error is shown on the name
 * field, and it is cleared once that field gains focus again.
 */
package com.evvovex.pianotuner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.evvovex.pianotuner.reccords.Reccords;

import org.apache.commons.lang3.StringUtils;

/**
 * Reccord creation fragment.
 * A {@link Fragment} subclass.
 * Use the {@link NewReccordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewReccordFragment extends Fragment {

    private EditText name;
    private EditText model;
    private EditText description;
    private EditText address;

    private Button start;

    public static NewReccordFragment newInstance() {
        NewReccordFragment fragment = new NewReccordFragment();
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
        View v = inflater.inflate(R.layout.fragment_new_reccord, container, false);
        name = v.findViewById(R.id.name_input);
        model = v.findViewById(R.id.model_input);
        description = v.findViewById(R.id.description_input);
        address = v.findViewById(R.id.adress_input);
        start = v.findViewById(R.id.start);
        start.setOnClickListener(this::validateAndGo);
        // Clears the name error whenever that field regains focus.
        name.setOnFocusChangeListener(this::pristine);
        return v;
    }

    private void pristine(View view, boolean hasFocus) {
        if (hasFocus) {
            name.setError(null);
        }
    }

    private void validateAndGo(View view) {
        // Whitespace-only names count as blank and are rejected.
        if (StringUtils.isBlank(name.getText())) {
            // Focus is requested before the error is set. If the order were reversed, gaining
            // focus would trigger pristine and wipe the error just set.
            name.requestFocus();
            name.setError(getString(R.string.new_reccord_empty));
        } else if (Reccords.INSTANCE.exists(name.getText().toString().trim())) {
            name.requestFocus();
            name.setError(getString(R.string.new_reccord_exists));
        } else {
            // All four fields are trimmed, but only the name is validated, so model, description
            // and address may be empty.
            Reccords.INSTANCE.newReccord(
                    name.getText().toString().trim(),
                    model.getText().toString().trim(),
                    description.getText().toString().trim(),
                    address.getText().toString().trim()
            );
            ((MainActivity) getActivity()).navigateBack();
        }
    }
}
