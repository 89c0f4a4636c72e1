/*
 * Stand-in for the maker's controller library (com.ikala.android.controller), which is not
 * served: only the members the SDK calls.
 */
package com.ikala.android.controller;

public interface Retriable {
    void retry();
}
