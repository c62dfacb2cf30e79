/*
 * Finds the seven child views of the activity_main layout by resource ID and keeps them, with the
 * layout root, in one object whose fields never change, so the activity can reach each view
 * without looking it up again. Callers either inflate the layout through an inflate method, which
 * always ends in bind, or pass an already inflated root to bind. bind checks the views in a fixed
 * order and stops at the first one missing, so an object exists only when all seven were found.
 */
package ir.obnetec.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.obnetec.app.R;

/**
 * Binding کلاس برای activity_main.xml
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated layout; it is exposed only through getRoot, unlike the child views,
     * which are public fields.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout errorLayout;

    @NonNull
    public final FrameLayout fullscreenContainer;

    @NonNull
    public final FrameLayout launchOverlay;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final MaterialButton retryButton;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    @NonNull
    public final WebView webView;

    /**
     * Private, so instances come only from bind, after every view has been checked as non-null.
     */
    private ActivityMainBinding(@NonNull ConstraintLayout rootView,
            @NonNull LinearLayout errorLayout,
            @NonNull FrameLayout fullscreenContainer,
            @NonNull FrameLayout launchOverlay,
            @NonNull ProgressBar progressBar,
            @NonNull MaterialButton retryButton,
            @NonNull SwipeRefreshLayout swipeRefresh,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.errorLayout = errorLayout;
        this.fullscreenContainer = fullscreenContainer;
        this.launchOverlay = launchOverlay;
        this.progressBar = progressBar;
        this.retryButton = retryButton;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root is neither attached nor given layout params from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, 
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only for layout params here. Passing true would make inflate return
        // the parent instead of the layout root, and bind would then search and cast the wrong
        // view.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must not be null; it is used here without a
            // check.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id holds the view that was looked up last, so a missing one can be named
        int id = R.id.errorLayout;
        // A view with this ID but another class throws ClassCastException at this assignment, not
        // the missing-view exception below.
        LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
        if (errorLayout != null) {
            id = R.id.fullscreenContainer;
            FrameLayout fullscreenContainer = ViewBindings.findChildViewById(rootView, id);
            if (fullscreenContainer != null) {
                id = R.id.launchOverlay;
                FrameLayout launchOverlay = ViewBindings.findChildViewById(rootView, id);
                if (launchOverlay != null) {
                    id = R.id.progressBar;
                    ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                    if (progressBar != null) {
                        id = R.id.retryButton;
                        MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
                        if (retryButton != null) {
                            id = R.id.swipeRefresh;
                            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
                            if (swipeRefresh != null) {
                                id = R.id.webView;
                                WebView webView = ViewBindings.findChildViewById(rootView, id);
                                if (webView != null) {
                                    // The root must be a ConstraintLayout; any other root type
                                    // fails this cast after all seven lookups have succeeded.
                                    return new ActivityMainBinding((ConstraintLayout) rootView, errorLayout, 
                                            fullscreenContainer, launchOverlay, progressBar, retryButton, 
                                            swipeRefresh, webView);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a lookup returned null. If, for example, launchOverlay is missing,
        // the message names launchOverlay even though errorLayout and fullscreenContainer were
        // found.
        throw new NullPointerException("Missing required view with ID: " + 
            rootView.getResources().getResourceName(id));
    }
}
