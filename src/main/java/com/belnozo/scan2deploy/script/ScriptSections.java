/*
 * The three script sections, each holding its own list of statements.
 */
package com.belnozo.scan2deploy.script;

public enum ScriptSections
{
  PRE_INSTALL,
  INSTALL,
  POST_INSTALL;
}
