/*
 * A checked error raised when a statement fails while a section runs.
 */
package com.belnozo.scan2deploy.script;

public class ScriptRunException extends Exception
{
  public ScriptRunException(String message)
  {
    super(message);
  }
}
