/*
 * Gives typed access to the views of the native video player layout: a Media3 PlayerView plus its
 * control bars, seek and volume bars, error panel, gesture layer and preview panel. inflate builds
 * the tree from R.layout.view_native_player and delegates to bind. bind resolves 22 child views by
 * ID in a fixed sequence, and the first absent one aborts with a NullPointerException naming it.
 * On success every field is non-null and final, and nativeRoot and getRoot() are the same
 * FrameLayout.
 */
package online.in7.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.in7.app.R;

/**
 * The only entry points are inflate and bind. A caller that already has an inflated view, such as
 * one placed in a container, uses bind directly.
 */
public final class ViewNativePlayerBinding implements ViewBinding {

    /**
     * Backs getRoot; bind also stores this same object in nativeRoot.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Typed only as View, so callers get no widget-specific API. The same holds for
     * nativeGestureLayer and nativePreviewBar.
     */
    @NonNull
    public final View nativeBrightnessOverlay;

    @NonNull
    public final TextView nativeClose;

    @NonNull
    public final LinearLayout nativeControls;

    @NonNull
    public final TextView nativeDuration;

    @NonNull
    public final LinearLayout nativeError;

    @NonNull
    public final Button nativeErrorClose;

    @NonNull
    public final Button nativeErrorRetry;

    @NonNull
    public final TextView nativeErrorText;

    @NonNull
    public final View nativeGestureLayer;

    @NonNull
    public final TextView nativePlayPause;

    /**
     * The only field whose type comes from Media3 rather than the platform widget set.
     */
    @NonNull
    public final PlayerView nativePlayerView;

    @NonNull
    public final TextView nativePosition;

    @NonNull
    public final LinearLayout nativePreview;

    @NonNull
    public final View nativePreviewBar;

    @NonNull
    public final TextView nativePreviewLabel;

    @NonNull
    public final TextView nativePreviewTime;

    @NonNull
    public final TextView nativePreviewTitle;

    @NonNull
    public final TextView nativePreviewValue;

    /**
     * Filled with the root view itself rather than by an ID lookup, so it is identical to
     * rootView.
     */
    @NonNull
    public final FrameLayout nativeRoot;

    /**
     * Both seek and volume are SeekBar. Their argument order in the constructor call must not be
     * swapped, since the compiler cannot tell them apart.
     */
    @NonNull
    public final SeekBar nativeSeek;

    @NonNull
    public final TextView nativeSpeed;

    @NonNull
    public final LinearLayout nativeTopBar;

    @NonNull
    public final SeekBar nativeVolume;

