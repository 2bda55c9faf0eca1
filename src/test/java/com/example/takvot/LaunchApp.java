package com.example.takvot;

import android.content.Intent;
import android.view.View;

import base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on Robolectric as its host: launches MainActivity from the launcher intent and
 * takes it to resumed. Not a test: the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        View content = activity.findViewById(BaseActivity.CONTENT_ID);
        System.out.println("MainActivity running, content view: " + content
            + ", IME insets controller attached: "
            + (activity.imeInsetsController != null && activity.imeInsetsController.view == content));
    }
}
