/*
 * Stand-in for the mobile ads SDK's AdRequest, which is not rebuilt here: the builder only takes
 * the calls the app makes, and the request it builds carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
