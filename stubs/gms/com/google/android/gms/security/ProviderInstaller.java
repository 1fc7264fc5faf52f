// Stand-in for Google Play services' ProviderInstaller (play-services-basement): the real one loads a
// security provider from the Google Play services app, which this host lacks. This one installs
// nothing and leaves the runtime's own TLS provider as it is.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
	public static void installIfNeeded(Context context)
			throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
	}
}
