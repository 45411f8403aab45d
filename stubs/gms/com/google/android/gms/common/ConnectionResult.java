// Stand-in for Play services' ConnectionResult (sign-in services are not rebuilt here). The app
// only declares fields of this type.
package com.google.android.gms.common;

public class ConnectionResult {
}
