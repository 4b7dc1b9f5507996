/*
 * Shows a Facebook share dialog and posts the edited caption to the user's photos through the
 * Socialize FacebookUtils helpers, with a PNG photo if a path is given. The Share button runs
 * postPhoto, which reports the result on the Cordova callback held in m_callback. After a
 * successful post, getMe fetches the profile and caches the first name in private shared
 * preferences. getUserName reads that cache for the "Signed in as" line of a later dialog. The
 * context must be an Activity, because the posting helpers cast it.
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
import android.widget.EditText;

import com.socialize.ConfigUtils;
import com.socialize.networks.SocialNetwork;
import com.socialize.networks.SocialNetworkPostListener;
import com.socialize.networks.facebook.FacebookUtils;
import com.socialize.ui.dialog.SafeProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class NSFacebook {

    private static final String TAG = "NSFacebook";
    /**
     * getMe writes the cached first name under this file and key, and getUserName reads it back,
     * so both must use the same pair.
     */
    private static final String PrefsName = "nsfacebook";
    private static final String UserNameKey = "user_name";
    /**
     * Callback of the share request that created this instance: postPhoto sends it success after a
     * post, or error on a network or image failure.
     */
    private CallbackContext m_callback;

    public NSFacebook(final Context context, final CallbackContext callback) {
        m_callback = callback;
        ConfigUtils.getConfig(context).setFacebookSingleSignOnEnabled(false);
    }

    public void showFacebookDialog(final Context context, String title, int iconId, final String caption, final String picturePath) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setIcon(iconId);
        // The account line appears only when already linked, and the name comes from the cache
        // that getMe fills.
        if (FacebookUtils.isLinked(context)) {
            alert.setMessage(String.format("Signed in as %s", getUserName(context)));
        }
        // Set an EditText view to get user input
        final EditText input = new EditText(context);
        alert.setView(input);
        input.setText(caption);

        alert.setPositiveButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                postPhoto(context, value, picturePath);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        // Logout is offered only to a linked account, and unlinking leaves the cached first name
        // in place.
        if (FacebookUtils.isLinked(context)) {
            alert.setNeutralButton("Logout", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    FacebookUtils.unlink(context);
                }
            });
        }
        alert.show();
    }
    
    private void postPhoto(final Context context, final String caption, final String picturePath) {
        try {
            Map<String, Object> postData = new HashMap<String, Object>();
            // With a null path only "caption" is sent, so the post carries text alone.
            if (picturePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                // The cast requires an Activity. An IOException here jumps to the catch below
                // before any progress dialog exists, so no post is sent.
                byte[] imageData = FacebookUtils.getImageForPost((Activity) context, bitmap, Bitmap.CompressFormat.PNG);
                postData.put("photo", imageData);
            }
            postData.put("caption", caption);
            // Each of the three listener paths dismisses this dialog, so it closes on success,
            // error or cancel.
            final ProgressDialog progress = SafeProgressDialog.show(context, "", "Saving to Facebook...");
            FacebookUtils.post((Activity) context, "me/photos", postData, new SocialNetworkPostListener() {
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
                    // Success is reported before the profile lookup starts, so the caller's result
                    // does not wait on the second request.
                    progress.dismiss();
                    m_callback.success();
                    getMe(context);
                }
            });
        } catch (IOException error) {
            Log.e(TAG, error.getMessage());
            m_callback.error(error.getMessage());
        }
    }

    /**
     * Fetches the "me" profile to cache its first_name for the dialog's signed-in line. Errors and
     * cancels do nothing, so any older cached name stays.
     */
    private void getMe(final Context context) {
        FacebookUtils.get((Activity) context, "me", null, new SocialNetworkPostListener() {
            @Override
            public void onNetworkError(Activity parent, SocialNetwork socialNetwork, Exception error) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject responseObject) {
                // If first_name is missing, the JSONException is only logged and name stays null,
                // which is then written to the preference.
                String name = null;
                try {
                    name = responseObject.getString("first_name");
                } catch (JSONException error) {
                    Log.e(TAG, error.getMessage());
                }
                SharedPreferences prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(UserNameKey, name);
                edit.commit();
                Log.i(TAG, "onAfterPost() - first_name " + name);
            }
        });
    }

    public String getUserName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
        // Returns an empty string when no name has been stored yet.
        return prefs.getString(UserNameKey, "");
    }

}
