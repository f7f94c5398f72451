/*
 * Keeps the selected page of the keys pager in a SavedStateHandle so it survives configuration
 * change or process death. write copies that same value into a Bundle under the same key.
 */
package com.evvovex.pianotuner;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

/**
 * View model for the activity state to be saved during configuration change or
 * process death.
 */
public class ActivityState extends ViewModel {

    private static final String KEYS_PAGE = "KEYS_PAGE";

    private final SavedStateHandle savedStateHandle;

    public ActivityState(@NonNull final SavedStateHandle savedStateHandle) {
        this.savedStateHandle = savedStateHandle;
    }

    public void write(@NonNull final Bundle bundle) {
        bundle.putInt(KEYS_PAGE, getKeysPagerPage());
    }

    public int getKeysPagerPage() {
        // Falls back to page 0 when the key was never set, so a fresh start opens the first page.
        return savedStateHandle.contains(KEYS_PAGE) ?
                savedStateHandle.get(KEYS_PAGE) : 0;
    }

    public void setKeysPagerPage(final int page) {
        savedStateHandle.set(KEYS_PAGE, page);
    }
}
