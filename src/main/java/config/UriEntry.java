/*
 * Immutable value that pairs an id with a Uri. It is created only through its Builder and compared
 * by both fields, so it can serve as a hash key or a set element.
 */
package config;

import android.net.Uri;

import java.util.Objects;

/**
 * An entry named by an id and a URI; two entries are equal when both match.
 */
public final class UriEntry {
    private final String id;
    private final Uri uri;

    private UriEntry(String id, Uri uri) {
        this.id = id;
        this.uri = uri;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UriEntry)) {
            return false;
        }
        UriEntry other = (UriEntry) obj;
        // Objects.equals makes null fields comparable: two entries with null ids and equal URIs
        // are equal.
        return Objects.equals(id, other.id) && Objects.equals(uri, other.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uri);
    }

    public enum Mode {
    }

    public static final class Builder {
        private String id;
        private Uri uri;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Fields left unset stay null. The builder can be changed and built again, and each build
         * gives a new entry.
         */
        public UriEntry build() {
            return new UriEntry(id, uri);
        }
    }
}
