/*
 * Holds the app's cloud-to-device message permission name as a string constant.
 */
package welberia.salaryconnect;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "welberia.salaryconnect.permission.C2D_MESSAGE";
    }
}
