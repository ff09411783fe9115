// Stands in for com.google.android.gms.ads.initialization.InitializationStatus (play-services-ads, not
// served): the status handed to the initialization listener; no adapters here, so no members.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
