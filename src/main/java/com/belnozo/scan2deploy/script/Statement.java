/*
 * Base for every script statement. It holds the statement's type, context and accepted argument
 * range, the '@onerror next' flag, the shared defaults map and the publisher. The interpreter
 * calls create with the first token, then validate and parse with the remaining tokens, and later
 * execute with an observer. toString feeds failure messages, and subclasses extend it with their
 * arguments.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.fsm.Publisher;

import java.util.Locale;
import java.util.Map;

public abstract class Statement
{
  public Statement(StatementTypes type, Context context, int argc, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher)
  {
    // Fixed argument count: the minimum and the maximum are the same.
    this(type, context, argc, argc, ignoreOutcome, defaults, publisher);
  }

  public Statement(StatementTypes type, Context context, int minArgc, int maxArgc, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher)
  {
    _type = type;
    _context = context;
    _minArgc = minArgc;
    _maxArgc = maxArgc;
    _ignoreOutcome = ignoreOutcome;
    _defaults = defaults;
    _publisher = publisher;
  }

  /**
   * Called only after validate succeeds; returning false makes the interpreter reject the line.
   */
  public abstract boolean parse(String[] args) throws ScriptParseException;

  /**
   * Returns true on success, though the interpreter still treats false as success when
   * ignoreOutcome is set.
   */
  public abstract boolean execute(StatementObserver observer) throws ScriptRunException;

  /**
   * Inclusive range check: COPY accepts 2 or 3 arguments, so 1 or 4 fail.
   */
  public boolean validate(String[] args)
  {
    return ((args.length >= _minArgc) && (args.length <= _maxArgc));
  }

  protected StatementTypes getType()
  {
    return _type;
  }

  protected Context getContext()
  {
    return _context;
  }

  protected boolean ignoreOutcome()
  {
    return _ignoreOutcome;
  }

  /**
   * Gives the map's value for the key, or null when the key is absent.
   */
  protected String getDefault(String key)
  {
    return _defaults.get(key);
  }

  public static Statement create(String statement, Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher)
  {
    try
    {
      // Upper-casing makes names case-insensitive, so 'set_setting' selects SET_SETTING. An
      // unknown name makes valueOf throw IllegalArgumentException, which is logged and turned into
      // null.
      StatementTypes type = StatementTypes.valueOf(statement.toUpperCase(Locale.ROOT));

      switch (type)
      {
        case INSTALL:
          return new StatementInstall(context, ignoreOutcome, defaults, publisher);
        case UNINSTALL:
          return new StatementUninstall(context, ignoreOutcome, defaults, publisher);
        case UPDATE:
          return new StatementUpdate(context, ignoreOutcome, defaults, publisher);
        case INFLATE:
          return new StatementInflate(context, ignoreOutcome, defaults, publisher);
        case DELETE:
          return new StatementDelete(context, ignoreOutcome, defaults, publisher);
        case COPY:
          return new StatementCopy(context, ignoreOutcome, defaults, publisher);
        case WAIT:
          return new StatementWait(context, ignoreOutcome, defaults, publisher);
        case SHELL:
          return new StatementShell(context, ignoreOutcome, defaults, publisher);
        case BROADCAST:
          return new StatementBroadcast(context, ignoreOutcome, defaults, publisher);
        case START:
          return new StatementStart(context, ignoreOutcome, defaults, publisher);
        case LAUNCH:
          return new StatementLaunch(context, ignoreOutcome, defaults, publisher);
        case GRANT:
          return new StatementGrant(context, ignoreOutcome, defaults, publisher);
        case SET_SETTING:
          return new StatementSetSetting(context, ignoreOutcome, defaults, publisher);
        case BATTERY_OPTIMIZATION:
          return new StatementBatteryOptimization(context, ignoreOutcome, defaults, publisher);
        case BECOME:
          return new StatementBecome(context, ignoreOutcome, defaults, publisher);
        case OWN:
          return new StatementOwn(context, ignoreOutcome, defaults, publisher);
        case DISOWN:
          return new StatementDisown(context, ignoreOutcome, defaults, publisher);
        case CLEAR:
          return new StatementClear(context, ignoreOutcome, defaults, publisher);
        // ENABLE_APP and DISABLE_APP share one class, told apart by the boolean: false for enable,
        // true for disable.
        case ENABLE_APP:
          return new StatementDisableApp(context, false, ignoreOutcome, defaults, publisher);
        case DISABLE_APP:
          return new StatementDisableApp(context, true, ignoreOutcome, defaults, publisher);
        case INSTALL_KEY_MAPPING:
          return new StatementInstallKeyMapping(context, ignoreOutcome, defaults, publisher);
        // A type without a case here also yields null, which the interpreter reports as an unknown
        // statement.
        default:
          break;
      }
    }
    catch (IllegalArgumentException ex)
    {
      Log.e("Scan2Deploy", "illegal argument exception", ex);
    }

    return null;
  }

  @Override
  public String toString()
  {
    return _type.name();
  }

  private final StatementTypes _type;
  private final Context _context;
  private final int _minArgc;
  private final int _maxArgc;
  private final boolean _ignoreOutcome;
  /**
   * Visible to subclasses, which read defaults and publish messages directly.
   */
  protected final Map<String, String> _defaults;
  protected final Publisher _publisher;
}
