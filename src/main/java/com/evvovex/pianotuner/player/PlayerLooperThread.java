package com.evvovex.pianotuner.player;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvovex.pianotuner.Constants;
import com.evvovex.pianotuner.pitch.PitchManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays the reference tone of a key on its own looper thread: a sine at the key's frequency from
 * PitchManager, written chunk by chunk so that a volume change applies to the tone playing.
 */
public enum PlayerLooperThread {
    INSTANCE;

    private static final int MSG_PLAY = 0;
    private static final int MSG_CHUNK = 1;
    /**
     * 1024 16-bit samples, about 23 ms at 44100 Hz.
     */
    private static final int CHUNK_SAMPLES = 1024;
    private static final int TONE_SAMPLES = 2 * Constants.SAMPLE_RATE;

    /**
     * Reused for every chunk: a blocking write has consumed it when it returns.
     */
    private final ByteBuffer chunk = ByteBuffer.allocateDirect(2 * CHUNK_SAMPLES).order(ByteOrder.nativeOrder());
    private volatile double volume = 1d;
    private Handler mHandler;
    private AudioTrack track;
    private double frequency;
    private int position;

    private final Thread thread = new Thread(() -> {
        Looper.prepare();
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_PLAY) {
                    begin((Integer) msg.obj);
                } else if (msg.what == MSG_CHUNK) {
                    writeChunk();
                }
            }
        };
        Looper.loop();
    });

    public void start() {
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    /**
     * A key offset from A3 starts its tone in place of the one playing; null stops it.
     */
    public void play(Integer noteToA3) {
        if (mHandler != null) {
            mHandler.obtainMessage(MSG_PLAY, noteToA3).sendToTarget();
        }
    }

    /**
     * From 0, silent, to 1.
     */
    public void setVolume(double volume) {
        this.volume = volume;
    }

    private void begin(Integer noteToA3) {
        mHandler.removeMessages(MSG_CHUNK);
        if (track == null) {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(Constants.SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(4 * CHUNK_SAMPLES)
                    .build();
        }
        if (noteToA3 == null) {
            track.pause();
            track.flush();
            return;
        }
        frequency = PitchManager.INSTANCE.getFrequence(noteToA3);
        position = 0;
        track.play();
        mHandler.sendEmptyMessage(MSG_CHUNK);
    }

    private void writeChunk() {
        ((Buffer) chunk).clear();
        double amplitude = volume * Short.MAX_VALUE;
        for (int i = 0; i < CHUNK_SAMPLES; i++, position++) {
            chunk.putShort((short) (amplitude * Math.sin(2 * Math.PI * frequency * position / Constants.SAMPLE_RATE)));
        }
        ((Buffer) chunk).flip();
        track.write(chunk, chunk.remaining(), AudioTrack.WRITE_BLOCKING);
        if (position < TONE_SAMPLES) {
            mHandler.sendEmptyMessage(MSG_CHUNK);
        }
    }
}
