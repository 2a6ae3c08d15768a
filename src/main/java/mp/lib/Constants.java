package mp.lib;

public final class Constants {
    /**
     * The billing server's address: the system property mp.server, which the example and the
     * tests point at the stand-in.
     */
    public static String getServerUrl() {
        return System.getProperty("mp.server", "http://localhost:8080");
    }
}
