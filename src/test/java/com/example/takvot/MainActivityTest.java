/*
 * Robolectric tests of MainActivity at launch and when it receives shared content. Shared items
 * are served by registering byte streams and display-name cursors on the shadow content resolver;
 * a test then launches with, or later delivers, a send intent and checks that the activity's own
 * intent now carries file URIs to cached copies in place of the content URIs, with unreadable
 * items dropped. One test also checks that the IME insets controller is bound to the content view
 * and consumes insets while the keyboard animates.
 */
package com.example.takvot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import base.BaseActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Its shadow serves the registered streams and cursors for the fake sender's URIs.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Makes a content URI under a fake sender authority readable with the given text; a URI never
     * registered here has no stream, which is how the multiple-send test makes one item
     * unreadable.
     */
    private Uri readable(String path, String text) {
        Uri uri = Uri.parse("content://com.example.sender/" + path);
        shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        return uri;
    }

    /** A cursor with one row holding the display name. */
    static BaseCursor displayName(String name) {
        // The try-with-resources in the share copy closes the cursor, so close is overridden to do
        // nothing.
        return new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return name;
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Checks that the URI is a file URI and returns the copied file's text, such as "report body".
     */
    static String read(Uri uri) throws Exception {
        assertEquals("file", uri.getScheme());
        return new String(Files.readAllBytes(new File(uri.getPath()).toPath()));
    }

    @Test
    public void launchAttachesInsetsControllerAndListenersToContentView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = activity.findViewById(BaseActivity.CONTENT_ID);
        // Identity check: the controller is bound to the exact view found by the content id.
        assertSame(content, activity.imeInsetsController.view);

        // The animation callback flags the IME animation, then the insets listener consumes.
        content.dispatchWindowInsetsAnimationPrepare(new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 200));
        assertTrue(activity.imeInsetsController.imeVisible);
        WindowInsets insets = new WindowInsets.Builder().build();
        // Empty insets built here; the listener returns CONSUMED and stores this same object.
        assertSame(WindowInsets.CONSUMED, content.dispatchApplyWindowInsets(insets));
        assertSame(insets, activity.imeInsetsController.lastInsets);
    }

    @Test
    public void sendIsReplacedByCachedCopyNamedFromDisplayName() throws Exception {
        Uri shared = readable("doc/1", "report body");
        shadowOf(resolver).setCursor(shared, displayName("report.pdf"));
        // A single-item send whose URI ends in "doc/1" while its display name is report.pdf.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, shared);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();

        // Launching rewrote EXTRA_STREAM on the activity's intent to point at the cached copy.
        Uri copy = activity.getIntent().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The copy is named from the cursor's display name, not from the URI's last segment "1".
        assertTrue(copy.getPath().endsWith("report.pdf"));
        assertEquals("report body", read(copy));
    }

    @Test
    public void sendMultipleDropsUnreadableItemsAndKeepsTypesInLine() throws Exception {
        // The middle URI is never registered, so it has no stream and is expected to be dropped.
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(
            readable("a.txt", "first"), Uri.parse("content://com.example.sender/missing"), readable("c.bin", "third")));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"text/plain", "image/png", " "});

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivered through onNewIntent after launch; the assertions read getIntent, so the
        // rewritten new intent has to become the activity's intent.
        activity.onNewIntent(send);

        ArrayList<Uri> copies = activity.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // Two copies remain, a.txt and c.bin, in their original order.
        assertEquals(2, copies.size());
        assertEquals("first", read(copies.get(0)));
        assertEquals("third", read(copies.get(1)));
        // The blank declared type is kept as given.
        assertArrayEquals(new String[] {"text/plain", " "}, activity.getIntent().getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }
}
