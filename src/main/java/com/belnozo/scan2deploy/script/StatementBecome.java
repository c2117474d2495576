/*
 * Takes exactly three arguments: a component, an activity name and '|'-separated categories. It
 * hands them to ApplicationManager.becomePreferredActivity, whose return value becomes the
 * statement's result.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.StringUtils;
import com.belnozo.util.system.ApplicationManager;

import java.util.Map;

public class StatementBecome extends Statement
{
  public StatementBecome(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher)
  {
    super(StatementTypes.BECOME, context, 3, ignoreOutcome, defaults, publisher);

    // Each statement builds its own ApplicationManager when it is created.
    _applicationManager = new ApplicationManager(context);
  }

  @Override
  public boolean execute(StatementObserver observer)
  {
    return _applicationManager.becomePreferredActivity(_component, _activityName, _categories);
  }

  @Override
  public boolean parse(String[] args)
  {
    _component = args[0];
    _activityName = args[1];
    // For example, a|b|c yields three categories, and a value without '|' yields one.
    _categories = args[2].split("\\|");

    return true;
  }

  @Override
  public String toString()
  {
    return getType().name() + " " + _component + " " + _activityName + " " + StringUtils.toString(_categories);
  }

  private String _component;
  private String _activityName;
  private String[] _categories;
  private final ApplicationManager _applicationManager;
}
