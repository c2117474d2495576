/*
 * Contract for objects that must release or restore what they changed when finished.
 */
package com.belnozo.util.core;

public interface Disposable {
	void dispose();
}
