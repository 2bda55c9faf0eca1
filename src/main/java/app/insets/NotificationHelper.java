/*
 * Static single-call wrappers around platform APIs. They cover two notification channels, a badge
 * counter and a spike channel, along with builders bound to those channel ids and a one-shot
 * vibration. They also cover UTF-8 file readers and writers, temp files with fixed name prefixes,
 * process control and a stream-to-file copy. The user-visible channel names and description
 * strings are in Russian.
 */
package app.insets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.VibrationEffect;

import com.example.takvot.SpikeUidtService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

import org.apache.tika.io.BoundedInputStream;

public abstract class NotificationHelper {

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void disableLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    /**
     * Hides these notifications on the lock screen.
     */
    public static void setSecretLockscreenVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
    }

    public static void setBadgeDescription(NotificationChannel channel) {
        // Sets the user-visible description shown in the channel's system settings.
        channel.setDescription("Число непрочитанных на значке приложения");
    }

    public static Notification.Builder createBadgeBuilder(Context context) {
        // This channel id must match the id in createBadgeChannel and getBadgeChannel; change all
        // three together.
        return new Notification.Builder(context, "takvot_icon_badge_v3");
    }

    public static Notification.Builder createSpikeBuilder(SpikeUidtService service) {
        // This channel id must match the id in createSpikeChannel and getSpikeChannel.
        return new Notification.Builder(service, "spike_uidt");
    }

    public static NotificationChannel createBadgeChannel() {
        // Minimum importance: posted without sound and shown minimized in the notification shade.
        return new NotificationChannel("takvot_icon_badge_v3", "Счётчик на ярлыке", NotificationManager.IMPORTANCE_MIN);
    }

    public static NotificationChannel getBadgeChannel(NotificationManager manager) {
        // Returns null if the channel has not been created yet.
        return manager.getNotificationChannel("takvot_icon_badge_v3");
    }

    public static VibrationEffect createOneShotVibration(long durationMillis) {
        // Uses the device's default strength; a duration that is not positive throws
        // IllegalArgumentException.
        return VibrationEffect.createOneShot(durationMillis, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static BufferedReader newBufferedReader(Path path) throws IOException {
        // Decodes as UTF-8; malformed bytes raise an exception on read rather than being replaced.
        return Files.newBufferedReader(path, StandardCharsets.UTF_8);
    }

    public static BufferedWriter newBufferedWriter(Path path, OpenOption[] openOptions) throws IOException {
        // With an empty options array the file is created if needed and truncated before writing.
        return Files.newBufferedWriter(path, StandardCharsets.UTF_8, openOptions);
    }

    public static Path createTempFileNamed(String suffix, FileAttribute[] attributes) throws IOException {
        // Created in the default temp directory with a random part between prefix and suffix; a
        // null suffix becomes ".tmp".
        return Files.createTempFile("apache-tika-", suffix, attributes);
    }

    public static Path createTempFileInDir(Path path, String suffix, FileAttribute[] attributes) throws IOException {
        // Same as above, but inside the given directory.
        return Files.createTempFile(path, "apache-tika-", suffix, attributes);
    }

    public static Path createForkJarTempFile(FileAttribute[] attributes) throws IOException {
        return Files.createTempFile("apache-tika-fork-", ".jar", attributes);
    }

    public static void enableBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void destroyProcess(Process process) {
        // Returns without waiting; call waitFor on the process to block until it has exited.
        process.destroyForcibly();
    }

    public static void inheritProcessError(ProcessBuilder processBuilder) {
        // The child's error stream goes straight to this process's error stream.
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
    }

    public static void copyStream(BoundedInputStream inputStream, Path path, CopyOption[] copyOptions) throws IOException {
        // Reads to the end of the stream; without REPLACE_EXISTING in the options, an existing
        // target throws FileAlreadyExistsException.
        Files.copy(inputStream, path, copyOptions);
    }

    public static NotificationChannel createSpikeChannel() {
        // Low importance: shown without sound.
        return new NotificationChannel("spike_uidt", "Спайк загрузки", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getSpikeChannel(NotificationManager manager) {
        // Returns null if the channel has not been created yet.
        return manager.getNotificationChannel("spike_uidt");
    }
}
