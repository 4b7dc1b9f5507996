// Stand-in for the Socialize SDK's TwitterUtils and the Twitter service behind it (see
// SocialNetwork): a tweet is answered with its text and the account's screen name.
package com.socialize.networks.twitter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.socialize.networks.PostData;
import com.socialize.networks.SocialNetwork;
import com.socialize.networks.SocialNetworkListener;
import com.socialize.networks.SocialNetworkPostListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TwitterUtils {

    public static boolean isLinked(Context context) {
        return SocialNetwork.TWITTER.isLinked(context);
    }

    public static void unlink(Context context) {
        SocialNetwork.TWITTER.unlink(context);
    }

    public static byte[] getImageForPost(Activity context, Bitmap image, Bitmap.CompressFormat format) throws IOException {
        return SocialNetwork.compress(image, format);
    }

    public static void tweetPhoto(Activity context, PhotoTweet tweet, SocialNetworkPostListener listener) {
        String account = SocialNetwork.TWITTER.connect(context, listener);
        if (account != null) {
            String post = String.format("photo tweet, text \"%s\", image %d bytes", tweet.getText(), tweet.getImageData().length);
            SocialNetwork.TWITTER.send(context, post, response(tweet.getText(), account), listener);
        }
    }

    /** Asks the listener's onBeforePost first, and sends only when it returns false. */
    public static void tweet(Activity context, Tweet tweet, SocialNetworkListener listener) {
        String account = SocialNetwork.TWITTER.connect(context, listener);
        if (account != null) {
            PostData post = new PostData(new HashMap<String, Object>());
            post.getPostValues().put("status", tweet.getText());
            if (!listener.onBeforePost(context, SocialNetwork.TWITTER, post)) {
                String text = String.valueOf(post.getPostValues().get("status"));
                SocialNetwork.TWITTER.send(context, "tweet, text \"" + text + "\"", response(text, account), listener);
            }
        }
    }

    private static JSONObject response(String text, String account) {
        return new JSONObject(Map.of("text", text, "user", Map.of("screen_name", account)));
    }
}
