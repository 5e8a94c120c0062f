package com.evletix.duetomadella.populer;

/**
 * Attribute sets of the app's own views.
 */
final class Attrs {
    private Attrs() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
