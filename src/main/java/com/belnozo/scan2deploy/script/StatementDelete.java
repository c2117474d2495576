/*
 * Deletes a file or a folder tree, limited by a regular expression matched against each absolute
 * path.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.io.FileSystem;

import java.io.File;
import java.util.Map;
import java.util.regex.Pattern;

public class StatementDelete extends Statement
{
  public StatementDelete(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher)
  {
    super(StatementTypes.DELETE, context, 1, 3, ignoreOutcome, defaults, publisher);
  }

  /**
   * With include true, only matching paths are removed; with include false, only non-matching
   * ones. The whole path must match. A folder that fails the test is skipped together with
   * everything below it.
   */
  private boolean delete(File file, Pattern filter, boolean include)
  {
    // check
    if (filter.matcher(file.getAbsolutePath()).matches() != include)
    {
      return true;
    }

    // delete content
    // null for a file, and for a folder that cannot be listed
    File[] items = file.listFiles();
    if (items != null)
    {
      for (File item : items)
      {
        delete(item, filter, include);
      }
    }

    // delete item
    items = file.listFiles();
    // A folder is deleted only once it is empty. Example: with include false and filter .*\.log, a
    // folder /t holding a.log and b.txt loses b.txt, while a.log and /t stay, and the call returns
    // true.
    if ((items == null) || (items.length == 0))
    {
      return file.delete();
    }

    return true;
  }

  @Override
  public boolean execute(StatementObserver observer)
  {
    if (FileSystem.exists(_path))
    {
      return delete(_path, _filter, _include);
    }

    // A missing path counts as success.
    return true;
  }

  @Override
  public boolean parse(String[] args)
  {
    _path = new File(args[0]);
    _filter = Pattern.compile(args.length > 1 ? args[1] : getDefault(ScriptDefaults.Keys.STATEMENT_DELETE_FILTER));
    _include = Boolean.parseBoolean(args.length > 2 ? args[2].toLowerCase() : getDefault(ScriptDefaults.Keys.STATEMENT_DELETE_INCLUDE));

    return true;
  }

  @Override
  public String toString()
  {
    return getType().name() + " " + _path.getAbsolutePath() + " " + _filter.toString() + " " + _include;
  }

  private File _path;
  private Pattern _filter;
  private boolean _include;
}
