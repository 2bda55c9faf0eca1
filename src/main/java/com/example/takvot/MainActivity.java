package com.example.takvot;

import common.ApplyInsetsRunnable;

import base.BaseActivity;

import storage.JobStore;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import ringtone.RingtonePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

import kotlin.text.StringsKt;

import channel.ResultCallback;

import app.insets.FileShareUtils;
import app.insets.ImeInsetsController;
import app.insets.LayoutSizeWatcher;
import core.StartupTimer;
import app.insets.WindowInsetsRunnable;

import kotlin.Pair;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

/**
 * Activity that rewrites incoming share intents before the base class runs, wires IME inset
 * handling on API 30 and up, and answers the ringtone and audio-file picker requests.
 */
public final class MainActivity extends BaseActivity {
    public static final int NO_FLAGS = 0;

    public ImeInsetsController imeInsetsController;
    public boolean layoutListenerAttached;
    public RingtonePicker ringtonePicker;
    public boolean insetsEnabled;
    public JobStore jobStore;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Recorded first so the startup timer measures from the earliest point in onCreate.
        StartupTimer.launchStartNanos = SystemClock.elapsedRealtimeNanos();
        // Runs before super.onCreate so the intent is already rewritten when the base class
        // starts.
        handleShareIntent(getIntent());
        super.onCreate(savedInstanceState);
        ringtonePicker = new RingtonePicker(this);
        // Only the listeners are attached here; onResume requests the insets again.
        applyWindowInsets(false, false);
    }

    @Override
    public final void onDestroy() {
        ImeInsetsController controller = imeInsetsController;
        if (controller != null) {
            // Drops the controller's posted runnable so it cannot run after the activity is
            // destroyed.
            controller.view.removeCallbacks(controller.hideRunnable);
        }
        // A waiting ringtone request is answered with null only when the activity is finishing; on
        // a recreate the static pending result stays for the new instance.
        if (isFinishing() && ringtonePicker != null) {
            ResultCallback pending = RingtonePicker.pendingResult;
            if (pending != null) {
                // Cleared before answering so the callback is answered at most once.
                RingtonePicker.pendingResult = null;
                pending.success(null);
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Rewritten before setIntent so getIntent() later returns the rewritten extras.
        handleShareIntent(intent);
        setIntent(intent);
        super.onNewIntent(intent);
    }

    public final void handleShareIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Intents with any other action pass through untouched.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        switch (action) {
            case Intent.ACTION_SEND: {
                Uri sourceUri = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (sourceUri == null) {
                    break;
                }
                // The stream is replaced by the resolved URI; if none resolves, the extra is
                // removed rather than keeping the original.
                Uri sharedUri = FileShareUtils.resolveSharedUri(this, sourceUri, intent.getType());
                if (sharedUri == null) {
                    intent.removeExtra(Intent.EXTRA_STREAM);
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, sharedUri);
                }
                break;
            }
            case Intent.ACTION_SEND_MULTIPLE: {
                ArrayList<Uri> sourceUris = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (sourceUris == null) {
                    break;
                }
                String[] originalMimeTypes = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
                ArrayList<Uri> sharedUris = new ArrayList<>(sourceUris.size());
                ArrayList<String> sharedMimeTypes = new ArrayList<>(sourceUris.size());
                for (int i = 0; i < sourceUris.size(); i++) {
                    Uri sourceUri = sourceUris.get(i);
                    String declaredMimeType = originalMimeTypes == null
                        ? null
                        : ArraysKt.getOrNull(originalMimeTypes, i);
                    // A missing or blank declared type falls back to the intent's type
                    String mimeType = declaredMimeType == null || StringsKt.isBlank(declaredMimeType)
                        ? intent.getType()
                        : declaredMimeType;
                    Uri sharedUri = FileShareUtils.resolveSharedUri(this, sourceUri, mimeType);
                    if (sharedUri == null) {
                        // Unresolvable items are dropped, so sharedUris and sharedMimeTypes keep
                        // the same length, but indices may no longer match sourceUris.
                        continue;
                    }
                    sharedUris.add(sharedUri);
                    // A blank declared type is kept as given; only a null one takes the fallback
                    // type.
                    String sharedMimeType = declaredMimeType != null
                        ? declaredMimeType
                        : mimeType;
                    // Null becomes "" so there is exactly one type per kept URI.
                    sharedMimeTypes.add(sharedMimeType == null ? "" : sharedMimeType);
                }
                if (sharedUris.isEmpty()) {
                    intent.removeExtra(Intent.EXTRA_STREAM);
                } else {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedUris);
                }
                // Rewritten only if the sender supplied types; e.g. three streams with one
                // unresolvable leave two URIs and two types.
                if (originalMimeTypes != null) {
                    String[] sharedMimeTypeArray = sharedMimeTypes.toArray(new String[0]);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, sharedMimeTypeArray);
                }
                break;
            }
        }
        // Stored here too because onCreate calls this before super.onCreate.
        setIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Insets are re-requested on every resume, then again once the decor view has laid out.
        applyWindowInsets(true, false);
        getWindow().getDecorView().post(new WindowInsetsRunnable(this, 1));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        getWindow().getDecorView().post(new WindowInsetsRunnable(this, 0));
    }

    public final void applyWindowInsets(boolean requestApply, boolean retried) {
        // The insets animation callback needs API 30, so older versions do nothing.
        if (isDestroyed() || Build.VERSION.SDK_INT < 30) {
            return;
        }

        View contentView = findViewById(BaseActivity.CONTENT_ID);
        if (contentView == null) {
            // Content view not attached yet; post a deferred attempt
            if (!retried) {
                getWindow().getDecorView().post(new ApplyInsetsRunnable(this, requestApply, 5));
            }
            return;
        }

        ImeInsetsController controller = imeInsetsController;
        // A replaced content view gets a new controller; the old one's runnable is removed so it
        // does not touch the stale view.
        if (controller == null || controller.view != contentView) {
            if (controller != null) {
                controller.view.removeCallbacks(controller.hideRunnable);
            }
            controller = new ImeInsetsController(contentView);
            imeInsetsController = controller;
        }

        View rootView = controller.view;
        rootView.setWindowInsetsAnimationCallback(controller.animationCallback);
        rootView.setOnApplyWindowInsetsListener(controller.insetsListener);

        // Added at most once per activity instance, even if the content view changes later.
        if (contentView instanceof ViewGroup && !layoutListenerAttached) {
            layoutListenerAttached = true;
            ViewGroup container = (ViewGroup) contentView;
            container.addOnLayoutChangeListener(new LayoutSizeWatcher(this, container));
        }

        // Pending insets are applied before asking the view for a fresh dispatch.
        if (requestApply) {
            controller.applyPendingInsets();
            contentView.requestApplyInsets();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a picker every result goes to the base class.
        if (ringtonePicker == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Activity activity = ringtonePicker.activity;
        // Result of the system ringtone picker
        if (requestCode == 49050) {
            ResultCallback pending = RingtonePicker.pendingResult;
            if (pending == null) return;
            // Cleared first so a repeated result for the same request is ignored.
            RingtonePicker.pendingResult = null;
            if (resultCode != RESULT_OK) {
                pending.success(null);
                return;
            }
            Uri picked = data == null
                ? null
                : data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI means silence was chosen.
            if (picked == null) {
                Object result = MapsKt.mapOf(
                    new Pair("silent", true)
                );
                pending.success(result);
                return;
            }
            // Either form of the default notification sound is reported as the settings alias, so
            // callers get one stable value.
            boolean isDefaultNotification = RingtonePicker.isSameUri(picked, Settings.System.DEFAULT_NOTIFICATION_URI)
                || RingtonePicker.isSameUri(picked, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (isDefaultNotification) {
                Object result = MapsKt.mapOf(
                    new Pair("default", true),
                    new Pair("uri", Settings.System.DEFAULT_NOTIFICATION_URI.toString()),
                    new Pair("title", ringtonePicker.resolveTitle(Settings.System.DEFAULT_NOTIFICATION_URI))
                );
                pending.success(result);
                return;
            }
            // Only content URIs are accepted; other schemes are rejected with an error.
            if (!"content".equals(picked.getScheme())) {
                pending.error("UNSUPPORTED_URI", "Этот звук нельзя использовать", null);
                return;
            }
            try {
                // A failed grant is ignored and the URI is still returned.
                activity.getContentResolver().takePersistableUriPermission(
                    picked,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            } catch (Exception exception) {
            }
            Object result = MapsKt.mapOf(
                new Pair("uri", picked.toString()),
                new Pair("title", ringtonePicker.resolveTitle(picked))
            );
            pending.success(result);
            return;
        }
        // Request codes other than the two picker codes go to the base class.
        if (requestCode != 49049) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Audio file picked from storage: copied into the cache directory
        ResultCallback callback = ringtonePicker.pendingCallback;
        if (callback == null) return;
        ringtonePicker.pendingCallback = null;
        Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null) {
            callback.success(null);
            return;
        }
        try {
            String name = "audio";
            // Name comes from DISPLAY_NAME, else the last path segment, else "audio".
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    if (name == null) name = "audio";
                } else {
                    name = uri.getLastPathSegment();
                    if (name == null) name = "audio";
                }
            }
            String extension = StringsKt.substringAfterLast(name, '.', "audio");

            // The nanoTime suffix keeps successive picks apart, e.g. "picked_audio_123456789.mp3".
            File target = new File(
                activity.getCacheDir(),
                "picked_audio_" + System.nanoTime() + "." + extension
            );

            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                // A null stream becomes an exception so it reaches the PICK_READ error.
                if (input == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                try (FileOutputStream output = new FileOutputStream(target)) {
                    ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                }
            }
            Object result = MapsKt.mapOf(
                new Pair("path", target.getAbsolutePath()),
                new Pair("name", name)
            );
            callback.success(result);
        } catch (Exception exception) {
            callback.error("PICK_READ", "Не удалось прочитать файл", exception.getMessage());
        }
    }
}
