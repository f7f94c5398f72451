/*
 * Keeps the single current note index and tells registered listeners about each change. Measured
 * notes from setAnalysis pass through a reactive pipeline, but only in auto mode. The pipeline
 * groups notes in overlapping windows of three, merges the notes that Note.arePartials links, adds
 * a vote for the previous note and publishes the winner off the caller's thread. User edits
 * through setKey, setOctave and toggleAuto skip that pipeline and take effect at once; in manual
 * mode they also play the note. A second pipeline keeps the newest peak frequencies, sampled every
 * 600 ms, for topFrequencies.
 */
package com.evvovex.pianotuner.note;

import com.evvovex.pianotuner.analysis.Analysis;
import com.evvovex.pianotuner.analysis.Note;
import com.evvovex.pianotuner.player.PlayerLooperThread;

import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.scheduler.Schedulers;

public enum NoteHolder {
    INSTANCE;

    /**
     * Marks "no note" inside the pipelines, because Reactor cannot carry null values;
     * updateFilteredNote turns it back into null. It lies outside the clamped range -48..39, so it
     * cannot collide with a real note.
     */
    private static final int NULL = 999;
    // Written on the UI thread and read on the thread that publishes the notes.
    private final List<NoteListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Both sinks are assigned while the constructor subscribes, because Flux.create hands over its
     * sink on subscription, so they are set before any public method runs.
     */
    private FluxSink<BaseNote> noteSink;
    private FluxSink<double[]> peaksSink;
    private boolean auto = true;
    private Integer noteToA3 = null;
    /**
     * Empty until the first sample arrives, so topFrequencies returns an empty array before then.
     */
    private double[] peaks = new double[0];

    /**
     * Maps any note index to 0..11 as (n + 9) % 12. A negative remainder is lifted by 12 because
     * Java's % keeps the dividend's sign. Example: 0 gives 9; -10 gives -1, then 11.
     */
    public static Integer getTrueKey(Integer noteToA3) {
        if (noteToA3 == null) {
            return null;
        }
        int key = (noteToA3 + 9) % 12;
        return key < 0 ? key + 12 : key;
    }

    /**
     * Floor division, so negatives round down. Example: 0 gives floor(45/12) = 3, and -48 gives
     * floor(-3/12) = -1.
     */
    public static Integer getTrueOctave(Integer noteToA3) {
        if (noteToA3 == null) {
            return null;
        }
        return (int) Math.floor((noteToA3 + 45) / 12.0);
    }

    NoteHolder() {
        // window(3, 1) opens a new window at every note, so windows overlap and each note votes in
        // up to three results. combineNotes blocks on the boundedElastic worker until its window
        // holds three notes.
        Flux.<BaseNote>create(this::setNoteSink)
                .window(3, 1)
                .publishOn(Schedulers.boundedElastic())
                .map(this::combineNotes)
                .subscribe(i -> updateFilteredNote(i, false));

        Flux.<double[]>create(this::setPeaksSink)
                .sample(Duration.ofMillis(600L))
                .subscribe(p -> peaks = p);
    }

    /**
     * Notifies every listener even when the note has not changed. In manual mode a note that came
     * from the user, possibly null, is also handed to the player.
     */
    private void updateFilteredNote(Integer i, boolean fromUser) {
        noteToA3 = i.equals(NULL) ? null : i;
        for (NoteListener listener : listeners) {
            listener.acceptsNote(noteToA3, fromUser);
        }
        if (!auto && fromUser) {
            PlayerLooperThread.INSTANCE.play(noteToA3);
        }
    }

    private Integer combineNotes(Flux<BaseNote> notes) {
        int previousNoteToA3 = noteToA3 == null ? NULL : noteToA3;
        return notes.collectList()
                .map(valid -> {
                    List<Integer> base = mapToFundamental(valid, previousNoteToA3);

                    Map<Integer, Long> countMap = base.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                    // An empty window finds no entry and keeps the previous note.
                    int newNearNoteToA3 = countMap.entrySet().stream().max(Map.Entry.comparingByValue())
                            .orElse(new AbstractMap.SimpleEntry<>(previousNoteToA3, 0L))
                            .getKey();
                    // Fewer than three surviving votes may only confirm the previous note.
                    // Example: if two of the three notes fall below a quarter of the loudest, the
                    // list holds the loudest note plus the previous-note vote, so its size is 2,
                    // and any other winner becomes NULL.
                    if(base.size() < 3 && newNearNoteToA3 != previousNoteToA3){
                        newNearNoteToA3 = NULL;
                    }
                    return newNearNoteToA3;
                }).block();
    }

    /**
     * Adds the previous note as an extra vote at the loudest intensity and drops notes quieter
     * than a quarter of the loudest. Each remaining note joins the first group whose base
     * Note.arePartials matches, and that base drops to the smaller of the two notes. The result
     * repeats each group's base once per member, so counting values counts votes. The append
     * changes valid, so valid must be a mutable list.
     */
    private List<Integer> mapToFundamental(List<BaseNote> valid, int defaultNote) {
        if (CollectionUtils.isEmpty(valid)) {
            return new ArrayList<>();
        }
        List<Integer> base = new LinkedList<>();
        List<Integer> counting = new LinkedList<>();

        double maxIntensity = valid.stream()
                .map(BaseNote::getIntensity)
                .max(Double::compare)
                .get();
        valid.add(new BaseNote(defaultNote, maxIntensity));
        for (BaseNote n : valid) {
            int note = n.getNote();
            // A window where every intensity is 0 drops nothing, because 0 < 0 is false.
            if (n.getIntensity() < 0.25 * maxIntensity) {
                continue; //silent found
            }
            OptionalInt group = IntStream.range(0, base.size())
                    .filter(i -> Note.arePartials(note, base.get(i)))
                    .findFirst();
            if (group.isPresent()) {
                base.set(group.getAsInt(), Math.min(base.get(group.getAsInt()), note));
                counting.set(group.getAsInt(), counting.get(group.getAsInt()) + 1);
            } else {
                base.add(note);
                counting.add(1);
            }
        }
        return IntStream.range(0, base.size())
                .flatMap(i -> Collections.nCopies(counting.get(i), base.get(i)).stream().mapToInt(a -> a))
                .boxed().collect(Collectors.toList());
    }

