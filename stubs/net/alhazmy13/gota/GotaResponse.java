// Stand-in for the Gota permission result (net.alhazmy13.gota): isAllGranted() when every
// permission asked for is granted, isAnyDenied() when any is denied.
package net.alhazmy13.gota;

public class GotaResponse {

    private final boolean allGranted;

    GotaResponse(boolean allGranted) {
        this.allGranted = allGranted;
    }

    public boolean isAllGranted() {
        return allGranted;
    }

    public boolean isAnyDenied() {
        return !allGranted;
    }
}
