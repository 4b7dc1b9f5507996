/*
 * Tests the share plugin's "alive" and "share" actions on Robolectric, where native graphics mode
 * lets the written PNG decode into a real bitmap. Before each test, setUp writes an 8x8 image to
 * pics/a.png under external storage and names "Alice" as the account that sign-in will take. Each
 * share returns the dialog it showed; the tests edit its field, press its buttons, and then read
 * the callback's outcome and the posts logged under the tag "Socialize". A signed-in account lasts
 * in the app's preferences for the rest of a test, so a second share of the same network shows it
 * and offers logout.
 */
package uk.co.bellavel.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PNSharePluginTest {

    private Activity activity;
    private PNSharePlugin plugin;
    private CallbackContext callback;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new PNSharePlugin();
        plugin.cordova = () -> activity;
        // Written through Environment so the plugin finds it under the same storage root; mkdirs
        // creates the "pics" folder first.
        File image = new File(Environment.getExternalStorageDirectory(), "pics/a.png");
        image.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        // Sign-in reads this property; with it cleared, sign-in is cancelled, as
        // errorsAnswerTheCallbackOrNothing relies on.
        System.setProperty("socialize.account", "Alice");
    }

    @After
    public void tearDown() {
        // A system property is shared by the whole JVM, so it is cleared to keep it out of later
        // tests.
        System.clearProperty("socialize.account");
    }

    @Test
    public void aliveAnswersSuccessAndOtherActionsReturnFalse() throws Exception {
        callback = new CallbackContext();
        assertTrue(plugin.execute("alive", new JSONArray(), callback));
        assertEquals("success", callback.getOutcome());
        assertFalse(plugin.execute("nosuch", new JSONArray(), new CallbackContext()));
    }

    @Test
    public void facebookPostsTheEditedCaptionAndImageThenOffersLogout() throws Exception {
        // Nothing is linked yet, so the message is empty and the field holds the caption "Hello"
        // from the arguments.
        AlertDialog dialog = share(0, "pics/a.png");
        assertEquals("Facebook", shadowOf(dialog).getTitle());
        assertEquals("", shadowOf(dialog).getMessage().toString());
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals("Hello", field.getText().toString());
        field.setText("Hello there");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("success", callback.getOutcome());
        // The PNG's compressed size is not fixed, so the pattern accepts any count of one or more
        // bytes but not 0, which proves an image was attached.
        assertTrue(sent().get(0).matches("FACEBOOK post me/photos, caption \"Hello there\", image [1-9][0-9]* bytes"));

        dialog = share(0, "pics/a.png");
        // The first post linked Alice in preferences; the neutral button then logs out.
        assertEquals("Signed in as Alice", shadowOf(dialog).getMessage());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        dialog = share(0, "pics/a.png");
        assertEquals("", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void twitterTweetsThePhotoAndLogoutClearsTheScreenName() throws Exception {
        AlertDialog dialog = share(1, "pics/a.png");
        assertEquals("Twitter", shadowOf(dialog).getTitle());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("success", callback.getOutcome());
        assertTrue(sent().get(0).matches("TWITTER photo tweet, text \"Hello\", image [1-9][0-9]* bytes"));

        dialog = share(1, "pics/a.png");
        assertEquals("Signed in as Alice", shadowOf(dialog).getMessage());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        // After logout the Twitter screen name is expected to be empty.
        assertEquals("", new NSTwitter(callback).getUserName(activity));
        dialog = share(1, "pics/a.png");
        assertEquals("", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void captionOnlyPostsTheTextAlone() throws Exception {
        callback = new CallbackContext();
        // A null image path posts the caption alone, which the Facebook post reports as 0 image
        // bytes.
        new NSFacebook(activity, callback).showFacebookDialog(activity, "Facebook", 0, "Just text", null);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("success", callback.getOutcome());
        assertEquals("FACEBOOK post me/photos, caption \"Just text\", image 0 bytes", sent().get(0));

        CallbackContext tweetCallback = new CallbackContext();
        new NSTwitter(tweetCallback).showTweetSheet(activity, "Twitter", 0, "Just text", null);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // A text-only tweet is expected to answer with a toast and to leave the callback
        // unanswered.
        assertEquals("Tweet sent", ShadowToast.getTextOfLatestToast());
        assertNull(tweetCallback.getOutcome());
        // Reads the last line logged, since the Facebook post above was logged first.
        assertEquals("TWITTER tweet, text \"Just text\"", sent().get(sent().size() - 1));
    }

    @Test
    public void errorsAnswerTheCallbackOrNothing() throws Exception {
        // A path that climbs out of storage is refused before any dialog is shown.
        assertNull(share(0, "a/../../x"));
        assertEquals("error: Invalid image path", callback.getOutcome());

        // A missing file still shows the dialog; the error only comes when the post needs the
        // image bytes.
        press(share(1, "pics/none.png"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("error: No image to post", callback.getOutcome());

        System.clearProperty("socialize.account");
        press(share(1, "pics/a.png"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(callback.getOutcome());
        assertTrue(sent().isEmpty());

        // With no active network, sign-in reports a network error and nothing is logged.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        press(share(0, "pics/a.png"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("error: No network connection", callback.getOutcome());
        assertTrue(sent().isEmpty());
    }

    /**
     * Each call makes a new callback, so the callback field always belongs to the latest share.
     * The dialog returned is the latest one shown in the test, and is null only when no dialog has
     * been shown at all.
     */
    private AlertDialog share(int service, String imagePath) throws Exception {
        callback = new CallbackContext();
        JSONArray args = new JSONArray().put(service).put("Hello").put(1).put(imagePath);
        assertTrue(plugin.execute("share", args, callback));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the main-thread work that the click queued, so the outcome is set before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the messages logged under "Socialize" in the order they were logged.
     */
    private static List<String> sent() {
        List<String> posts = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Socialize")) {
            posts.add(item.msg);
        }
        return posts;
    }
}
