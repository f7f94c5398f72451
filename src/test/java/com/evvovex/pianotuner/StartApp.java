package com.evvovex.pianotuner;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app, with Robolectric for the phone: MainActivity with the microphone permission
 * granted, its microphone fed in real time from the WAV file named on the command line for as long
 * as the file lasts, and the main screen's labels printed each time they change. The words after
 * the file are what the user does first: "beats" presses the beats button, "pitch=442.0" sets the
 * pitch on the pitch screen. README.md has the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        System.setProperty("wav", args[0]);
        System.setProperty("actions", String.join(",", Arrays.copyOfRange(args, 1, args.length)));
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The file's samples, its channels mixed, from -1 to 1, and its sample rate.
     */
    private static double[][] read(File wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            AudioFormat source = in.getFormat();
            int channels = source.getChannels();
            AudioFormat pcm = new AudioFormat(source.getSampleRate(), 16, channels, true, false);
            byte[] bytes = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();
            double[] samples = new double[bytes.length / 2 / channels];
            for (int i = 0; i < samples.length * channels; i++) {
                samples[i / channels] += (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8)) / 32768.0 / channels;
            }
            return new double[][] {samples, {source.getSampleRate()}};
        }
    }

    private static String labels(RunningApp app) {
        String note = app.text(R.id.note);
        StringBuilder labels = new StringBuilder(note == null || note.isEmpty() ? "no note" : "note " + note);
        if (app.shown(R.id.centimes)) {
            labels.append(" | ").append(app.text(R.id.centimes));
        }
        if (app.shown(R.id.seconds)) {
            labels.append(" | beat ").append(app.text(R.id.seconds));
        }
        if (app.shown(R.id.measureLabel) && !app.text(R.id.measureLabel).isEmpty()) {
            labels.append(" | ").append(app.text(R.id.measureLabel));
        }
        return labels.toString();
    }

    private static void act(RunningApp app, String action) {
        if (action.equals("beats")) {
            app.touch(R.id.beatsButton);
        } else if (action.startsWith("pitch=")) {
            app.touch(R.id.optionsButton);
            app.pick(R.id.pitch, (int) Math.round(Double.parseDouble(action.substring(6)) * 10) - 4200);
            app.back();
        } else if (!action.isEmpty()) {
            throw new IllegalArgumentException("unknown action: " + action);
        }
    }

    @Test
    public void run() throws Exception {
        double[][] wav = read(new File(System.getProperty("wav")));
        double[] samples = wav[0];
        double rate = wav[1][0];
        RunningApp app = new RunningApp(true, 1);
        for (String action : System.getProperty("actions").split(",")) {
            act(app, action.trim());
        }
        double start = app.mic.seconds();
        app.mic.play(t -> (t - start) * rate < samples.length ? samples[(int) ((t - start) * rate)] : 0);
        String last = "";
        while (app.mic.seconds() < start + samples.length / rate) {
            String labels = labels(app);
            if (!labels.equals(last)) {
                System.out.printf("%6.1f s  %s%n", app.mic.seconds(), labels);
                last = labels;
            }
            app.runUntil(0.05, () -> false);
        }
        app.close();
    }
}
