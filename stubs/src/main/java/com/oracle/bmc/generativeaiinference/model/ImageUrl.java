// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.ImageUrl.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class ImageUrl {
    private String url;
    private Detail detail;

    public enum Detail {
        Auto, High, Low;

        /**
         * Any unmatched key, null included, falls back to Auto in this stub; the SDK enum does not
         * map unknown keys to Auto.
         */
        public static Detail create(String key) {
            for (Detail d : values()) {
                if (d.name().equalsIgnoreCase(key)) {
                    return d;
                }
            }
            return Auto;
        }
    }

    public String getUrl() {
        return url;
    }

    public Detail getDetail() {
        return detail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String url;
        private Detail detail;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder detail(Detail detail) {
            this.detail = detail;
            return this;
        }

        public Builder copy(ImageUrl o) {
            this.url = o.getUrl();
            this.detail = o.getDetail();
            return this;
        }

        public ImageUrl build() {
            ImageUrl o = new ImageUrl();
            o.url = url;
            o.detail = detail;
            return o;
        }
    }
}
