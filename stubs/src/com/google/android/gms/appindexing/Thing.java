// Stand-in for Google Play services' com.google.android.gms.appindexing.Thing: App Indexing is not
// served here (see the project notes, "Stand-ins"). Written from this project's callers only.
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * The page an action is about: its name and address.
 */
public class Thing {

    private final String name;
    private final Uri url;

    private Thing(String name, Uri url) {
        this.name = name;
        this.url = url;
    }

    @Override
    public String toString() {
        return name + " <" + url + ">";
    }

    public static class Builder {

        private String name;
        private Uri url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Thing build() {
            return new Thing(name, url);
        }
    }
}
