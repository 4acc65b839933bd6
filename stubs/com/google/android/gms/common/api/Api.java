// Stand-in for Google Play services (not on this host): an API that a GoogleApiClient may use.
package com.google.android.gms.common.api;

public class Api {
}
