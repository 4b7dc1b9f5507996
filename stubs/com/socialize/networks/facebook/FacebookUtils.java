// Stand-in for the Socialize SDK's FacebookUtils and the Facebook service behind it (see
// SocialNetwork): a post is answered with its new id, a get with the account's first name.
package com.socialize.networks.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.socialize.networks.SocialNetwork;
import com.socialize.networks.SocialNetworkPostListener;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class FacebookUtils {

    public static boolean isLinked(Context context) {
        return SocialNetwork.FACEBOOK.isLinked(context);
    }

    public static void unlink(Context context) {
        SocialNetwork.FACEBOOK.unlink(context);
    }

    public static byte[] getImageForPost(Activity context, Bitmap image, Bitmap.CompressFormat format) throws IOException {
        return SocialNetwork.compress(image, format);
    }

    public static void post(Activity context, String graphPath, Map<String, Object> postData, SocialNetworkPostListener listener) {
        String account = SocialNetwork.FACEBOOK.connect(context, listener);
        if (account != null) {
            byte[] photo = (byte[]) postData.get("photo");
            String post = String.format("post %s, caption \"%s\", image %d bytes", graphPath,
                    postData.get("caption"), photo == null ? 0 : photo.length);
            JSONObject response = new JSONObject(Map.of("id", account + "_" + System.currentTimeMillis()));
            SocialNetwork.FACEBOOK.send(context, post, response, listener);
        }
    }

    public static void get(Activity context, String graphPath, Map<String, Object> postData, SocialNetworkPostListener listener) {
        String account = SocialNetwork.FACEBOOK.connect(context, listener);
        if (account != null) {
            SocialNetwork.FACEBOOK.send(context, "get " + graphPath, new JSONObject(Map.of("first_name", account)), listener);
        }
    }
}
