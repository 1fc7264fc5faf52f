// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (play-services-basement):
// the real library needs the Google Play services app on the device, which this host lacks.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