    /**
     * Several parameters share a type, such as many TextViews, two Buttons and two SeekBars. The
     * call in bind must keep this exact order, because a swap would still compile yet bind the
     * wrong view to a field.
     */
    private ViewNativePlayerBinding(
        @NonNull FrameLayout rootView,
        @NonNull View nativeBrightnessOverlay,
        @NonNull TextView nativeClose,
        @NonNull LinearLayout nativeControls,
        @NonNull TextView nativeDuration,
        @NonNull LinearLayout nativeError,
        @NonNull Button nativeErrorClose,
        @NonNull Button nativeErrorRetry,
        @NonNull TextView nativeErrorText,
        @NonNull View nativeGestureLayer,
        @NonNull TextView nativePlayPause,
        @NonNull PlayerView nativePlayerView,
        @NonNull TextView nativePosition,
        @NonNull LinearLayout nativePreview,
        @NonNull View nativePreviewBar,
        @NonNull TextView nativePreviewLabel,
        @NonNull TextView nativePreviewTime,
        @NonNull TextView nativePreviewTitle,
        @NonNull TextView nativePreviewValue,
        @NonNull FrameLayout nativeRoot,
        @NonNull SeekBar nativeSeek,
        @NonNull TextView nativeSpeed,
        @NonNull LinearLayout nativeTopBar,
        @NonNull SeekBar nativeVolume
    ) {
        this.rootView = rootView;
        this.nativeBrightnessOverlay = nativeBrightnessOverlay;
        this.nativeClose = nativeClose;
        this.nativeControls = nativeControls;
        this.nativeDuration = nativeDuration;
        this.nativeError = nativeError;
        this.nativeErrorClose = nativeErrorClose;
        this.nativeErrorRetry = nativeErrorRetry;
        this.nativeErrorText = nativeErrorText;
        this.nativeGestureLayer = nativeGestureLayer;
        this.nativePlayPause = nativePlayPause;
        this.nativePlayerView = nativePlayerView;
        this.nativePosition = nativePosition;
        this.nativePreview = nativePreview;
        this.nativePreviewBar = nativePreviewBar;
        this.nativePreviewLabel = nativePreviewLabel;
        this.nativePreviewTime = nativePreviewTime;
        this.nativePreviewTitle = nativePreviewTitle;
        this.nativePreviewValue = nativePreviewValue;
        this.nativeRoot = nativeRoot;
        this.nativeSeek = nativeSeek;
        this.nativeSpeed = nativeSpeed;
        this.nativeTopBar = nativeTopBar;
        this.nativeVolume = nativeVolume;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewNativePlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent and without attaching, leaving placement to the caller.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewNativePlayerBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Attachment is always false here so the inflater only uses parent to build layout
        // parameters. Adding the view happens below.
        View root = inflater.inflate(R.layout.view_native_player, parent, false);
        // With attachToParent true, parent must be non-null. The view is attached before bind
        // runs, so a bind failure leaves it in the parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewNativePlayerBinding bind(@NonNull View rootView) {
        // Records the ID currently being looked up. After a break it still holds the ID that was
        // not found.
        int id;
        // Any null lookup breaks straight to the throw below, skipping all later lookups and the
        // constructor.
        missingId: {
            id = R.id.native_brightness_overlay;
            // findChildViewById returns null when nothing beneath rootView carries the ID, which
            // is the only condition these checks catch.
            View nativeBrightnessOverlay = ViewBindings.findChildViewById(rootView, id);
            if (nativeBrightnessOverlay == null) {
                break missingId;
            }

            id = R.id.native_close;
            // If a view with this ID exists but is not a TextView, assignment fails with
            // ClassCastException instead of the missing-view message.
            TextView nativeClose = ViewBindings.findChildViewById(rootView, id);
            if (nativeClose == null) {
                break missingId;
            }

            id = R.id.native_controls;
            LinearLayout nativeControls = ViewBindings.findChildViewById(rootView, id);
            if (nativeControls == null) {
                break missingId;
            }

            id = R.id.native_duration;
            TextView nativeDuration = ViewBindings.findChildViewById(rootView, id);
            if (nativeDuration == null) {
                break missingId;
            }

            id = R.id.native_error;
            LinearLayout nativeError = ViewBindings.findChildViewById(rootView, id);
            if (nativeError == null) {
                break missingId;
            }

            id = R.id.native_error_close;
            Button nativeErrorClose = ViewBindings.findChildViewById(rootView, id);
            if (nativeErrorClose == null) {
                break missingId;
            }

            id = R.id.native_error_retry;
            Button nativeErrorRetry = ViewBindings.findChildViewById(rootView, id);
            if (nativeErrorRetry == null) {
                break missingId;
            }

            id = R.id.native_error_text;
            TextView nativeErrorText = ViewBindings.findChildViewById(rootView, id);
            if (nativeErrorText == null) {
                break missingId;
            }

            id = R.id.native_gesture_layer;
            View nativeGestureLayer = ViewBindings.findChildViewById(rootView, id);
            if (nativeGestureLayer == null) {
                break missingId;
            }

            id = R.id.native_play_pause;
            TextView nativePlayPause = ViewBindings.findChildViewById(rootView, id);
            if (nativePlayPause == null) {
                break missingId;
            }

            id = R.id.native_player_view;
            // The PlayerView must be present like every other view. There is no variant of bind
            // that tolerates a layout without it.
            PlayerView nativePlayerView = ViewBindings.findChildViewById(rootView, id);
            if (nativePlayerView == null) {
                break missingId;
            }

            id = R.id.native_position;
            TextView nativePosition = ViewBindings.findChildViewById(rootView, id);
            if (nativePosition == null) {
                break missingId;
            }

            id = R.id.native_preview;
            LinearLayout nativePreview = ViewBindings.findChildViewById(rootView, id);
            if (nativePreview == null) {
                break missingId;
            }

            id = R.id.native_preview_bar;
            View nativePreviewBar = ViewBindings.findChildViewById(rootView, id);
            if (nativePreviewBar == null) {
                break missingId;
            }

            id = R.id.native_preview_label;
            TextView nativePreviewLabel = ViewBindings.findChildViewById(rootView, id);
            if (nativePreviewLabel == null) {
                break missingId;
            }

            id = R.id.native_preview_time;
            TextView nativePreviewTime = ViewBindings.findChildViewById(rootView, id);
            if (nativePreviewTime == null) {
                break missingId;
            }

            id = R.id.native_preview_title;
            TextView nativePreviewTitle = ViewBindings.findChildViewById(rootView, id);
            if (nativePreviewTitle == null) {
                break missingId;
            }

            id = R.id.native_preview_value;
            TextView nativePreviewValue = ViewBindings.findChildViewById(rootView, id);
            if (nativePreviewValue == null) {
                break missingId;
            }

            // Needs no null check because rootView is non-null. A top-level view that is not a
            // FrameLayout throws ClassCastException here, after 18 lookups have already succeeded.
            FrameLayout nativeRoot = (FrameLayout) rootView;

            id = R.id.native_seek;
            SeekBar nativeSeek = ViewBindings.findChildViewById(rootView, id);
            if (nativeSeek == null) {
                break missingId;
            }

            id = R.id.native_speed;
            TextView nativeSpeed = ViewBindings.findChildViewById(rootView, id);
            if (nativeSpeed == null) {
                break missingId;
            }

            id = R.id.native_top_bar;
            LinearLayout nativeTopBar = ViewBindings.findChildViewById(rootView, id);
            if (nativeTopBar == null) {
                break missingId;
            }

            id = R.id.native_volume;
            SeekBar nativeVolume = ViewBindings.findChildViewById(rootView, id);
            if (nativeVolume == null) {
                break missingId;
            }

            // rootView is passed twice: once as the private root behind getRoot and once, via the
            // cast above, as nativeRoot.
            return new ViewNativePlayerBinding(
                (FrameLayout) rootView, nativeBrightnessOverlay, nativeClose, nativeControls,
                nativeDuration, nativeError, nativeErrorClose, nativeErrorRetry, nativeErrorText,
                nativeGestureLayer, nativePlayPause, nativePlayerView, nativePosition, nativePreview,
                nativePreviewBar, nativePreviewLabel, nativePreviewTime, nativePreviewTitle,
                nativePreviewValue, nativeRoot, nativeSeek, nativeSpeed, nativeTopBar, nativeVolume
            );
        }
        // Reached only by a break. For example, if native_seek is missing after all earlier views
        // were found, id still holds native_seek and the message names it.
        throw new NullPointerException(
            "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
