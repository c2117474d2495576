/*
 * Builds an intent from its arguments at parse time and sends it as a broadcast when executed.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;
import android.content.Intent;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.BundleUtils;
import com.belnozo.util.StringUtils;

import java.util.Map;

public class StatementBroadcast extends Statement
{
  public StatementBroadcast(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher)
  {
    // Accepts one argument or more, with no upper limit; their meaning is left to
    // BundleUtils.parseIntentCommand.
    super(StatementTypes.BROADCAST, context, 1, Integer.MAX_VALUE, ignoreOutcome, defaults, publisher);
  }

  @Override
  public boolean parse(String[] args)
  {
    _arguments = args;
    _intent = BundleUtils.parseIntentCommand(args);

    return true;
  }

  @Override
  public boolean execute(StatementObserver observer)
  {
    getContext().sendBroadcast(_intent);

    // sendBroadcast reports nothing back, so the statement always succeeds.
    return true;
  }

  @Override
  public String toString()
  {
    return getType().name() + " " + StringUtils.toString(_arguments);
  }

  private Intent _intent;
  private String[] _arguments;
}
