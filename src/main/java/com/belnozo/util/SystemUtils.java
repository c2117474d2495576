package com.belnozo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import java.util.Objects;

// system utilities
public final class SystemUtils
{
    // internal constants
    private static final String TAG = "SystemUtils";

    // shared name of packages running as the system uid
    private static final String SYSTEM_UID_PACKAGE = "android.uid.system:1000";

    // internal members
    private static final Logger LOGGER = new Logger(TAG);

    // private constructor
    private SystemUtils()
    {
        // nothing to do here
    }

    // gets the name of calling package
    public static String getCallerPackageName(Context context)
    {
        // Outside a binder call this returns this process's own uid. For shared-uid packages the
        // name has the "sharedUserId:uid" form, and it can be null.
        int uid = Binder.getCallingUid();
        return context.getPackageManager().getNameForUid(uid);
    }

    // determines if the calling package runs as the system uid
    public static boolean isSystem(Context context, String callerPackageName)
    {
        // Matches the shared-uid name that getNameForUid returns; a null name gives false.
        return Objects.equals(callerPackageName, SYSTEM_UID_PACKAGE);
    }

    // determines if the system certificate is used to sign calling package
    public static boolean isSystemSigned(Context context, String callerPackageName)
    {
        // The "android" framework package is signed with the platform certificate.
        return isSignedAs(context, callerPackageName, "android");
    }


    // determines if the callerPackageName has the same signature as referencePackageName
    public static boolean isSignedAs(Context context, String callerPackageName, String referencePackageName)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            // If either package is not installed, NameNotFoundException is logged and the result
            // is false.
            PackageInfo caller = packageManager.getPackageInfo(callerPackageName, PackageManager.GET_SIGNATURES);
            PackageInfo reference = packageManager.getPackageInfo(referencePackageName, PackageManager.GET_SIGNATURES);

            if (caller.signatures != null && reference.signatures != null)
            {
                LOGGER.d("caller `%s` has %d signature(s):", callerPackageName, caller.signatures.length);

                for (Signature signature : caller.signatures)
                {
                    LOGGER.d("  %s", signature.toCharsString());
                }

                LOGGER.d("reference `%s` has %d signature(s):", referencePackageName, reference.signatures.length);

                for (Signature signature : reference.signatures)
                {
                    LOGGER.d("  %s", signature.toCharsString());
                }

                // Only the first signature of each package is compared; any others are only
                // logged.
                return (reference.signatures[0].equals(caller.signatures[0]));
            }
            else
            {
                LOGGER.e("signatures are missing");
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LOGGER.e("name not found exception", e);
        }

        return false;
    }
}
