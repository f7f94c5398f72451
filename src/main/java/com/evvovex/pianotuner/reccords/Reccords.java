package com.evvovex.pianotuner.reccords;

import android.util.Log;

import com.evvovex.pianotuner.MainActivity;
import com.evvovex.pianotuner.inharmonicity.InharmonicityManager;
import com.evvovex.pianotuner.inharmonicity.serialization.TuningJson;
import com.evvovex.pianotuner.inharmonicity.serialization.TuningSerializer;
import com.evvovex.pianotuner.pitch.PitchManager;
import com.evvovex.pianotuner.temperaments.TemperamentsFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;

/**
 * The tuning records, one folder each under "reccords" in the folder given to start(): the record
 * itself and its document, the measures, pitch and temperament written by TuningSerializer. One
 * record at a time is open as the current document.
 */
public enum Reccords {
    INSTANCE;

    private static final String RECCORD = "reccord.json";
    private static final String TUNING = "tuning.json";
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Null between stop() and start().
     */
    private File folder;
    private Reccord document;

    public synchronized void start(File dir) {
        folder = new File(dir, "reccords");
        folder.mkdirs();
    }

    public synchronized void stop() {
        updateDoc();
        folder = null;
    }

    /**
     * Stores a new record, opens it and starts measuring it from no measures.
     */
    public synchronized void newReccord(String name, String model, String description, String address) {
        Reccord reccord = new Reccord(name, model, description, address);
        File place = place(name);
        place.mkdirs();
        write(new File(place, RECCORD), os -> objectMapper.writeValue(os, reccord));
        document = reccord;
        InharmonicityManager.INSTANCE.clearMeasure();
        InharmonicityManager.INSTANCE.startMeasure();
        updateDoc();
    }

    public synchronized boolean exists(String name) {
        return place(name).exists();
    }

    public boolean isMeasuring() {
        return InharmonicityManager.INSTANCE.isMeasuring();
    }

    public synchronized void stopMeasure() {
        InharmonicityManager.INSTANCE.stopMeasure();
        updateDoc();
    }

    public void continueMeasure() {
        InharmonicityManager.INSTANCE.startMeasure();
    }

    /**
     * Clears the open document's measures; a measure in progress goes on.
     */
    public synchronized void resetMeasure() {
        boolean measuring = isMeasuring();
        InharmonicityManager.INSTANCE.clearMeasure();
        if (measuring) {
            InharmonicityManager.INSTANCE.startMeasure();
        }
        updateDoc();
    }

    public synchronized boolean hasData() {
        return stored().findAny().isPresent();
    }

    public synchronized boolean hasDocument() {
        return document != null;
    }

    /**
     * Writes the open document: the measures, the pitch and the temperament's name.
     */
    public synchronized void updateDoc() {
        if (folder == null || document == null) {
            return;
        }
        write(new File(place(document.getName()), TUNING), os -> TuningSerializer.INSTANCE.serializeTuning(os,
                InharmonicityManager.INSTANCE.getMeasures(),
                PitchManager.INSTANCE.getPitch(),
                PitchManager.INSTANCE.getTemperament().getName()));
    }

    /**
     * The records whose name, model, description or address contains query, by name; an empty
     * query gives them all.
     */
    public synchronized Reccord[] search(String query) {
        return stored()
                .filter(r -> Stream.of(r.getName(), r.getModel(), r.getDescription(), r.getAddress())
                        .anyMatch(field -> field.contains(query)))
                .sorted(Comparator.comparing(Reccord::getName))
                .toArray(Reccord[]::new);
    }

    /**
     * Opens reccord and restores its pitch, temperament and measures.
     */
    public synchronized void load(Reccord reccord) {
        TuningJson tuning = read(new File(place(reccord.getName()), TUNING), TuningSerializer.INSTANCE::deserializeTuning);
        PitchManager.INSTANCE.setPitch(tuning.getPitch());
        PitchManager.INSTANCE.setTemperament(TemperamentsFactory.INSTANCE.getTemperaments(tuning.getTemperament()));
        InharmonicityManager.INSTANCE.setMeasures(new HashMap<>(tuning.getInharmonicities()));
        document = reccord;
    }

    public synchronized void delete(Reccord reccord) {
        File place = place(reccord.getName());
        File[] files = place.listFiles();
        if (files != null) {
            Arrays.stream(files).forEach(File::delete);
        }
        place.delete();
        if (document != null && document.getName().equals(reccord.getName())) {
            document = null;
        }
    }

    private Stream<Reccord> stored() {
        File[] places = folder.listFiles(File::isDirectory);
        return places == null ? Stream.empty() : Arrays.stream(places)
                .map(place -> read(new File(place, RECCORD), is -> objectMapper.readValue(is, Reccord.class)));
    }

    /**
     * A record's folder: its name in hexadecimal, so that any name makes a valid file name.
     */
    private File place(String name) {
        return new File(folder, Hex.encodeHexString(name.getBytes(StandardCharsets.UTF_8)));
    }

    private static void write(File file, Writer writer) {
        try (OutputStream os = new FileOutputStream(file)) {
            writer.write(os);
        } catch (IOException e) {
            Log.e(MainActivity.TAG, e.getMessage(), e);
        }
    }

    private static <T> T read(File file, Reader<T> reader) {
        try (InputStream is = new FileInputStream(file)) {
            return reader.read(is);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @FunctionalInterface
    private interface Writer {
        void write(OutputStream os) throws IOException;
    }

    @FunctionalInterface
    private interface Reader<T> {
        T read(InputStream is) throws IOException;
    }
}
