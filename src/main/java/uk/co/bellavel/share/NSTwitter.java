/*
 * Shows a Twitter share dialog and sends the edited caption through the Socialize TwitterUtils
 * helpers. It sends a photo tweet when an image path is given and a text tweet otherwise. On the
 * photo path, the result goes to the Cordova callback in m_callback, and the screen name from the
 * response is cached in private preferences. getUserName reads that cache for the "Signed in as"
 * line. On the text path, success is shown as a toast, and cancel or error only go to the log.
 * Logout unlinks the account, blanks Twitter web cookies and wipes the cached preferences.
 */
package uk.co.bellavel.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.Toast;

import com.socialize.networks.PostData;
import com.socialize.networks.SocialNetwork;
import com.socialize.networks.SocialNetworkListener;
import com.socialize.networks.SocialNetworkPostListener;
import com.socialize.networks.twitter.PhotoTweet;
import com.socialize.networks.twitter.Tweet;
import com.socialize.networks.twitter.TwitterUtils;
import com.socialize.ui.dialog.SafeProgressDialog;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class NSTwitter {

    private static final String TAG = "NSTwitter";
    private static final String PrefsName = "nstwitter";
    /**
     * The same string names the field read from the response's "user" object and the preference
     * key the value is stored under.
     */
    private static final String ScreenNameKey = "screen_name";
    private static final String UserKey = "user";
    /**
     * Callback of the share request that created this instance. Only the photo branch of postTweet
     * sends it success or error.
     */
    private CallbackContext m_callback;

    public NSTwitter(final CallbackContext callback) {
        m_callback = callback;
    }

    public void showTweetSheet(final Context context, String title, int iconId, final String caption, final String picturePath) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setIcon(iconId);
        // Shown only when linked. The name is the screen name cached after the last successful
        // photo tweet, or empty if there has been none.
        if (TwitterUtils.isLinked(context)) {
            alert.setMessage(String.format("Signed in as %s", getUserName(context)));
        }
        // Set an EditText view to get user input
        final EditText input = new EditText(context);
        alert.setView(input);
        input.setText(caption);

        alert.setPositiveButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is read when Share is pressed, so the user's edits to the prefilled
                // caption are what gets sent.
                String value = input.getText().toString();
                postTweet(context, value, picturePath);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        // Logout appears only for a linked account. Besides unlinking, it blanks the web cookies
        // and clears every entry in the preference file, so the cached screen name is removed too.
        if (TwitterUtils.isLinked(context)) {
            alert.setNeutralButton("Logout", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    TwitterUtils.unlink(context);
                    clearCookies();
                    SharedPreferences prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.clear();
                    edit.commit();
                }
            });
        }
        alert.show();
    }

    private void postTweet(final Context context, final String caption, final String picturePath) {
        // The progress dialog is shown before the image is decoded, so a decoding failure
        // dismisses it too.
        final ProgressDialog progress = SafeProgressDialog.show(context, "", "Saving to Twitter...");
        // A non-null path selects the photo branch, which answers m_callback. A null path sends a
        // text tweet whose listener reports by toast and log.
        if (picturePath != null) {
            SocialNetworkPostListener listener = new SocialNetworkPostListener() {
                @Override
                public void onNetworkError(Activity parent, SocialNetwork socialNetwork, Exception error) {
                    progress.dismiss();
                    Log.e(TAG, "onNetworkError() - " + error.getMessage());
                    m_callback.error(error.getMessage());
                }

                @Override
                public void onCancel() {
                    progress.dismiss();
                    Log.i(TAG, "onCancel()");
                }

                @Override
                public void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject responseObject) {
                    // Caches user.screen_name from the post response for the next dialog. If
                    // either field is missing, the exception is only printed, and the dialog is
                    // still dismissed and success still reported.
                    try {
                        JSONObject user = responseObject.getJSONObject(UserKey);
                        String screenName = user.getString(ScreenNameKey);
                        SharedPreferences prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString(ScreenNameKey, screenName);
                        edit.commit();
                    } catch (JSONException error) {
                        error.printStackTrace();
                    }
                    progress.dismiss();
                    m_callback.success();
                }
            };

            // The cast requires an Activity. An IOException while encoding means nothing was sent,
            // so the catch closes the progress dialog and reports the error itself.
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                byte[] image = TwitterUtils.getImageForPost((Activity) context, bitmap, Bitmap.CompressFormat.PNG);
                PhotoTweet tweet = new PhotoTweet();
                tweet.setImageData(image);
                tweet.setText(caption);
                TwitterUtils.tweetPhoto((Activity) context, tweet, listener);
            } catch (IOException error) {
                progress.dismiss();
                Log.e(TAG, error.getMessage());
                m_callback.error(error.getMessage());
            }
        } else {
            Tweet tweet = new Tweet();
            tweet.setText(caption);
            SocialNetworkListener listener = new SocialNetworkListener() {
                @Override
                public void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject jsonData) {
                    progress.dismiss();
                    Toast.makeText(context, "Tweet sent", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "onAfterPost()");
                }

                @Override
                public void onCancel() {
                    progress.dismiss();
                    Log.i(TAG, "onCancel()");
                }

                @Override
                public void onNetworkError(Activity parent, SocialNetwork socialNetwork, Exception error) {
                    progress.dismiss();
                    Log.i(TAG, "onNetworkError() - " + error.getMessage());
                }

                @Override
                public boolean onBeforePost(Activity parent, SocialNetwork socialNetwork, PostData postData) {
                    Log.i(TAG, "onBeforePost()");
                    return false;
                }
            };
            TwitterUtils.tweet((Activity) context, tweet, listener);
        }
    }

    /**
     * Clears the session cookies from the shared WebView cookie store, then overwrites each listed
     * Twitter cookie name with an empty value.
     */
    private void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.setCookie("http://www.twitter.com",
                "_twitter_sess=; " +
                "auth_token_session=; " +
                "guest_id=; " +
                "k=; " +
                "remember_checked=; " +
                "secure_session=; " +
                "twll=");
    }

    public String getUserName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
        // Returns an empty string when no screen name has been cached, for example right after
        // logout.
        return prefs.getString(ScreenNameKey, "");
    }

}
