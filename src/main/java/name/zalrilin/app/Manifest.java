/*
 * Holds the app's own permission name strings as constants, reached as Manifest.permission in
 * code.
 */
package name.zalrilin.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="name.zalrilin.app.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="name.zalrilin.app.permission.MAPS_RECEIVE";
    }
}
