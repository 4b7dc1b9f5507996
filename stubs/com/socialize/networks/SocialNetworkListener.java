// Stand-in for the Socialize SDK's SocialNetworkListener: a post's outcome, and onBeforePost, which
// sees the post before it is sent and returns true to stop the send.
package com.socialize.networks;

import android.app.Activity;

public interface SocialNetworkListener extends SocialNetworkPostListener {

    boolean onBeforePost(Activity parent, SocialNetwork socialNetwork, PostData postData);
}
