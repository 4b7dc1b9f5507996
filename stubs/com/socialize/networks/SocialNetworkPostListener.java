// Stand-in for the Socialize SDK's SocialNetworkPostListener: the outcome of a post or get.
package com.socialize.networks;

import android.app.Activity;

import org.json.JSONObject;

public interface SocialNetworkPostListener {

    void onNetworkError(Activity context, SocialNetwork network, Exception error);

    void onCancel();

    void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject responseObject);
}
