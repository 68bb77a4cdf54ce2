/*
 * Declares three listing scopes: ALL, MARKETPLACE and MATCHGAME.
 */
package com.dravelor.utils;

public enum ListingScope {
    ALL,
    MARKETPLACE,
    MATCHGAME;
}
