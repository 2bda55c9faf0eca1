/*
 * Robolectric tests of the ringtone and audio-file pickers, driven through MainActivity. Each test
 * starts a pick with a recording callback, takes the started intent from the shadow activity,
 * checks its request code and feeds back a result, after which the activity answers the callback.
 * The answers checked are maps for silence, the default sound, content sounds and copied audio
 * files; null on cancel or when the activity finishes with a request waiting; and error codes for
 * unsupported URIs and unreadable files. The static pending ringtone request is cleared after
 * every test so none leaks into the next.
 */
package com.example.takvot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import channel.ResultCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ringtone.RingtonePicker;

@RunWith(RobolectricTestRunner.class)
public class RingtonePickerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * JUnit builds a new test instance for each test, so answers never carry over between tests.
     */
    private final Answer answer = new Answer();

    /** Keeps the one answer a pick gets. */
    static final class Answer implements ResultCallback {
        /**
         * The marker "unanswered" tells a missing answer apart from a null answer, which cancel
         * gives.
         */
        Object value = "unanswered";
        /**
         * Stays null unless error is called.
         */
        String errorCode;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
        }
    }

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void clearPendingRequest() {
        // pendingResult is static, so without this a request left open by one test would still be
        // pending in the next.
        RingtonePicker.pendingResult = null;
    }

    /**
     * Returns the answer as a map, or null when it is null, the marker or anything else that is
     * not a map; error answers are read from answer.errorCode instead.
     */
    private Map<?, ?> pickRingtone(int resultCode, Uri picked) {
        activity.ringtonePicker.pickRingtone(answer);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(49050, started.requestCode);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.getAction());
        // The result always carries EXTRA_RINGTONE_PICKED_URI, even when picked is null, which the
        // silence test relies on.
        shadowOf(activity).receiveResult(started.intent, resultCode,
            new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        return answer.value instanceof Map ? (Map<?, ?>) answer.value : null;
    }

    private void pickAudio(int resultCode, Uri picked) {
        activity.ringtonePicker.pickAudioFile(answer);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(49049, started.requestCode);
        assertEquals("audio/*", started.intent.getType());
        // Puts the picked URI in the result's data, where ACTION_GET_CONTENT results carry it.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().setData(picked));
    }

    @Test
    public void silenceAnswersSilent() {
        // RESULT_OK with a null picked URI answers {silent: true}.
        assertEquals(Map.of("silent", true), pickRingtone(Activity.RESULT_OK, null));
    }

    @Test
    public void defaultSoundUnderAUserPrefixAnswersTheSettingsAlias() {
        // A settings URI with a user prefix "0@" and a query still counts as the default
        // notification sound, so the answer reports default and the plain settings alias rather
        // than the picked URI.
        Map<?, ?> result = pickRingtone(Activity.RESULT_OK, Uri.parse("content://0@settings/system/notification_sound?x=1"));
        assertEquals(true, result.get("default"));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), result.get("uri"));
        assertTrue(result.containsKey("title"));
    }

    @Test
    public void contentSoundAnswersUriAndTitle() {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Registers the sound with ShadowMediaPlayer; with it the answer carries the URI and the
        // title "7".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals(Map.of("uri", sound.toString(), "title", "7"), pickRingtone(Activity.RESULT_OK, sound));
    }

    @Test
    public void otherSchemeAnswersUnsupportedUri() {
        // A file URI is not accepted and is answered with the UNSUPPORTED_URI error.
        pickRingtone(Activity.RESULT_OK, Uri.parse("file:///sdcard/ding.ogg"));
        assertEquals("UNSUPPORTED_URI", answer.errorCode);
    }

    @Test
    public void cancelAnswersNull() {
        // Cancel answers success with null: both the helper's result and the raw value are null.
        assertNull(pickRingtone(Activity.RESULT_CANCELED, null));
        assertNull(answer.value);
        // Reset to the marker so that the audio cancel has to answer null on its own.
        answer.value = "unanswered";
        pickAudio(Activity.RESULT_CANCELED, null);
        assertNull(answer.value);
    }

    @Test
    public void audioFileIsCopiedIntoTheCache() throws Exception {
        Uri song = Uri.parse("content://com.example.files/song");
        // Serves three bytes and the display name song.mp3 for the picked URI.
        shadowOf(activity.getContentResolver()).registerInputStream(song, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(activity.getContentResolver()).setCursor(song, MainActivityTest.displayName("song.mp3"));
        pickAudio(Activity.RESULT_OK, song);

        Map<?, ?> result = (Map<?, ?>) answer.value;
        // The answer map holds the name taken from the display name and the path of the cached
        // copy.
        assertEquals("song.mp3", result.get("name"));
        File copy = new File((String) result.get("path"));
        // The copy sits directly in the cache directory, keeps the .mp3 ending and holds the same
        // three bytes.
        assertEquals(activity.getCacheDir(), copy.getParentFile());
        assertTrue(copy.getName().endsWith(".mp3"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void unreadableAudioFileAnswersPickRead() {
        // No stream is registered for this URI, so reading fails and the answer is the PICK_READ
        // error.
        pickAudio(Activity.RESULT_OK, Uri.parse("content://com.example.files/gone"));
        assertEquals("PICK_READ", answer.errorCode);
    }

    @Test
    public void finishingWithARequestWaitingAnswersNull() {
        activity.ringtonePicker.pickRingtone(answer);
        // Finishing and destroying the activity with a ringtone pick still open must answer null
        // rather than leave the callback unanswered.
        activity.finish();
        controller.destroy();
        assertNull(answer.value);
    }
}
