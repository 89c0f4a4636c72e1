/*
 * Stand-in for the maker's HTTP task library (com.ikala.android.httptask), which is not served:
 * only the members the SDK calls.
 */
package com.ikala.android.httptask.auth;

/**
 * Holds the member token that requests send; null or empty for a guest.
 */
public interface TokenContainer {
    String getToken();
}
