package xDB.core;

/**
 * Settings of the database. A setting is read from the system property of the same name, so
 * it can be given with -D on the command line.
 */
public final class Config {

    private Config() {
    }

    /**
     * Returns the setting, or null if it is not set.
     */
    public static String getString(String name) {
        return System.getProperty(name);
    }
}
