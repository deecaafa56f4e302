// Stand-in for Google Play services' advertising id: declared by getAdvertisingIdInfo, never
// thrown by the stand-in.
package com.google.android.gms.common;

/**
 * Unlike Play services' class, this stub has no status code or recovery intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
