package com.belnozo.util.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.belnozo.util.fragment.KioskFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Base for full-screen activities that hide the system bars, keep the screen on over the keyguard,
 * ignore back and volume keys, and end their process on destroy.
 */
public abstract class KioskActivity extends Activity
{
    // internal constants
    private static final String TAG = "Scan2Deploy";
    private static final String IMMERSIVE_MODE_CONFIRMATIONS = "immersive_mode_confirmations";
    private static final String SETTING_VALUE_CONFIRMED = "confirmed";

    // flags used to conceal navigation bar, back button and the status bar via immersive-mode
    private static final int SYSTEM_UI_FLAGS = (0
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    );

    // keys blocked during kiosk mode
    private static final List<Integer> BLOCKED_KEYS = Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP);

    // terminates the activity
    public void terminate()
    {
        // finishAndRemoveTask needs API 21 and also removes the task from recents; older releases
        // only finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            finishAndRemoveTask();
        }
        else
        {
            finish();
        }
    }

    // shows system UI (status bar & navigation bar)
    public void showUi()
    {
        // Zero clears every flag that hideUi set, bringing the bars back.
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    // hide system UI (status bar & navigation bar)
    public void hideUi()
    {
        // With sticky immersive mode a swipe shows the bars only briefly. The LAYOUT flags keep
        // content sized as if the bars were hidden, so it does not jump.
        getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAGS);
    }

    // overridden to create the user-interface
    protected void onInitialize()
    {
        Log.d(TAG, getClass().getSimpleName() + " onInitialize");
    }

    // called when the activity is created
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so overrides run before the base Activity has handled
        // savedInstanceState.
        onInitialize();
        Log.d(TAG, getClass().getSimpleName() + " onCreate");

        super.onCreate(savedInstanceState);

        // disables setting prompt
        try
        {
            // Writing a secure setting needs WRITE_SECURE_SETTINGS. Without it the exception is
            // only logged and creation continues.
            Settings.Secure.putString(getContentResolver(), IMMERSIVE_MODE_CONFIRMATIONS, SETTING_VALUE_CONFIRMED);
        }
        catch (Exception exception)
        {
            Log.d(TAG, getClass().getSimpleName() + " exception", exception);
        }
    }

    // called when the activity is re-started
    @Override
    protected void onRestart()
    {
        Log.d(TAG, getClass().getSimpleName() + " onRestart");
        super.onRestart();
    }

    // called when activity is about to become visible
    @Override
    protected void onStart()
    {
        Log.d(TAG, getClass().getSimpleName() + " onStart");
        super.onStart();

        // These window flags are added here and cleared in onStop; keep the two lists identical.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // hides system ui
        hideUi();
    }

    // called when activity can interact with the user
    @Override
    protected void onResume()
    {
        Log.d(TAG, getClass().getSimpleName() + " onResume");
        super.onResume();
    }

    // called when the system is about to start resuming another activity
    @Override
    protected void onPause()
    {
        Log.d(TAG, getClass().getSimpleName() + " onPause");
        super.onPause();
    }

    // called when the activity is no longer visible to user
    @Override
    protected void onStop()
    {
        Log.d(TAG, getClass().getSimpleName() + " onStop");

        // shows system ui
        showUi();

        // Bars and window flags are restored before super.onStop, while the window is still
        // attached.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onStop();
    }

    // overridden to perform cleanup operations
    protected void onTerminate()
    {
        Log.d(TAG, getClass().getSimpleName() + " onTerminate");
    }

    // called when the activity is terminated
    @Override
    protected void onDestroy()
    {
        // onTerminate runs before the process is killed below, so its cleanup must finish
        // synchronously.
        onTerminate();
        Log.d(TAG, getClass().getSimpleName() + " onDestroy");

        super.onDestroy();

        // exits the activity and cleans its process
        int processId = android.os.Process.myPid();

        Log.d(TAG, getClass().getSimpleName() + String.format(" self-killing process w/ id #%d", processId));
        // Killing the process also ends every other component running in it, not just this
        // activity.
        android.os.Process.killProcess(processId);
    }

    // blocks back button
    @Override
    public void onBackPressed()
    {
        // Not calling super means a back press never finishes the activity.
        Log.d(TAG, getClass().getSimpleName() + " *** BACK-BUTTON DISMISSED ***");
    }

    // called when there is a user-interaction anywhere on the screen
    @Override
    public void onUserInteraction()
    {
        Log.d(TAG, getClass().getSimpleName() + " onUserInteraction");
        super.onUserInteraction();

        // fragment is hosted inside content container
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);

        // With no fragment, or one that is not a KioskFragment, the interaction is only logged.
        if (fragment == null)
        {
            Log.w(TAG, getClass().getSimpleName() + " activity doesn't contain fragments");
            return;
        }

        if (!(fragment instanceof KioskFragment))
        {
            Log.w(TAG, getClass().getSimpleName() + String.format(
                    " fragment '%s' does not support user-interaction", fragment.getClass().getName()));
            return;
        }

        KioskFragment kioskFragment = (KioskFragment)fragment;
        kioskFragment.onUserInteraction();
    }

    // called when the window has gained or lost focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d(TAG, getClass().getSimpleName() + " onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);

        // Another window taking focus can clear the immersive flags, so they are applied again
        // here.
        if (hasFocus)
        {
            // hides system ui again once focus is regained
            hideUi();
        }
    }

    // filters blocked-keys
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Blocked keys bypass super and return true, so neither this activity's views nor the
        // window's fallback (the volume change) receive them. The boxed key code is matched
        // against the Integer list.
        return BLOCKED_KEYS.contains(event.getKeyCode()) || super.dispatchKeyEvent(event);
    }
}
