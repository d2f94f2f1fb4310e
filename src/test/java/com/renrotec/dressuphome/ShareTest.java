/*
 * Tests the share dialog. Email starts a chooser wrapping an ACTION_SEND with a subject, a text
 * and the picture of the view attached. Facebook asks for publish_actions and uploads the same
 * picture bytes. A picture path that cannot be written gives the unable_to_post error. The picture
 * is social.png in the cache path; share opens the social dialog and taps the chosen button.
 */
package com.renrotec.dressuphome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.facebook.Session;
import com.renrotec.dressuphome.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class ShareTest extends GameTestBase {

    @Before
    public void noFacebookSession() {
        // The active session is cleared before each test, so the Facebook test sees only a session
        // the share itself opened.
        Session.setActiveSession(null);
    }

    @Test
    public void emailAttachesAPictureOfTheView() throws Exception {
        startGame();
        share(R.id.email);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The share starts the chooser asynchronously, so the test waits until a started
                // activity is recorded.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.pic_for_you), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Android"));
        Uri picture = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must point at the same cache file the picture is written to.
        assertEquals(picture(), new File(picture.getPath()));
        byte[] png = Files.readAllBytes(picture().toPath());
        // The first four bytes must be the PNG signature, 0x89 followed by P, N and G.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void facebookUploadsThePicture() throws Exception {
        startGame();
        share(R.id.facebook);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Session.getActiveSession() != null && !Session.getActiveSession().getUploadedPhotos().isEmpty();
            }
        });
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        assertArrayEquals(Files.readAllBytes(picture().toPath()), Session.getActiveSession().getUploadedPhotos().get(0));
    }

    @Test
    public void pictureThatCantBeWrittenCantBePosted() throws Exception {
        startGame();
        // A folder where the picture goes: it can be neither written nor read.
        assertTrue(picture().mkdirs());
        share(R.id.facebook);
        waitForError();
        assertEquals(activity.getString(R.string.unable_to_post), errorMessage());
    }

    private void share(int way) throws Exception {
        tap(R.id.share_social);
        // way is the id of the button pressed in SocialDialogFragment, R.id.email or
        // R.id.facebook.
        dialog("SocialDialogFragment").getDialog().findViewById(way).performClick();
        settle();
    }

    private File picture() {
        return new File(PathUtils.getCachePath(activity), "social.png");
    }
}
