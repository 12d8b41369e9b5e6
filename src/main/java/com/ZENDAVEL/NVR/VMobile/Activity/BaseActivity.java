package com.ZENDAVEL.NVR.VMobile.Activity;

import java.lang.reflect.Method;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ZENDAVEL.Common.Activity.BaseCommonActivity;
import com.ZENDAVEL.Common.Function.CommFunc;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNVMobileAppSettings;
import com.ZENDAVEL.VMobile.Data.NVRProfile;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;

/**
 * Base of the app's screens: base_common_activity with header, main client and footer, the
 * action bar, the application's profile and service controller, and the app settings.
 * Subclasses fill the screen in init() and release it in deinit().
 */
public class BaseActivity extends BaseCommonActivity implements View.OnClickListener {

    protected ActionBar mActionBar = null;
    protected MobileNVRApplication mApplication = null;
    protected NVRProfile mNVRProfile = null;
    protected NVRServiceController mNVRServiceCtrl = null;
    protected QNVMobileAppSettings VMobileAppSettings = QNNVRDataService.sharedInstance().getAppSettings();
    protected Handler mhandler = new Handler(Looper.getMainLooper());
    protected int mContentWidth = 0;
    protected int mContentHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View mainClient = findViewById(R.id.IDLINEAR_MAIN_CLIENT_CONTAINER);
        mainClient.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                int height = bottom - top;
                if (width != mContentWidth || height != mContentHeight) {
                    mContentWidth = width;
                    mContentHeight = height;
                    notifyMainContentSizeChange(width, height);
                }
            }
        });

        if (!init())
            finish();
    }

    @Override
    protected void onDestroy() {
        deinit();
        super.onDestroy();
    }

    protected boolean init() {
        mApplication = (MobileNVRApplication) getApplication();
        mNVRProfile = mApplication.getNVRProfile();
        mNVRServiceCtrl = mApplication.getNVRServiceController();
        mActionBar = getSupportActionBar();
        return mActionBar != null;
    }

    protected void deinit() {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean setViewsClickListener(int[] viewIds) {
        for (int id : viewIds) {
            View view = findViewById(id);
            if (view != null)
                view.setOnClickListener(this);
        }
        return true;
    }

    /** Gives each header button its text, or hides the button where the text id is 0. */
    protected void setButtonsTextAndClickListener(int[] buttonIds, int[] textIds) {
        for (int i = 0; i < buttonIds.length; i++) {
            Button button = (Button) findViewById(buttonIds[i]);
            if (button == null)
                continue;
            if (i >= textIds.length || textIds[i] == 0) {
                button.setVisibility(View.INVISIBLE);
            } else {
                button.setText(textIds[i]);
                button.setOnClickListener(this);
            }
        }
    }

    protected void setHeaderBarTitle(int titleId) {
        setHeaderBarTitle(getResources().getString(titleId));
    }

    protected void setHeaderBarTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.IDTEXT_HEADER_TITLE);
        if (titleView != null)
            titleView.setText(title);
    }

    /** Rings or vibrates for new event logs, as the alert setting says. */
    protected void triggerAlert(int count) {
        if (count <= 0)
            return;
        switch (VMobileAppSettings.getAlertType()) {
            case ringtone:
                Ringtone ringtone = RingtoneManager.getRingtone(this,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (ringtone != null)
                    ringtone.play();
                break;
            case vibrate:
                CommFunc.startVibrate(this, 500);
                break;
            default:
                break;
        }
    }

    /** Shows the icons of a menu's items, which the menu hides by default. */
    protected void setIconEnable(Menu menu, boolean enable) {
        try {
            Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            method.setAccessible(true);
            method.invoke(menu, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Full screen hides the action bar, the header and the footer; the main client then resizes. */
    protected void SetFullScreen(boolean bEnabled) {
        int visibility = bEnabled ? View.GONE : View.VISIBLE;
        if (mActionBar != null) {
            if (bEnabled)
                mActionBar.hide();
            else
                mActionBar.show();
        }
        ViewGroup header = (ViewGroup) findViewById(R.id.IDLINEAR_HEADER_CONTAINER);
        ViewGroup footer = (ViewGroup) findViewById(R.id.IDLINEAR_FOOTER_CONTAINER);
        if (header != null && header.getChildCount() > 0)
            header.setVisibility(visibility);
        if (footer != null && footer.getChildCount() > 0)
            footer.setVisibility(visibility);
        if (bEnabled)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Called when the main client container takes a new size (mContentWidth, mContentHeight). */
    protected void notifyMainContentSizeChange(int nWidth, int nHeight) {
    }
}
