// Stand-in for Google Play services' GooglePlayServicesRepairableException (play-services-basement):
// the real library needs the Google Play services app on the device, which this host lacks.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
