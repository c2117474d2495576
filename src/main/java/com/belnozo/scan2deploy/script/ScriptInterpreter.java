/*
 * Turns a script into three ordered statement lists, one per section, and later runs one section
 * at a time. parse reads line by line and skips blanks and '#' lines. Header lines switch the
 * target list, '@onerror next' marks the following statement, and every other line has its
 * variables replaced, is split into tokens and becomes a statement through Statement.create,
 * validate and parse. run executes a section's statements in order, reports each through three
 * overridable hooks and stops at the first failure. The lists keep growing across parse calls
 * until clear is called.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;

import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptInterpreter
{
  /**
   * A header selects its section only on an exact, case-sensitive match after trimming.
   */
  private static final Map<String, ScriptSections> SECTIONS = new HashMap<>();

  static
  {
    SECTIONS.put("[Pre-Install]", ScriptSections.PRE_INSTALL);
    SECTIONS.put("[Install]", ScriptSections.INSTALL);
    SECTIONS.put("[Post-Install]", ScriptSections.POST_INSTALL);
  }

  public ScriptInterpreter(Context context)
  {
    _context = context;
    // All three sections get a list up front, so parse, isEmpty and run never meet a missing key.
    _statements.put(ScriptSections.PRE_INSTALL, new ArrayList<Statement>());
    _statements.put(ScriptSections.INSTALL, new ArrayList<Statement>());
    _statements.put(ScriptSections.POST_INSTALL, new ArrayList<Statement>());
  }

  public void clear()
  {
    // Empties the lists but keeps the keys, so a new script can be parsed afterward.
    for (ScriptSections section : _statements.keySet())
    {
      _statements.get(section).clear();
    }
  }

  public void parse(Reader reader, Map<String, String> variables, Map<String, String> defaults, Publisher publisher) throws ScriptParseException
  {
    int lineno = 0;
    boolean ignoreOutcome = false;

    // Lines that come before any header land in the Install section.
    List<Statement> current = _statements.get(ScriptSections.INSTALL);

    try (BufferedReader r = new BufferedReader(reader))
    {
      String line = r.readLine();

      while (line != null)
      {
        ++lineno;
        line = line.trim();

        if (!(line.isEmpty() || (line.charAt(0) == '#')))
        {
          if (SECTIONS.containsKey(line))
          {
            ScriptSections section = SECTIONS.get(line);
            current = _statements.get(section);
            // A header drops a pending '@onerror next', so the flag never carries into a new
            // section.
            ignoreOutcome = false;
          }
          else if (line.toLowerCase(Locale.ROOT).startsWith("@onerror"))
          {
            String[] items = line.split("\\s+");

            // Only the exact two-word form '@onerror next' (in any case) sets the flag; '@onerror'
            // alone, or with any other word, clears it.
            if ((items.length == 2) && (items[1].equalsIgnoreCase("next")))
            {
              ignoreOutcome = true;
            }
            else
            {
              ignoreOutcome = false;
            }
          }
          else
          {
            // replace variables
            for (Map.Entry<String, String> e : variables.entrySet())
            {
              // The replacement is plain text, in the map's iteration order: with dir=/sdcard,
              // ${dir}/a.apk becomes /sdcard/a.apk, and unknown placeholders stay as written.
              line = line.replace(String.format("${%s}", e.getKey()), e.getValue());
            }
            // split
            List<String> commands = new ArrayList<>();
            // A token is a double-quoted run, a single-quoted run or a run without whitespace, and
            // quotes are stripped: install "my app.apk" 'x y' gives install, my app.apk and x y.
            // An unmatched quote stays part of a bare token.
            Matcher mtc = Pattern.compile("\"([^\"]*)\"|'([^']*)'|[^\\s]+").matcher(line);

            while (mtc.find())
            {
              if (mtc.group(1) != null)
              {
                commands.add(mtc.group(1));
              }
              else if (mtc.group(2) != null)
              {
                commands.add(mtc.group(2));
              }
              else
              {
                commands.add(mtc.group());
              }
            }

            String[] commandsArray = commands.toArray(new String[0]);

            // create statement
            Statement statement = Statement.create(commandsArray[0], _context, ignoreOutcome, defaults, publisher);

            if (statement == null)
            {
              throw new ScriptParseException(lineno, String.format("unknown statement '%s'", commandsArray[0]));
            }

            String[] args = Arrays.copyOfRange(commandsArray, 1, commandsArray.length);

            // validate runs first, so parse can index its arguments without bounds checks. If
            // either one fails, the line is rejected with its line number.
            if (!statement.validate(args) || !statement.parse(args))
            {
              throw new ScriptParseException(lineno, String.format("invalid statement '%s'", commandsArray[0]));
            }

            String argsLine = StringUtils.toString(args);

            // When the arguments name this system-upgrade service component, the first non-slash
            // run ending in .zip is taken, for example x.zip from /sdcard/up/x.zip. Every cleanup
            // entry containing it is then dropped, so those inflated files are not deleted. This
            // happens at parse time, before anything runs.
            if (argsLine.contains("com.belnozo.systemupdate/.SystemUpgradeService"))
            {
              Pattern patternZipFile = Pattern.compile("[^\\/]+\\.zip");
              Matcher mtcZipFile = patternZipFile.matcher(argsLine);

              if (mtcZipFile.find())
              {
                // drop the files inflated from this archive from the cleanup list
                AppPreferences appPreferences = new AppPreferences(_context, AppPreferences.File.CLEANUP);
                String filesToDelete = appPreferences.getString(AppPreferences.Cleanup.INFLATED_FILES_KEY, "");
                StringBuilder sb = new StringBuilder();
                // An empty preference splits into one empty entry, which is kept and rebuilds as
                // an empty string.
                for (String file : filesToDelete.split(","))
                {
                  if (!file.contains(mtcZipFile.group(0)))
                  {
                    if (sb.length() != 0)
                        sb.append(",");
                    sb.append(file);
                  }
                }
                appPreferences.put(AppPreferences.Cleanup.INFLATED_FILES_KEY, sb.toString());
              }
            }

            current.add(statement);
            // '@onerror next' covers only the one statement that follows it.
            ignoreOutcome = false;
          }
        }

        line = r.readLine();
      }
    }
    catch (IOException ex)
    {
      throw new ScriptParseException(lineno, "i/o exception");
    }
  }

  public boolean isEmpty(ScriptSections section)
  {
    return _statements.get(section).isEmpty();
  }

  public void run(ScriptSections section) throws ScriptRunException
  {
    final List<Statement> current = _statements.get(section);

    int ordinal = 0;
    int total = current.size();

    for (final Statement statement : current)
    {
      ++ordinal;

      // An anonymous class cannot declare a constructor, so init stores this statement's ordinal
      // and total and returns the observer. Each progress report is then forwarded to onProgress
      // together with them.
      StatementObserver observer = new StatementObserver()
      {
        public StatementObserver init(Statement statement, int ordinal, int total)
        {
          _statement = statement;
          _ordinal = ordinal;
          _total = total;

          return this;
        }

        @Override
        public void publishProgress(float progress)
        {
          ScriptInterpreter.this.onProgress(_statement, _ordinal, _total, progress);
        }

        private Statement _statement;
        private int _ordinal;
        private int _total;
      }.init(statement, ordinal, total);

      ScriptInterpreter.this.onExecuting(statement, ordinal, total);
      observer.publishProgress(.0f);

      // execute always runs first; ignoreOutcome only turns its false into success. Progress is
      // set to 1 only on success.
      boolean result = statement.execute(observer) || statement.ignoreOutcome();

      if (result)
      {
        observer.publishProgress(1.0f);
      }

      ScriptInterpreter.this.onExecuted(statement, ordinal, total, result);

      if (!result)
      {
        // The section's remaining statements do not run, and onExecuted has already reported the
        // failure.
        throw new ScriptRunException(String.format("statement '%s' has failed", statement.toString()));
      }
    }
  }

  /**
   * Empty hooks that subclasses override to follow execution.
   */
  protected void onExecuting(Statement statement, int ordinal, int total)
  {
  }

  protected void onExecuted(Statement statement, int ordinal, int total, boolean result)
  {
  }

  protected void onProgress(Statement statement, int ordinal, int total, float progress)
  {
  }

  private final Context _context;
  private final Map<ScriptSections, List<Statement>> _statements = new HashMap<>();
}
