/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException, written from the
 * project's callers.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
