/*
 * Plain stand-in for an ad-service request; it asks for nothing over the network.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
