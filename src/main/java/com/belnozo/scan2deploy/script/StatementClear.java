/*
 * Takes one component argument and returns whatever ApplicationManager.clearPreferredActivities
 * reports for it.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.system.ApplicationManager;

import java.util.Map;

public class StatementClear extends Statement
{
  public StatementClear(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher)
  {
    super(StatementTypes.CLEAR, context, 1, ignoreOutcome, defaults, publisher);

    _applicationManager = new ApplicationManager(context);
  }

  @Override
  public boolean execute(StatementObserver observer)
  {
    // The ApplicationManager's boolean becomes the result, so false stops the section unless
    // '@onerror next' came before the line.
    return _applicationManager.clearPreferredActivities(_component);
  }

  @Override
  public boolean parse(String[] args)
  {
    _component = args[0];

    return true;
  }

  @Override
  public String toString()
  {
    return getType().name() + " " + _component;
  }

  private String _component;
  private final ApplicationManager _applicationManager;
}
