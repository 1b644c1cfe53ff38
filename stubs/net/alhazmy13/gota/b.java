// Stand-in for the Gota permission result (net.alhazmy13.gota), under the names its callers use:
// a() when every permission asked for is granted, b() when any is denied.
package net.alhazmy13.gota;

public class b {

    private final boolean allGranted;

    b(boolean allGranted) {
        this.allGranted = allGranted;
    }

    public boolean a() {
        return allGranted;
    }

    public boolean b() {
        return !allGranted;
    }
}
