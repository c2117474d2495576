/*
 * Kinds of input that Automata.handle passes to the current state.
 */
package com.belnozo.scan2deploy.fsm;

public enum DataTypes {
  BARCODE,
  INPUT,
  DATA_JSON;
}
