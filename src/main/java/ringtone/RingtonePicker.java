package ringtone;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import channel.ResultCallback;

import java.util.Objects;

/**
 * Starts the system ringtone picker (request 49050) and an audio-file picker (request 49049);
 * MainActivity.onActivityResult answers the stored callbacks. The ringtone request is static so it
 * outlives a recreated activity.
 */
public final class RingtonePicker {
    public static ResultCallback pendingResult;

    public final Activity activity;
    public ResultCallback pendingCallback;

    public RingtonePicker(Activity activity) {
        this.activity = activity;
    }

    public final void pickRingtone(ResultCallback result) {
        pendingResult = result;
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        activity.startActivityForResult(intent, 49050);
    }

    public final void pickAudioFile(ResultCallback callback) {
        pendingCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*");
        activity.startActivityForResult(intent, 49049);
    }

    /** The ringtone's title, or null when no ringtone can be had for the URI. */
    public final String resolveTitle(Uri uri) {
        Ringtone ringtone = RingtoneManager.getRingtone(activity, uri);
        return ringtone == null ? null : ringtone.getTitle(activity);
    }

    /**
     * Same scheme, host and path; the query and a user prefix such as "0@" in the authority are
     * ignored.
     */
    public static boolean isSameUri(Uri first, Uri second) {
        return Objects.equals(first.getScheme(), second.getScheme())
            && Objects.equals(first.getHost(), second.getHost())
            && Objects.equals(first.getPath(), second.getPath());
    }
}
