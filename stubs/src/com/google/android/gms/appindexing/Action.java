// Stand-in for Google Play services' com.google.android.gms.appindexing.Action: App Indexing is
// not served here (see the project notes, "Stand-ins"). Written from this project's callers only.
package com.google.android.gms.appindexing;

/**
 * Something the user does with a page, e.g. views it.
 */
public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private final String type;
    private final Thing object;
    private final String actionStatus;

    private Action(String type, Thing object, String actionStatus) {
        this.type = type;
        this.object = object;
        this.actionStatus = actionStatus;
    }

    @Override
    public String toString() {
        return type + " " + object + " " + actionStatus;
    }

    public static class Builder {

        private final String type;
        private Thing object;
        private String actionStatus;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            this.actionStatus = actionStatus;
            return this;
        }

        public Action build() {
            return new Action(type, object, actionStatus);
        }
    }
}
