// Stand-in for the Socialize SDK's SocialNetwork, and for the Facebook and Twitter services and
// their sign-in behind it. A network's linked account is kept in the app's preferences; signing in
// takes the account named by the system property "socialize.account" and is cancelled where none is
// set. The service logs each post as one line under the tag "Socialize" and answers with a response
// built from the post and the account.
package com.socialize.networks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public enum SocialNetwork {
    FACEBOOK, TWITTER;

    private static final String TAG = "Socialize";
    private static final String PrefsName = "socialize";

    public boolean isLinked(Context context) {
        return prefs(context).contains(name());
    }

    public void unlink(Context context) {
        prefs(context).edit().remove(name()).commit();
    }

    /**
     * Checks the device's network, then signs in where this network is not linked. Returns the
     * linked account, or null once the listener has been told of the network error or the cancel.
     */
    public String connect(Activity activity, SocialNetworkPostListener listener) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            listener.onNetworkError(activity, this, new IOException("No network connection"));
            return null;
        }
        SharedPreferences prefs = prefs(activity);
        if (!prefs.contains(name())) {
            String account = System.getProperty("socialize.account");
            if (account == null || account.isEmpty()) {
                listener.onCancel();
                return null;
            }
            prefs.edit().putString(name(), account).commit();
        }
        return prefs.getString(name(), null);
    }

    /** Sends a post, described for the log, to the service, which answers with the response. */
    public void send(Activity activity, String post, JSONObject response, SocialNetworkPostListener listener) {
        Log.i(TAG, this + " " + post);
        listener.onAfterPost(activity, this, response);
    }

    public static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        if (bitmap == null) {
            throw new IOException("No image to post");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(format, 100, output);
        return output.toByteArray();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
    }
}
