/*
 * Adds a package to, or removes it from, the device's power-save whitelist by reaching the device
 * idle controller through reflection. The script gives an action and a package name. execute
 * checks the name, resolves the service binder and makes the change. It then reads back whitelist
 * membership, so the result reflects the actual state, and publishes a done or failed line.
 */
package com.belnozo.scan2deploy.script;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.fsm.Publisher;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class StatementBatteryOptimization extends Statement
{
  private enum OptimizationAction
  {
    ENABLE,
    DISABLE
  }

  private static final String IDEVICE_IDLE_CONTROLLER_INTERFACE = "android.os.IDeviceIdleController";
  private static final String SERVICE_MANAGER = "android.os.ServiceManager";
  private static final String DEVICE_IDLE_SERVICE = "deviceidle";
  private static final String AS_INTERFACE_METHOD = "asInterface";
  private static final String GET_SERVICE_METHOD = "getService";
  private static final String IS_POWER_SAVE_WHITELIST_APP_METHOD = "isPowerSaveWhitelistApp";
  private static final String ADD_POWER_SAVE_WHITELIST_APP = "addPowerSaveWhitelistApp";
  private static final String REMOVE_POWER_SAVE_WHITELIST_APP = "removePowerSaveWhitelistApp";
  /**
   * Needs at least two dot-separated segments, each starting with a letter: com.example.app
   * matches, but app and 1x.y do not.
   */
  private static final String PACKAGE_NAME_REGEX = "^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+[A-Za-z][A-Za-z\\d_]*$";
  private static final Pattern PACKAGE_NAME_PATTERN = Pattern.compile(PACKAGE_NAME_REGEX);
  private OptimizationAction _action;
  private String _package;

  public StatementBatteryOptimization(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher)
  {
    super(StatementTypes.BATTERY_OPTIMIZATION, context, 2, 2, ignoreOutcome, defaults, publisher);
  }

  @Override
  public boolean parse(String[] args)
  {
    try
    {
      // The action word is case-insensitive; anything other than enable or disable throws, so
      // parse returns false.
      _action = Enum.valueOf(OptimizationAction.class, args[0].toUpperCase(Locale.ROOT));
      _package = args[1];
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  @SuppressLint("DefaultLocale")
  @Override
  public boolean execute(StatementObserver observer)
  {
    boolean result;

    // The name is checked before any reflection is attempted.
    if (!PACKAGE_NAME_PATTERN.matcher(_package).matches())
    {
      _publisher.publish("\r> %s", String.format(getContext().getString(R.string.statement_failed), toString()) + " 2131689621");

      return false;
    }

    try
    {
      Class idleControllerClass = Class.forName(IDEVICE_IDLE_CONTROLLER_INTERFACE);

      // Takes the first nested class of the interface and looks up its asInterface(IBinder)
      // method, which wraps the raw binder.
      Class stub = idleControllerClass.getDeclaredClasses()[0];
      Method asInterface = stub.getDeclaredMethod(AS_INTERFACE_METHOD, IBinder.class);
      Method isPowerSaveWhitelistApp = idleControllerClass.getDeclaredMethod(IS_POWER_SAVE_WHITELIST_APP_METHOD, String.class);
      Method addPowerSaveWhitelistApp = idleControllerClass.getDeclaredMethod(ADD_POWER_SAVE_WHITELIST_APP, String.class);
      Method removePowerSaveWhitelistApp = idleControllerClass.getDeclaredMethod(REMOVE_POWER_SAVE_WHITELIST_APP, String.class);

      Class serviceManager = Class.forName(SERVICE_MANAGER);

      Method getService = serviceManager.getDeclaredMethod(GET_SERVICE_METHOD, String.class);

      // The static methods are invoked with their Class as receiver, which reflection ignores;
      // getService returns the binder of the deviceidle service.
      Object iDeviceIdleController = asInterface.invoke(stub, getService.invoke(serviceManager, DEVICE_IDLE_SERVICE));


      switch (_action)
      {
        // DISABLE turns optimization off by whitelisting the package, and it succeeds only if the
        // package is then reported as whitelisted.
        case DISABLE:
          addPowerSaveWhitelistApp.invoke(iDeviceIdleController, _package);
          result = (Boolean) isPowerSaveWhitelistApp.invoke(iDeviceIdleController, _package);
          break;
        // ENABLE removes the package from the whitelist, and it succeeds only if the package is no
        // longer reported there.
        case ENABLE:
          removePowerSaveWhitelistApp.invoke(iDeviceIdleController, _package);
          result = !((Boolean) isPowerSaveWhitelistApp.invoke(iDeviceIdleController, _package));
          break;
        default:
          result = false;
          break;
      }
    }
    catch (Exception e)
    {
      Log.d("Scan2Deploy", e.getMessage() + "\n" + e.getStackTrace());
      // Any reflection failure, such as a missing class or method or a refused call, counts as a
      // failure.
      result = false;
    }


    if (result)
    {
      _publisher.publish(String.format("\r> %s %s", toString(), getContext().getString(R.string.done)));
    }
    else
    {
      _publisher.publish(String.format("\r> %s", String.format(getContext().getString(R.string.statement_failed), toString())));
    }

    return result;
  }


  @Override
  public String toString()
  {
    return getType().name() + " " + _action + " " + _package;
  }
}
