/*
 * Single-method result hook; noOp discards whatever result it is given.
 */
package com.nortalix.bsplayeran;

public interface Callback {
    Callback noOp = new Callback() {
        @Override
        public void onResult(Object result) {

        }
    };
    void onResult(Object result);
}
