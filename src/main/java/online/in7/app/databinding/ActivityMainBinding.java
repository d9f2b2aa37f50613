/*
 * Holds typed references to the views of the main activity layout, so callers reach them without
 * repeated lookups. inflate builds the view tree from R.layout.activity_main and hands it to bind.
 * bind looks up each required child by its R.id in a fixed order. It either returns a fully
 * populated instance or throws NullPointerException naming the first ID it could not find. Every
 * field is final once built, and root and getRoot() refer to the same top-level FrameLayout.
 */
package online.in7.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.in7.app.R;

/**
 * Instances can only be obtained through inflate or bind, so every field has been checked as found
 * before any caller sees it.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Backs getRoot; it is the same object later stored in the public root field.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout content;

    @NonNull
    public final FrameLayout fullscreenContainer;

    @NonNull
    public final FrameLayout nativePlayerContainer;

    @NonNull
    public final LinearLayout noticeBar;

    @NonNull
    public final TextView noticeClose;

    @NonNull
    public final TextView noticeText;

    @NonNull
    public final TextView offlineDetail;

    @NonNull
    public final TextView offlineMessage;

    @NonNull
    public final Button offlineRetry;

    @NonNull
    public final Button offlineSettings;

    @NonNull
    public final TextView offlineTitle;

    @NonNull
    public final LinearLayout offlineView;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final FrameLayout root;

    /**
     * Private, so construction only happens in bind after every lookup has succeeded.
     */
    private ActivityMainBinding(
        @NonNull FrameLayout rootView,
        @NonNull FrameLayout content,
        @NonNull FrameLayout fullscreenContainer,
        @NonNull FrameLayout nativePlayerContainer,
        @NonNull LinearLayout noticeBar,
        @NonNull TextView noticeClose,
        @NonNull TextView noticeText,
        @NonNull TextView offlineDetail,
        @NonNull TextView offlineMessage,
        @NonNull Button offlineRetry,
        @NonNull Button offlineSettings,
        @NonNull TextView offlineTitle,
        @NonNull LinearLayout offlineView,
        @NonNull ProgressBar progress,
        @NonNull FrameLayout root
    ) {
        this.rootView = rootView;
        this.content = content;
        this.fullscreenContainer = fullscreenContainer;
        this.nativePlayerContainer = nativePlayerContainer;
        this.noticeBar = noticeBar;
        this.noticeClose = noticeClose;
        this.noticeText = noticeText;
        this.offlineDetail = offlineDetail;
        this.offlineMessage = offlineMessage;
        this.offlineRetry = offlineRetry;
        this.offlineSettings = offlineSettings;
        this.offlineTitle = offlineTitle;
        this.offlineView = offlineView;
        this.progress = progress;
        this.root = root;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the layout's root layout parameters are not resolved against
        // any container and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The parent is given to the inflater but attachment is always false here, so layout
        // parameters can be built for the parent while adding the view is done separately below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null. The view is added before binding,
        // so a bind failure leaves it attached.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the ID most recently looked up. A failed lookup breaks out of the labeled block
        // with this still set, so the exception can name it.
        int id;
        // Each lookup breaks out on the first missing view, so later IDs are never checked. For
        // example, if content exists but fullscreen_container is missing, the message names
        // fullscreen_container.
        missingId: {
            id = R.id.content;
            FrameLayout content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.fullscreen_container;
            FrameLayout fullscreenContainer = ViewBindings.findChildViewById(rootView, id);
            if (fullscreenContainer == null) {
                break missingId;
            }

            id = R.id.native_player_container;
            FrameLayout nativePlayerContainer = ViewBindings.findChildViewById(rootView, id);
            if (nativePlayerContainer == null) {
                break missingId;
            }

            id = R.id.notice_bar;
            LinearLayout noticeBar = ViewBindings.findChildViewById(rootView, id);
            if (noticeBar == null) {
                break missingId;
            }

            id = R.id.notice_close;
            TextView noticeClose = ViewBindings.findChildViewById(rootView, id);
            if (noticeClose == null) {
                break missingId;
            }

            id = R.id.notice_text;
            TextView noticeText = ViewBindings.findChildViewById(rootView, id);
            if (noticeText == null) {
                break missingId;
            }

            id = R.id.offline_detail;
            TextView offlineDetail = ViewBindings.findChildViewById(rootView, id);
            if (offlineDetail == null) {
                break missingId;
            }

            id = R.id.offline_message;
            TextView offlineMessage = ViewBindings.findChildViewById(rootView, id);
            if (offlineMessage == null) {
                break missingId;
            }

            id = R.id.offline_retry;
            Button offlineRetry = ViewBindings.findChildViewById(rootView, id);
            if (offlineRetry == null) {
                break missingId;
            }

            id = R.id.offline_settings;
            Button offlineSettings = ViewBindings.findChildViewById(rootView, id);
            if (offlineSettings == null) {
                break missingId;
            }

            id = R.id.offline_title;
            TextView offlineTitle = ViewBindings.findChildViewById(rootView, id);
            if (offlineTitle == null) {
                break missingId;
            }

            id = R.id.offline_view;
            LinearLayout offlineView = ViewBindings.findChildViewById(rootView, id);
            if (offlineView == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            // Not looked up by ID: root is rootView itself, and a top-level view that is not a
            // FrameLayout fails here with ClassCastException rather than the missing-view error.
            FrameLayout root = (FrameLayout) rootView;

            return new ActivityMainBinding(
                (FrameLayout) rootView, content, fullscreenContainer, nativePlayerContainer,
                noticeBar, noticeClose, noticeText, offlineDetail, offlineMessage, offlineRetry,
                offlineSettings, offlineTitle, offlineView, progress, root
            );
        }
        // Reached only through a break. getResourceName turns the numeric ID into its resource
        // name for the message.
        throw new NullPointerException(
            "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
