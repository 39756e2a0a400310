/*
 * Callback contract with a single no-argument apply action returning nothing.
 */
package com.quavelia.everybody.sync.callback;

public interface ApplyListener {
    void apply();
}
