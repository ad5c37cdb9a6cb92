// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.ImageContent.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class ImageContent extends ChatContent {
    private ImageUrl imageUrl;

    public ImageUrl getImageUrl() {
        return imageUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private ImageUrl imageUrl;

        public Builder imageUrl(ImageUrl imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder copy(ImageContent o) {
            this.imageUrl = o.getImageUrl();
            return this;
        }

        public ImageContent build() {
            ImageContent o = new ImageContent();
            o.imageUrl = imageUrl;
            return o;
        }
    }
}
