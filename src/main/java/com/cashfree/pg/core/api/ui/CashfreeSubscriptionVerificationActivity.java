/*
 * Shows a subscription payment inside a web view with a themed toolbar and a loader, and reports
 * the outcome through the subscription callbacks. onCreate lays out the views and wires a
 * JavaScript bridge that records responses from the page. It then applies the persisted theme,
 * attaches the loader callbacks and starts authentication in the web view. A response delivered
 * through onResponseReceived triggers the verify callback at once. One delivered through
 * onSubscriptionStatus is only stored, and it is used if the user confirms leaving. Back presses
 * and the toolbar's up arrow both open an exit dialog, which reports a stored response as verified
 * or, with none, the payment as cancelled.
 */
package com.cashfree.pg.core.api.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cashfree.pg.core.R;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.subscription.CFSubscriptionElementPaymentJSInterfaceImpl;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFLogger;
import com.cashfree.pg.core.api.utils.CFSubscriptionCallbackUtil;
import com.cashfree.pg.core.api.utils.CFSubscriptionResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.google.android.material.appbar.MaterialToolbar;

public class CashfreeSubscriptionVerificationActivity extends AppCompatActivity {

    private final String TAG = "CashfreeSubscriptionVerificationActivity";
    private CFWebView cfWebView;
    private MaterialToolbar toolbar;
    private FrameLayout loaderView;
    private AlertDialog exitDialog;
    private final CFPersistence cfPersistence = CFPersistence.getInstance();
    private CFSubscriptionElementPaymentJSInterfaceImpl paymentJSInterface;

    /**
     * This is the latest response from either bridge method, and it decides what confirming the
     * exit dialog reports. It is cleared in onDestroy.
     */
    private CFSubscriptionResponse subscriptionResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView. Only on API 35 and above does it pad the content view by
        // the union of the system bar, keyboard and cutout insets. For example, a 48 px navigation
        // bar with a 900 px keyboard open gives a bottom padding of 900.
        applyEdgeToEdgeInsets();
        setContentView(R.layout.activity_cf_subscription_verification);

        initView();
        handleToolbar();
        handleTheme();
        handleWebViewCallback();

        addBackPressDispatcher();

