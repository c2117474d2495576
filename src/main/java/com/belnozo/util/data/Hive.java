/*
 * Keeps a process-wide, in-memory store of values grouped under named cells, all held in one
 * static map. open() hands out a Cell view over that map, and each Cell turns a value name into
 * the key "cell@name", with both parts lower-cased. Every Cell method locks the shared map itself,
 * so separately opened views of the same cell see and change the same entries.
 */
package com.belnozo.util.data;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Hive {

    // fields and variables

    private static final Map<String, Object> _hive = new HashMap<>();

    // constants

    public static final String GLOBALS = "globals";
    public static final String SECURITY = "security";

    // inner classes

    public static class Cell {
        // fields and variables
        private final Map<String, Object> _hive;
        private final String _name;

        // constructor(s)
        Cell(Map<String, Object> hive, String name) {
            _hive = hive;
            _name = name.toLowerCase();
        }

        // public methods
        public Object get(String name) {
            synchronized (_hive) {

                name = String.format("%s@%s", _name, name.toLowerCase());
                Log.d("Scan2Deploy", String.format("getting cell w/ id '%s'", name));

                return _hive.get(name);
            }
        }

        public Object get(String name, Object defaultValue) {
            synchronized (_hive) {

                name = String.format("%s@%s", _name, name.toLowerCase());
                Log.d("Scan2Deploy", String.format("getting cell w/ id '%s'", name));

                return _hive.containsKey(name) ? _hive.get(name) : defaultValue;
            }
        }

        public void set(String name, Object value) {
            synchronized (_hive) {

                name = String.format("%s@%s", _name, name.toLowerCase());
                Log.d("Scan2Deploy", String.format("setting cell w/ id '%s'", name));

                // A null value deletes the key, so get() then returns null or the caller's
                // default.
                if (value != null) {
                    _hive.put(name, value);
                } else {
                    _hive.remove(name);
                }
            }
        }

        public Map<String, Object> values() {
            synchronized (_hive) {

                String name;
                Map<String, Object> cells = new HashMap<>();

                for (Map.Entry<String, Object> entry : _hive.entrySet()) {

                    name = entry.getKey();
                    String[] parts = name.split("@");

                    // Splitting "globals@timeout" gives "globals" and "timeout"; only entries
                    // whose cell part equals this cell's name are copied, keyed by the value name
                    // alone.
                    if (parts[0].equals(_name)) {
                        cells.put(parts[1], entry.getValue());
                    }
                }

                Log.d("Scan2Deploy", String.format("found %d value(s)", cells.size()));

                return cells;
            }
        }
    }

    // public methods

    public static Cell open(String name) {
        // Builds a fresh view on each call, but all views share _hive, so open("x") twice gives
        // equivalent views.
        return new Cell(_hive, name);
    }
}
