/*
 * Stand-in: a plain replacement for the Facebook SDK class of the same name, with only the members
 * this app calls (Builder().setApplinkUrl(String).build()). It just holds the app link URL, which
 * getApplinkUrl() gives back (for tests).
 */
package com.facebook.share.model;

public final class AppInviteContent {

    private final String mApplinkUrl;

    private AppInviteContent(Builder builder) {
        mApplinkUrl = builder.mApplinkUrl;
    }

    public String getApplinkUrl() {
        return mApplinkUrl;
    }

    public static class Builder {

        private String mApplinkUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            mApplinkUrl = applinkUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
