// Stand-in for Google Play services' Api (sign-in service, not served): names an API a GoogleApiClient adds.
package com.google.android.gms.common.api;

public final class Api<O> {
}
