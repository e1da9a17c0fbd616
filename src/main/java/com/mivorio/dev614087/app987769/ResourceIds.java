package com.mivorio.dev614087.app987769;

/**
 * Resource ids that the app's views read.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleable {
        /** aspectMatch, heightRatio, ratioViewId, widthRatio, at indices 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
