package app.insets;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

/**
 * Copies shared content into the app's cache so the shared item stays readable after the sender's
 * grant ends.
 */
public final class FileShareUtils {
    /**
     * The file URI of a cached copy of a content: item, named from its display name; null when
     * the item is not content:, or can't be opened or read.
     */
    public static Uri resolveSharedUri(Context context, Uri uri, String mimeType) {
        if (!"content".equals(uri.getScheme())) return null;
        File target = null;
        try {
            String name = null;
            try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            }
            if (name == null) name = uri.getLastPathSegment();
            if (name == null) name = "shared";
            // The nanoTime prefix keeps items with the same name apart; getName drops any folders
            // the sender put in the name.
            target = new File(context.getCacheDir(), "shared_" + System.nanoTime() + "_" + new File(name).getName());
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) return null;
                try (FileOutputStream output = new FileOutputStream(target)) {
                    ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                }
            }
            return Uri.fromFile(target);
        } catch (Exception exception) {
            if (target != null) target.delete();
            return null;
        }
    }
}
