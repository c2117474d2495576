package com.belnozo.scan2deploy;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Handles the Hookup from the Device Owner during Provisioning Mode.
 *
 * @see android.app.admin.DeviceAdminReceiver
 */
public class DeviceOwnerReceiver extends DeviceAdminReceiver {
    /**
     * When this app becomes a Device Owner via QR code
     * <p>
     * 1.  Set the profile name and grant the needed permissions
     * 2.  On Google Play services devices before Android P, make sure app verification is enforced
     * 3.  Enable all System Apps if they were disabled by DO
     * 4.  Launch the App. This is what does the actual import config and installs dependent apps
     *
     * @param context The context of the application.
     * @param intent  The intent received.
     */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {

        if (intent.getAction() == null) {
            return;
        }

        // Get extras passed form the EMM / DO hookup app
        PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

        // Get the DevicePolicyManager and ComponentName
        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName component = new ComponentName(context.getApplicationContext(), getClass());

        if (dpm == null) {
            // Device policy service not available
            return;
        }

        // The name to display for the Work profile
        dpm.setProfileName(component, context.getString(R.string.device_owner_profile_name));

        // make sure we have permissions
        selfGrantPermissions(context, dpm);

        // Check if Google Play services are available
        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int playProtect = availability.isGooglePlayServicesAvailable(context);

        // If Play Protect is Available ensure that the feature Verify Apps is ON
        if (playProtect == ConnectionResult.SUCCESS && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.d("Scan2Deploy", "GMS device " + playProtect);
            final SafetyNetClient client = SafetyNet.getClient(context);  //VERIFY_APPS
            final Task<SafetyNetApi.VerifyAppsUserResponse> task = client.isVerifyAppsEnabled();
            task.addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
                @Override
                public void onComplete(@NonNull final Task<SafetyNetApi.VerifyAppsUserResponse> task) {
                    if (task.isSuccessful()) {
                        final SafetyNetApi.VerifyAppsUserResponse res = task.getResult();
                        if (!res.isVerifyAppsEnabled())     // if not already enable it
                        {
                            Log.d("Scan2Deploy", "Enabling play protect");
                            // Require verification of installed apps
                            dpm.addUserRestriction(component, UserManager.ENSURE_VERIFY_APPS);
                        }
                    }
                }
            });
        }

        // Go through all the packages and make certain those that are disabled ARE enabled, our
        // Single application does not run unless all the system level apps are enabled.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
        // Loop through all the packages on the Device

        for (PackageInfo packageInfo : packageInfos) {
            String app = packageInfo.packageName;

            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)     // check if System app
            {
                // Enable by Flag
                dpm.enableSystemApp(component, app);

                // Enable by unhiding
                dpm.setApplicationHidden(component, app, false);
            }
        }


        // Then launch main app activity
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // needs the flag since not in an activity

        // If we received the barcode data, send it our way so we don't forget it
        if (extras != null && extras.get("BARCODE_DATA") != null) {
            launchIntent.putExtra(MainActivity.BARCODE_DATA, extras.get("BARCODE_DATA").toString());
        }

        // On Android P and later ask DXU to enable its service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.sendBroadcast(new Intent("com.belnozo.dxu.action.ENABLE_DXU").putExtra("enableService", true));
        }
        try {
            //Wait 1 second in order to give the broadcast some time to be processed.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        context.startActivity(launchIntent);
    }


    /**
     * Get the Components Name of the Device Owner Application
     *
     * @param context The context of the application
     * @return The Component Name of the device owner helper
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceOwnerReceiver.class);
    }

    /**
     * Self Grant the following permissions
     * Permission. Read External Storage
     * Permission. Write External Storage
     * Permission. Location
     *
     * @param context The context
     * @param dpm     The Device Policy Manager
     */
    public static void selfGrantPermissions(Context context, DevicePolicyManager dpm) {
        dpm.setPermissionGrantState(DeviceOwnerReceiver.getComponentName(context), context.getPackageName(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

        dpm.setPermissionGrantState(DeviceOwnerReceiver.getComponentName(context), context.getPackageName(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

        dpm.setPermissionGrantState(DeviceOwnerReceiver.getComponentName(context), context.getPackageName(),
                android.Manifest.permission.ACCESS_FINE_LOCATION, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    }
}
