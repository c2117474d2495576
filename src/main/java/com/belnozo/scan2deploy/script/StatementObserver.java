/*
 * Callback through which a running statement reports progress as it works.
 */
package com.belnozo.scan2deploy.script;

public interface StatementObserver {
    void publishProgress(float progress);
}
