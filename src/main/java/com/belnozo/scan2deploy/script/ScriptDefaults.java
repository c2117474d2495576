/*
 * Names the keys of the defaults map handed to the interpreter. Statements look these keys up when
 * a script line leaves an optional argument out, so each key's value must parse the way that
 * statement expects.
 */
package com.belnozo.scan2deploy.script;

public final class ScriptDefaults
{
  /**
   * Each constant's value equals its own name.
   */
  public final class Keys
  {
    /**
     * Copy statement defaults
     */
    public final static String STATEMENT_COPY_OVERWRITE = "STATEMENT_COPY_OVERWRITE";

    /**
     * Delete statement defaults
     */
    public final static String STATEMENT_DELETE_FILTER = "STATEMENT_DELETE_FILTER";
    public final static String STATEMENT_DELETE_INCLUDE = "STATEMENT_DELETE_INCLUDE";

    /**
     * Install statement defaults
     */
    public final static String STATEMENT_INSTALL_FLAGS = "STATEMENT_INSTALL_FLAGS";

    /**
     * Uninstall statement defaults
     */
    public final static String STATEMENT_UNINSTALL_FLAGS = "STATEMENT_UNINSTALL_FLAGS";

    /**
     * Update statement defaults
     */
    public final static String STATEMENT_UPDATE_RESET_TYPE = "STATEMENT_UPDATE_RESET_TYPE";
    public final static String STATEMENT_UPDATE_FORCE_UPDATE = "STATEMENT_UPDATE_FORCE_UPDATE";
  }
}
