/*
 * Makes one plain TextView row per record that the ReccordsSource holds. The source is asked for
 * its array again on every count and bind, so the list follows whatever the source returns. One
 * selected position is kept here: a click stores it, rebinds every row so that only that row is
 * tinted, and then reports it to the source. reset clears the mark without telling the source.
 */
package com.evvovex.pianotuner;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvovex.pianotuner.reccords.Reccord;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The rows of LoaderFragment's results, one record each. A tap selects and marks a row.
 */
public class ReccordsResultAdapter extends RecyclerView.Adapter<ReccordsResultAdapter.Row> {

    /**
     * Hands out the records to show and hears which one is selected.
     */
    public interface ReccordsSource {
        Reccord[] getReccord();

        void setSelected(int position);
    }

    private final ReccordsSource source;
    /**
     * NO_POSITION matches no row, so at first none is tinted.
     */
    private int selected = RecyclerView.NO_POSITION;

    public ReccordsResultAdapter(ReccordsSource source) {
        this.source = source;
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding is in pixels, not density-independent units.
        text.setPadding(16, 16, 16, 16);
        return new Row(text);
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        Reccord reccord = source.getReccord()[position];
        // Empty fields are skipped, so the text has no blank lines: name "Grand", model "",
        // description "Upright", address "" shows as two lines, "Grand" and "Upright".
        row.text.setText(Stream.of(reccord.getName(), reccord.getModel(), reccord.getDescription(), reccord.getAddress())
                .filter(field -> !field.isEmpty())
                .collect(Collectors.joining("\n")));
        row.text.setBackgroundColor(position == selected
                ? ContextCompat.getColor(row.text.getContext(), R.color.selected_row) : Color.TRANSPARENT);
        // The position is read when the click happens, not taken from this bind, so it is current
        // even if rows have moved since the bind.
        row.text.setOnClickListener(v -> select(row.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return source.getReccord().length;
    }

    /**
     * Clears the mark.
     */
    public void reset() {
        selected = RecyclerView.NO_POSITION;
        // Every row is rebound, which removes the tint from the row that was marked.
        notifyDataSetChanged();
    }

    private void select(int position) {
        selected = position;
        notifyDataSetChanged();
        // The source hears the choice only after the rows have been redrawn.
        source.setSelected(position);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView text;

        Row(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
