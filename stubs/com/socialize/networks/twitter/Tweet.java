// Stand-in for the Socialize SDK's Tweet: a text tweet.
package com.socialize.networks.twitter;

public class Tweet {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