        // Authentication starts last, once the bridge and the loader callback are attached to the
        // web view.
        cfWebView.authenticatePayment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptionResponse = null;
        if (paymentJSInterface != null) {
            // The bridge is told to remove its callback and then released, so no later page call
            // reaches this destroyed activity.
            paymentJSInterface.removeCallback();
            paymentJSInterface = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed, which the dispatcher callback below turns
            // into the exit dialog instead of finishing.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void addBackPressDispatcher() {
        // This enabled callback is tied to the activity's lifecycle and replaces the default back
        // behaviour. Back therefore never closes the screen without the dialog.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showExitDialog();
            }
        });
    }

    private void applyEdgeToEdgeInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                View rootView = findViewById(android.R.id.content);
                ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                    Insets systemBars = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.ime()
                                    | WindowInsetsCompat.Type.displayCutout()
                    );
                    v.setPadding(
                            systemBars.left,
                            systemBars.top,
                            systemBars.right,
                            systemBars.bottom
                    );
                    return insets;
                });
            } catch (Exception e) {
                CFLogger.getInstance().logError(TAG, e.getMessage());
            }
        }
    }

    private void applyStatusBarColor(Window window, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                View rootView = window.getDecorView();
                // One view is added on the first insets pass; later passes only resize it.
                View statusBarView = new View(this);
                ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
                    Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());

                    // The view is sized from the top status-bar inset. For example, a 63 px inset
                    // gives a 63 px strip in the theme colour.
                    if (rootView instanceof ViewGroup && statusBarView.getParent() == null) {
                        ViewGroup rootViewGroup = (ViewGroup) rootView;
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                statusBars.top
                        );
                        rootViewGroup.addView(statusBarView, params);
                    }

                    statusBarView.setBackgroundColor(color);
                    // The height is updated on every insets pass, so an inset that changes from 63
                    // to 0 shrinks the strip to nothing.
                    statusBarView.getLayoutParams().height = statusBars.top;
                    statusBarView.requestLayout();

                    return insets;
                });
            } catch (Exception e) {
                CFLogger.getInstance().logError("cashfree_subscription", e.getMessage());
            }
        } else {
            // Below API 35 the window's own status bar colour is set directly, and no view is
            // added.
            window.setStatusBarColor(color);
        }
    }

    private void checkAndTriggerCallback(CFSubscriptionResponse response) {
        if (response == null) {
            return;
        }

        onVerifyPayment(response);
    }

    private void createExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exiting subscription payment")
                .setMessage("Are you sure you want to exit payment?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    // A response stored by either bridge method is reported as verified. With none
                    // stored, leaving counts as a cancellation.
                    if (subscriptionResponse != null) {
                        checkAndTriggerCallback(subscriptionResponse);
                    } else {
                        transactionCancelled();
                    }
                })
                .setNegativeButton("No", null);

        // The dialog is only built here. showExitDialog builds a new one on every back press
        // before showing it.
        exitDialog = builder.create();
    }

    private void handleTheme() {
        CFTheme theme = cfPersistence.getTheme();
        if (theme != null) {
            setTheme(toolbar, theme);
        }
    }

    private void handleToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().show();
            }
        }
    }

    private void handleWebViewCallback() {
        cfWebView.setWebViewCallback(new WebViewCallback() {
            @Override
            public void onLoad() {
                if (loaderView != null) {
                    loaderView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadFinished() {
                if (loaderView != null) {
                    loaderView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void hideExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    private void initAndSetPaymentJsBridge() {
        paymentJSInterface = new CFSubscriptionElementPaymentJSInterfaceImpl(
                new CFSubscriptionElementPaymentJSInterfaceImpl.CFSubscriptionInterface() {
                    @Override
                    public void onResponseReceived(CFSubscriptionResponse response) {
                        // A response received here is stored and reported immediately, which
                        // finishes the activity.
                        subscriptionResponse = response;
                        checkAndTriggerCallback(response);
                    }

                    @Override
                    public void onSubscriptionStatus(CFSubscriptionResponse response) {
                        // A status response is only stored. It is reported only if the user later
                        // confirms the exit dialog.
                        subscriptionResponse = response;
                    }
                }
        );

        // The bridge is exposed to the page's scripts under the name "Android".
        cfWebView.addJavascriptInterface(paymentJSInterface, "Android");
    }

    private void initView() {
        toolbar = findViewById(R.id.cf_subscription_toolbar);
        loaderView = findViewById(R.id.cf_subscription_loader);
        cfWebView = findViewById(R.id.cf_subscription_web_view);
        // The loader is visible from the start and is hidden only when the web view reports that
        // loading has finished.
        loaderView.setVisibility(View.VISIBLE);
        initAndSetPaymentJsBridge();
    }

    private void onVerifyPayment(CFSubscriptionResponse response){
        CFSubscriptionCallbackUtil.sendOnVerify(response);
        cfPersistence.setPaymentInitiated(false);
        finish();
    }

    private void setExitDialogTheme() {
        try{
            CFTheme theme = cfPersistence.getTheme();
            if (theme != null) {
                // getButton is called after the dialog is shown, because AlertDialog buttons do
                // not exist before then. Both buttons take the theme's button background colour.
                TextView positiveButton = exitDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setTextColor(Color.parseColor(theme.getButtonBackgroundColor()));
                }
                TextView negativeButton = exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.setTextColor(Color.parseColor(theme.getButtonBackgroundColor()));
                }
            }
        } catch (Exception exception) {
            CFLogger.getInstance().logError("cashfree_subscription", exception.getMessage());
        }
    }

    private void setStatusBarColor(int colorInt) {
        Window window = getWindow();
        if (window != null) {
            applyStatusBarColor(window, colorInt);
        }
    }

    private void setTheme(MaterialToolbar toolbar, CFTheme theme) {
        // The navigation-bar colour tints the enabled toolbar, the progress bar and the status
        // bar. A disabled toolbar is tinted white. The navigation-bar text colour goes to the
        // title view, the toolbar title and the navigation icon.
        int color = Color.parseColor(theme.getNavigationBarBackgroundColor());

        int[] colors = {color, Color.WHITE};
        int[][] states = {
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };
        ProgressBar progressBar = findViewById(R.id.cf_subscription_progress_bar);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        ColorStateList colorStateList = new ColorStateList(states, colors);

        ViewCompat.setBackgroundTintList(toolbar, colorStateList);

        int textColor = Color.parseColor(theme.getNavigationBarTextColor());

        TextView toolbarTitle = findViewById(R.id.tv_toolbar_title);
        toolbarTitle.setTextColor(textColor);
        toolbar.setTitleTextColor(textColor);

        if (toolbar.getNavigationIcon() != null) {
            DrawableCompat.setTint(toolbar.getNavigationIcon(), textColor);
        }

        setStatusBarColor(color);
    }

    private void showExitDialog() {
        createExitDialog();
        // The dialog is shown only while the activity is neither finishing nor destroyed.
        if (!isFinishing() && !isDestroyed() && exitDialog != null) {
            exitDialog.show();
            setExitDialogTheme();
        }
    }

    private void transactionCancelled() {
        // finish() only requests that the activity close, so the cancelled failure callback and
        // analytics event after it still run.
        finish();
        CFSubscriptionCallbackUtil.sendOnFailure(CFUtil.getResponseFromError(CFUtil.getCancelledResponse()));
        AnalyticsUtil.addEvent(UserEvents.USER_CANCELLED_TRANSACTION);
    }


    @Override
    public void onStop() {
        super.onStop();
        // The exit dialog is dismissed when the activity stops. A fresh one is built on the next
        // back press.
        hideExitDialog();
    }
}
