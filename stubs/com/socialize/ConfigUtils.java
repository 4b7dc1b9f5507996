// Stand-in for the Socialize SDK's ConfigUtils. The stand-in signs in through no installed app, so
// the single sign-on flag is only kept.
package com.socialize;

import android.content.Context;

public class ConfigUtils {

    private static final SocializeConfig config = new SocializeConfig();

    public static SocializeConfig getConfig(Context context) {
        return config;
    }

    public static class SocializeConfig {

        private boolean facebookSingleSignOnEnabled = true;

        public void setFacebookSingleSignOnEnabled(boolean enabled) {
            facebookSingleSignOnEnabled = enabled;
        }
    }
}
