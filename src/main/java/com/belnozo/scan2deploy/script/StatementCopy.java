/*
 * Copies one file from a source path to a target path. It refuses when the source is missing, or
 * when the target exists and overwriting is off.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.io.FileSystem;

import java.io.File;
import java.util.Map;

public class StatementCopy extends Statement
{
  public StatementCopy(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher)
  {
    super(StatementTypes.COPY, context, 2, 3, ignoreOutcome, defaults, publisher);
  }

  @Override
  public boolean execute(StatementObserver observer)
  {
    if (!FileSystem.exists(_source))
    {
      Log.e("Scan2Deploy", "source file doesn't exist");
      return false;
    }
    else if (FileSystem.exists(_target) && !_overwrite)
    {
      Log.e("Scan2Deploy", "can't create target file, already exists");
      return false;
    }

    // Creates the target's parent folders first, so the copy has a place to land.
    FileSystem.ensurePath(_target.getParentFile());

    return FileSystem.copy(_target, _source);
  }

  @Override
  public boolean parse(String[] args)
  {
    _source = new File(args[0]);
    _target = new File(args[1]);
    // The optional third argument, or else the configured default, counts as true only when it
    // reads "true" in any case; an absent default gives false.
    _overwrite = Boolean.parseBoolean(args.length > 2 ? args[2].toLowerCase() : getDefault(ScriptDefaults.Keys.STATEMENT_COPY_OVERWRITE));

    return true;
  }

  @Override
  public String toString()
  {
    return getType().name() + " " + _source.getAbsolutePath() + " " + _target.getAbsolutePath() + " " + _overwrite;
  }

  private File _source;
  private File _target;
  private boolean _overwrite;
}
