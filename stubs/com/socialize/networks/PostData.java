// Stand-in for the Socialize SDK's PostData: the values of a post about to be sent.
package com.socialize.networks;

import java.util.Map;

public class PostData {

    private final Map<String, Object> postValues;

    public PostData(Map<String, Object> postValues) {
        this.postValues = postValues;
    }

    public Map<String, Object> getPostValues() {
        return postValues;
    }
}
