/*
 * A parse error whose message starts with the script line number, as in "[12] unknown statement
 * 'foo'".
 */
package com.belnozo.scan2deploy.script;

import java.util.Locale;

public class ScriptParseException extends Exception
{
  public ScriptParseException(int lineno, String message)
  {
    super(String.format(Locale.getDefault(), "[%d] %s", lineno, message));
  }
}
