// Stand-in for the Socialize SDK's PhotoTweet: a tweet with an image.
package com.socialize.networks.twitter;

public class PhotoTweet extends Tweet {

    private byte[] imageData;

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public byte[] getImageData() {
        return imageData;
    }
}