    private void setNoteSink(FluxSink<BaseNote> emitter) {
        this.noteSink = emitter;
    }

    private void setPeaksSink(FluxSink<double[]> emitter) {
        this.peaksSink = emitter;
    }

    public Optional<Integer> explorationHint() {
        if(auto) {
            return Optional.empty();
        } else {
            return Optional.ofNullable(noteToA3);
        }
    }

    /**
     * Enabling clears the note first, so octave and key fall back to 0 and note 0 is published.
     * Disabling republishes the current note as user input, which now also plays it.
     */
    public void toggleAuto(boolean enabled) {
        if (auto != enabled) {
            auto = enabled;
            if (enabled) {
                noteToA3 = null;
            }
            updateNote(getOctave(), getKey(), true, 0);
        }
    }

    /**
     * User input bypasses the voting window and applies at once; measured notes go through
     * noteSink. A null octave or key yields NULL.
     */
    private void updateNote(Integer octave, Integer key, boolean fromUser, double intensity) {
        int note = NULL;
        if (!Objects.isNull(octave) && !Objects.isNull(key)) {
            // A key picked while on the top C (octave 4) lands in octave 3, but the top C itself
            // (key 3 there, key -9 of octave 4 when measured) stays.
            int targetOctave = octave != 4 || key == 3 || !fromUser ? octave : 3;
            note = targetOctave * 12 + key;
            // Clamps to the same range -48..39 that setMeasuredToA3 accepts.
            if (note < -48) {
                note = -48;
            }
            if (note > 39) {
                note = 39;
            }
        }
        if (fromUser) {
            updateFilteredNote(note, true);
        } else {
            noteSink.next(new BaseNote(note, intensity));
        }
    }

    public int getOctave() {
        return getOptionalOctave(noteToA3)
                .orElse(0);
    }

    /**
     * Moving up lands on key -9, the bottom of the new octave; moving down lands on key 2, its
     * top; the same octave keeps the key. Example: from note 0 (octave 0, key 0), setOctave(1)
     * gives 12 - 9 = 3. newOctave must be non-null, because the comparisons unbox it.
     */
    public void setOctave(Integer newOctave) {
        updateNote(newOctave,
                getOctave() < newOctave ? -9 : getOctave() > newOctave ? 2 : getKey(),
                true, 0);
    }

    public Integer getKey() {
        return getOptionalKey(noteToA3)
                .orElse(0);
    }

    public void setKey(Integer newKey) {
        updateNote(getOctave(), newKey, true, 0);
    }

    /**
     * Shifts the remainder into -9..2, paired with getOptionalOctave so that octave * 12 + key
     * equals the note. Example: 3 gives key -9 with octave 1, and 12 - 9 = 3; -10 gives key 2 with
     * octave -1.
     */
    private Optional<Integer> getOptionalKey(Integer noteToA3) {
        if(noteToA3 == null){
            return Optional.empty();
        }
        int key = noteToA3 % 12;
        if(key > 2){
            key -= 12;
        }
        if (key < -9) {
            key += 12;
        }
        return Optional.of(key);
    }

    private Optional<Integer> getOptionalOctave(Integer noteToA3) {
        if(noteToA3 == null){
            return Optional.empty();
        }
        return Optional.of(Math.floorDiv(noteToA3 + 9, 12));
    }

    /**
     * Ignored in manual mode. A note outside -48..39 counts as no note and is sent as NULL with
     * its intensity.
     */
    public void setMeasuredToA3(Integer noteToA3, double intensity) {
        if (!auto) return;
        if (noteToA3 == null || noteToA3 < -48 || noteToA3 > 39) {
            noteToA3 = null;
        }
        updateNote(getOptionalOctave(noteToA3).orElse(null),
                getOptionalKey(noteToA3).orElse(null),
                false, intensity);
    }

    public Integer getNote(){
        return noteToA3;
    }


    public void addNoteListener(NoteListener listener) {
        listeners.add(listener);
        // Sends the current note at once, marked as not from the user, so a new listener starts in
        // step.
        listener.acceptsNote(noteToA3, false);
    }

    public void removeNoteListener(NoteListener listener) {
        listeners.remove(listener);
    }

    public void setAnalysis(Analysis a) {
        if (a.hasDefinedNote())
            setMeasuredToA3(a.noteOfInterest().getNote(), a.noteOfInterest().getIntensity());
        else
            setMeasuredToA3(null, 0);
        // Peaks are pushed even when the analysis defines no note.
        peaksSink.next(a.topFrequencies());
    }

    public double[] topFrequencies(double min, double max) {
        return DoubleStream.of(peaks).filter(d -> d > min && d < max).toArray();
    }
}
