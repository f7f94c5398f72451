/*
 * Hosts the app: loads the OpenCV native library, builds the navigation graph in code and starts
 * the worker singletons. After the microphone permission is granted, a dedicated thread reads
 * 8-bit mono PCM into fixed buffers. Each buffer is copied into a unicast Reactor sink, and
 * toFilter then runs on a bounded-elastic thread and routes the copy to BeatsDetector or
 * RawSoundHandler according to DisplayChoice. PermissionHandler links each permission request code
 * to its callbacks until onRequestPermissionsResult answers it. The records store is started on
 * resume and stopped on pause.
 */
package com.evvovex.pianotuner;

import static android.os.Process.THREAD_PRIORITY_AUDIO;
import static java.lang.System.arraycopy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavAction;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavGraphNavigator;
import androidx.navigation.NavigatorProvider;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;

import com.evvovex.pianotuner.analysis.NoteDetector;
import com.evvovex.pianotuner.beats.BeatsDetector;
import com.evvovex.pianotuner.optimization.ErrorComputation;
import com.evvovex.pianotuner.player.PlayerLooperThread;
import com.evvovex.pianotuner.reccords.Reccords;
import com.evvovex.pianotuner.temperaments.Note;
import com.evvovex.pianotuner.temperaments.TemperamentsFactory;
import com.evvovex.pianotuner.temperaments.comma.Fifths;

import java.io.File;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import reactor.core.publisher.BufferOverflowStrategy;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

public class MainActivity extends AppCompatActivity {

    static {
        // Runs once, when the class is initialised, so the native library is loaded before any
        // activity code runs.
        System.loadLibrary("opencv_java4");
    }

    public static final String TAG = "PIANO_TUNER";
    /**
     * Set in onCreate to the external cache directory, so it is null until an activity has been
     * created.
     */
    public static File cache;

