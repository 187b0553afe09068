/*
 * Holds integer resource identifiers as constants in non-instantiable holders.
 */
package app.config;

public final class AppResources {

    public static final class Strings {
        public static final int app_name = 2131820678;

        private Strings() {
        }
    }

    private AppResources() {
    }
}
