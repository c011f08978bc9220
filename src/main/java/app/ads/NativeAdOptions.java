/*
 * Immutable set of native ad options built through NativeAdOptionsBuilder. Callers chain the
 * builder's setters, each of which returns the same builder, then call build. build hands the
 * builder to the constructor, which copies every field through the builder's static read methods.
 * Later setter calls on the builder therefore do not change options already built. The
 * VideoOptions reference is shared rather than copied, though.
 */
package app.ads;

import adapi.VideoOptions;

public final class NativeAdOptions {
    private final boolean requestMultipleImages;
    private final int adChoicesPlacement;
    private final int mediaAspectRatio;
    private final VideoOptions videoOptions;
    private final boolean startMuted;
    private final int imageOrientation;
    private final boolean returnUrlsForImageAssets;

    /**
     * Every value is taken from the builder at construction time. No value is checked, so any int
     * passes through unchanged.
     */
    NativeAdOptions(NativeAdOptionsBuilder builder, BuilderMarker marker) {
        requestMultipleImages = NativeAdOptionsBuilder.readRequestMultipleImages(builder);
        adChoicesPlacement = NativeAdOptionsBuilder.readAdChoicesPlacement(builder);
        mediaAspectRatio = NativeAdOptionsBuilder.readMediaAspectRatio(builder);
        startMuted = NativeAdOptionsBuilder.readStartMuted(builder);
        imageOrientation = NativeAdOptionsBuilder.readImageOrientation(builder);
        videoOptions = NativeAdOptionsBuilder.readVideoOptions(builder);
        returnUrlsForImageAssets = NativeAdOptionsBuilder.readReturnUrls(builder);
    }

    public int getImageOrientation() {
        return imageOrientation;
    }

    public int getAdChoicesPlacement() {
        return adChoicesPlacement;
    }

    public int getMediaAspectRatio() {
        return mediaAspectRatio;
    }

    public VideoOptions getVideoOptions() {
        return videoOptions;
    }

    public boolean isStartMuted() {
        return startMuted;
    }

    public boolean shouldRequestMultipleImages() {
        return requestMultipleImages;
    }

    public final boolean shouldReturnUrlsForImageAssets() {
        return returnUrlsForImageAssets;
    }

    /**
     * Defaults are: multiple images off, ad choices placement -1, media aspect ratio 0, start
     * muted off, image orientation 1, return URLs off, and video options null. A builder may be
     * reused, since each build takes a fresh snapshot. Building, changing one setter and building
     * again gives two independent option objects.
     */
    public static final class NativeAdOptionsBuilder {
        private boolean requestMultipleImages = false;
        private int adChoicesPlacement = -1;
        private int mediaAspectRatio = 0;
        private VideoOptions videoOptions;
        private boolean startMuted = false;
        private int imageOrientation = 1;
        private boolean returnUrlsForImageAssets = false;

        /**
         * The constructor reads every builder field through these static readers. A new field
         * therefore needs both a reader here and a matching read in the constructor.
         */
        static int readImageOrientation(NativeAdOptionsBuilder builder) {
            return builder.imageOrientation;
        }

        static int readAdChoicesPlacement(NativeAdOptionsBuilder builder) {
            return builder.adChoicesPlacement;
        }

        static int readMediaAspectRatio(NativeAdOptionsBuilder builder) {
            return builder.mediaAspectRatio;
        }

        static VideoOptions readVideoOptions(NativeAdOptionsBuilder builder) {
            return builder.videoOptions;
        }

        static boolean readStartMuted(NativeAdOptionsBuilder builder) {
            return builder.startMuted;
        }

        static boolean readRequestMultipleImages(NativeAdOptionsBuilder builder) {
            return builder.requestMultipleImages;
        }

        static boolean readReturnUrls(NativeAdOptionsBuilder builder) {
            return builder.returnUrlsForImageAssets;
        }

        /**
         * Example: new NativeAdOptionsBuilder().setStartMuted(true).build() yields startMuted
         * true, with every other value at its default.
         */
        public NativeAdOptions build() {
            return new NativeAdOptions(this, null);
        }

        public NativeAdOptionsBuilder setImageOrientation(int orientation) {
            imageOrientation = orientation;
            return this;
        }

        public NativeAdOptionsBuilder setAdChoicesPlacement(int placement) {
            adChoicesPlacement = placement;
            return this;
        }

        public NativeAdOptionsBuilder setMediaAspectRatio(int aspectRatio) {
            mediaAspectRatio = aspectRatio;
            return this;
        }

        public NativeAdOptionsBuilder setReturnUrlsForImageAssets(boolean returnUrls) {
            returnUrlsForImageAssets = returnUrls;
            return this;
        }

        public NativeAdOptionsBuilder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public NativeAdOptionsBuilder setRequestMultipleImages(boolean requestMultipleImages) {
            this.requestMultipleImages = requestMultipleImages;
            return this;
        }

        /**
         * Stores the reference as given; passing null restores the default of no video options.
         */
        public NativeAdOptionsBuilder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }
    }
}