    private AudioRecord record;
    private Thread audioThread;
    /**
     * Written on the main thread in onDestroy and read by the audio thread's loop; volatile makes
     * the write visible to that thread.
     */
    private volatile boolean shouldContinue;
    private ActivityState state;
    private Sinks.Many<byte[]> audioSink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TemperamentsFactory.INSTANCE.init(this);
        setContentView(R.layout.activity_main);
        buildNavigationGraph();
        this.state = new ViewModelProvider(this).get(ActivityState.class);
        this.shouldContinue = true;
        cache = this.getExternalCacheDir();
        // A unicast sink allows only one subscriber, the one attached right below. publishOn moves
        // toFilter off the audio thread. The second buffer holds at most 40 pending chunks and
        // drops the newest when it is full.
        this.audioSink = Sinks.many().unicast().onBackpressureBuffer();
        this.audioSink.asFlux()
                .publishOn(Schedulers.boundedElastic())
                .onBackpressureBuffer(40, BufferOverflowStrategy.DROP_LATEST)
                .subscribe(this::toFilter);
        // The workers are started here, before any audio can arrive, because recording only begins
        // from onResume.
        NoteDetector.INSTANCE.start();
        RawSoundHandler.INSTANCE.start();
        BeatsDetector.INSTANCE.start();
        PlayerLooperThread.INSTANCE.start();
        SoundRenderer.INSTANCE.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // recordAudio runs at once if the permission is already granted, otherwise after the user
        // grants it; its null check keeps later resumes from starting a second thread.
        askPermToUserWhenRequired(new String[]{Manifest.permission.RECORD_AUDIO}, this::recordAudio, null);
        Reccords.INSTANCE.start(this.getFilesDir());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Reccords.INSTANCE.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only ends the read loop; the audio thread then completes the sink and releases the
        // recorder itself.
        this.shouldContinue = false;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        this.state.write(outState);
    }

    /**
     * The navigation graph is built here, not inflated from XML: the library reads a graph's XML
     * through the committed androidx.navigation.common.R, whose attribute ids the linked resources
     * can't match.
     */
    private void buildNavigationGraph() {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController controller = host.getNavController();
        NavigatorProvider provider = controller.getNavigatorProvider();
        FragmentNavigator fragments = provider.getNavigator(FragmentNavigator.class);
        NavGraph graph = new NavGraph(provider.getNavigator(NavGraphNavigator.class));
        // Only the main and inharmonicity destinations have actions, two each, given as (action
        // id, target id) pairs; the main fragment is the start destination.
        graph.addDestination(destination(fragments, R.id.mainFragment, MainFragment.class,
                R.id.action_mainFragment_to_pitchTemperaments, R.id.pitchTemperaments,
                R.id.action_mainFragment_to_inharmonicityFragment, R.id.inharmonicityFragment));
        graph.addDestination(destination(fragments, R.id.pitchTemperaments, PitchTemperamentsFragment.class));
        graph.addDestination(destination(fragments, R.id.inharmonicityFragment, InharmonicityFragment.class,
                R.id.action_inharmonicityFragment_to_newReccordFragment, R.id.newReccordFragment,
                R.id.action_inharmonicityFragment_to_reccordsFragment, R.id.reccordsFragment));
        graph.addDestination(destination(fragments, R.id.newReccordFragment, NewReccordFragment.class));
        graph.addDestination(destination(fragments, R.id.reccordsFragment, LoaderFragment.class));
        graph.setStartDestination(R.id.mainFragment);
        controller.setGraph(graph);
    }

    /**
     * A fragment destination with its actions, given as pairs of an action id and the id of the
     * destination it leads to.
     */
    private static NavDestination destination(FragmentNavigator navigator, int id, Class<?> fragment, int... actions) {
        FragmentNavigator.Destination destination = navigator.createDestination();
        destination.setId(id);
        destination.setClassName(fragment.getName());
        // Arguments are read in pairs, so an odd count would index past the end: (a1, d1, a2, d2)
        // gives two actions.
        for (int i = 0; i < actions.length; i += 2) {
            destination.putAction(actions[i], new NavAction(actions[i + 1]));
        }
        return destination;
    }

    public void navigateToPitchTemperaments() {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController controller = host.getNavController();
        NavDestination mainFragment = controller.getCurrentDestination();
        // Works only while the main fragment is the current destination; elsewhere no such action
        // is found and action is null. The call navigates straight to the target id, without the
        // action itself.
        NavAction action = mainFragment.getAction(R.id.action_mainFragment_to_pitchTemperaments);
        controller.navigate(action.getDestinationId());
    }

    public void navigateToInharmonicity() {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController controller = host.getNavController();
        NavDestination mainFragment = controller.getCurrentDestination();
        NavAction action = mainFragment.getAction(R.id.action_mainFragment_to_inharmonicityFragment);
        controller.navigate(action.getDestinationId());
    }

    public void navigateBack() {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController controller = host.getNavController();
        controller.popBackStack();
    }

    public void navigateBackToRoot() {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController controller = host.getNavController();
        // Pops until the main fragment is on top; this relies on the start destination being at
        // the bottom of the stack.
        while (controller.getCurrentDestination().getId() != R.id.mainFragment) {
            controller.popBackStack();
        }
    }

    public void navigateBackToPitchTemperamentsFromSaved() {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController controller = host.getNavController();
        // Two pops remove the current screen and the one beneath it.
        controller.popBackStack();
        controller.popBackStack();
    }

    public void navigateBackToOptimizationTemperaments(Fifths fifths) {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController controller = host.getNavController();
        // The value is put into the previous entry's argument bundle before popping, so the screen
        // that reappears can read it under the key "fifths".
        controller.getPreviousBackStackEntry().getArguments().putSerializable("fifths", fifths);
        controller.popBackStack();
    }

    public void navigateBackFromFWAttToCustomTemp(Fifths comma) {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController controller = host.getNavController();
        controller.getPreviousBackStackEntry().getArguments().putSerializable("fifths", comma);
        controller.popBackStack();
    }

    public void navigateNewReccord() {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController controller = host.getNavController();
        NavDestination inharmonicityFragment = controller.getCurrentDestination();
        NavAction action = inharmonicityFragment.getAction(R.id.action_inharmonicityFragment_to_newReccordFragment);
        controller.navigate(action.getDestinationId());
    }

    public void navigateSearchReccord() {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController controller = host.getNavController();
        NavDestination inharmonicityFragment = controller.getCurrentDestination();
        NavAction action = inharmonicityFragment.getAction(R.id.action_inharmonicityFragment_to_reccordsFragment);
        controller.navigate(action.getDestinationId());
    }

    private boolean hasError(EnumMap<Note, ErrorComputation> ... errorsToFix) {
        // True if any ErrorComputation in any of the maps is marked for modification; with no
        // maps, or only empty ones, it is false.
        return Arrays.stream(errorsToFix).flatMap(e -> e.values().stream()).anyMatch(ErrorComputation::isToBeModified);
    }

    private void toFilter(byte[] bytes) {
        // Runs on the bounded-elastic scheduler; for any other display choice the chunk is
        // dropped.
        switch (DisplayChoice.INSTANCE.getChoice()) {
            case BEATS:
                BeatsDetector.INSTANCE.queue(bytes);
                break;
            case FREQ:
                RawSoundHandler.INSTANCE.queue(bytes);
                break;
        }
    }

    private void recordAudio() {
        if (this.audioThread == null) {
            this.audioThread = new Thread(() -> {
                android.os.Process.setThreadPriority(THREAD_PRIORITY_AUDIO);
                int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
                int encoding = AudioFormat.ENCODING_PCM_8BIT;
                byte[] buffer = new byte[Constants.BUFFER_BYTES];
                // Checked again inside the thread, because AudioRecord needs the permission when
                // it is built.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                this.record = new AudioRecord.Builder()
                        .setAudioFormat(new AudioFormat.Builder().setEncoding(encoding)
                                .setSampleRate(Constants.SAMPLE_RATE)
                                .setChannelMask(channelConfiguration).build())
                        .setBufferSizeInBytes(Constants.BUFFER_BYTES)
                        .setAudioSource(MediaRecorder.AudioSource.DEFAULT).build();
                // A recorder that failed to initialise is released, and the thread ends without
                // reading.
                if (this.record.getState() != AudioRecord.STATE_INITIALIZED) {
                    this.record.release();
                    return;
                }
                this.record.startRecording();
                while (this.shouldContinue) {
                    // READ_BLOCKING waits until the whole buffer is filled, so each chunk holds
                    // Constants.BUFFER_BYTES samples.
                    this.record.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                    this.handle(buffer);
                }
                // Completion reaches the subscriber only after the loop stops, that is, after
                // onDestroy.
                this.audioSink.tryEmitComplete();
                this.record.release();
            });
            this.audioThread.start();
        }
    }

    private void handle(byte[] buffer) {
        // The read buffer is reused by the next read while the subscriber may still hold the
        // previous chunk on another thread, so each emission gets its own copy.
        byte[] chunk = new byte[buffer.length];
        arraycopy(buffer, 0, chunk, 0, buffer.length);
        try {
            this.audioSink.tryEmitNext(chunk);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void askPermToUserWhenRequired(String[] perm, Runnable onSuccess, Runnable onFailure) {
        // Requests only if at least one permission is missing, with a fresh request code;
        // otherwise onSuccess runs synchronously on this thread.
        if (!Arrays.stream(perm).allMatch(p -> ActivityCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED )) {
            PermissionHandler handler = newPermissionHandler(onSuccess, onFailure);
            ActivityCompat.requestPermissions(this, perm, handler.code);
        } else {
            onSuccess.run();
        }
    }

    private PermissionHandler newPermissionHandler(Runnable onSuccess, Runnable onFailure) {
        return new PermissionHandler(onSuccess, onFailure);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // a denial.
        if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(i -> i == PackageManager.PERMISSION_GRANTED)) {
            PermissionHandler.applySuccess(requestCode);
        } else {
            PermissionHandler.applyDeny(requestCode);
        }
    }

    public ActivityState getState() {
        return this.state;
    }

    @SuppressLint("Range")
    public String queryName(Uri uri) {
        // Takes the display name from the first row; this assumes the query returns a cursor with
        // at least one row.
        Cursor returnCursor =
                getContentResolver().query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    /**
     * Keeps the pending callbacks in static state, so an answer can be matched to its request by
     * code alone.
     */
    static class PermissionHandler {
        final int code;
        final Runnable onSuccess;
        final Optional<Runnable> onFailure;
        private static int codes = 1011;
        private static final Map<Integer, PermissionHandler> handlers = new HashMap<>();

        public PermissionHandler(Runnable onSuccess, Runnable onFailure) {
            // Each request gets a fresh code, starting at 1011, and is forgotten once answered.
            // Results with unknown codes are ignored.
            this.code = codes ++;
            this.onSuccess = onSuccess;
            this.onFailure = Optional.ofNullable(onFailure);
            handlers.put(this.code, this);
        }

        public static void applySuccess(int requestCode) {
            if (handlers.containsKey(requestCode)) {
                // The handler is removed before its callback runs, so each request is answered at
                // most once.
                handlers.remove(requestCode).onSuccess.run();
            }
        }

        public static void applyDeny(int requestCode) {

            if (handlers.containsKey(requestCode)) {
                // A null onFailure was stored as an empty Optional, so a denial with no failure
                // callback only drops the handler.
                handlers.remove(requestCode).onFailure.ifPresent(Runnable::run);
            }
        }

    }


}
