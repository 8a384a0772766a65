// Stand-in for Google Mobile Ads, an ad service that can't be had here: only the members the app calls.
package com.google.android.gms.ads;

public class AdError {
}
