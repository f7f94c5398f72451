/*
 * Lets the user search saved records, pick one from a list and either load it or delete it. A
 * search replaces the results array, and ReccordsResultAdapter reads it back through getReccord.
 * setSelected stores the chosen position and enables the Delete and Load buttons. Every search or
 * delete clears the selection and disables both buttons again, so load and delete only run while a
 * position is selected.
 */
package com.evvovex.pianotuner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvovex.pianotuner.reccords.Reccord;
import com.evvovex.pianotuner.reccords.Reccords;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LoaderFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoaderFragment extends Fragment implements ReccordsResultAdapter.ReccordsSource {

    private EditText searchInput;
    private Button search;
    private RecyclerView resultsRecycler;
    private Button delete;
    private Button load;
    private ReccordsResultAdapter adapter;
    /**
     * Backing array for the list; replaced by each search and shortened by each delete, so the
     * adapter must be notified after every change.
     */
    private Reccord[] results;
    /**
     * Index into results, or null when nothing is selected; the Delete and Load buttons are
     * enabled only while it is set.
     */
    private Integer selection = null;
    public LoaderFragment() {
        // Required empty public constructor
    }

    public static LoaderFragment newInstance() {
        LoaderFragment fragment = new LoaderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The list starts empty each time the view is created, until the user searches.
        results = new Reccord[]{};
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_loader, container, false);
        searchInput = view.findViewById(R.id.search_input);
        search = view.findViewById(R.id.search);
        search.setOnClickListener(this::validateAndSearch);

        resultsRecycler = view.findViewById(R.id.results);
        resultsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ReccordsResultAdapter(this);
        resultsRecycler.setAdapter(adapter);
        resultsRecycler.setHasFixedSize(true);
        resultsRecycler.setVerticalScrollBarEnabled(true);
        resultsRecycler.scrollToPosition(0);

        delete = view.findViewById(R.id.delete);
        delete.setOnClickListener(this::delete);

        load = view.findViewById(R.id.load);
        load.setOnClickListener(this::load);

        // Starts with no selection, so both actions stay disabled until a row is chosen.
        selection = null;
        delete.setEnabled(false);
        load.setEnabled(false);
        return view;
    }

    private void load(View v) {
        // Requires a selection, because unboxing a null selection would throw; the disabled button
        // prevents that case. After loading, the screen is popped off the back stack.
        Reccords.INSTANCE.load(results[selection]);
        ((MainActivity) getActivity()).navigateBack();
    }

    private void delete(View v) {
        // Deletes from the store first, then removes the same index from the local array so the
        // list matches without running a new search.
        Reccords.INSTANCE.delete(results[selection]);
        results = ArrayUtils.remove(results, selection);
        selection = null;
        adapter.notifyDataSetChanged();
        adapter.reset();
        delete.setEnabled(selection != null);
        load.setEnabled(selection != null);
    }

    private void validateAndSearch(View v) {
        // StringUtils.isBlank treats null, empty and whitespace-only text alike, so such input
        // searches with an empty query.
        if (!StringUtils.isBlank(searchInput.getText())) {
            search(searchInput.getText().toString());
        } else {
            search("");
        }
    }

    private void search(String query) {
        // The adapter is notified after the array is replaced, because it reads the array through
        // getReccord.
        results = Reccords.INSTANCE.search(query);
        adapter.notifyDataSetChanged();
        adapter.reset();
        selection = null;
        delete.setEnabled(selection != null);
        load.setEnabled(selection != null);
    }

    @Override
    public Reccord[] getReccord() {
        return results;
    }

    /**
     * Records a list position and enables both actions; the position must be valid for the current
     * results array.
     */
    public void setSelected(int position) {
        selection = position;
        delete.setEnabled(true);
        load.setEnabled(true);
    }
}
