/*
 * Callback contract that receives a state reported as a plain integer.
 */
package com.quavelia.everybody.sync.callback;

public interface StateListener {
    void handleState(int state);
}
