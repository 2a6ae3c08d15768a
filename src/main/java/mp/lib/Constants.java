package mp.lib;

public final class Constants {
    public static final FeatureKeys FEATURES = new FeatureKeys();

    /**
     * The billing server's address: the system property mp.server, which the example and the
     * tests point at the stand-in.
     */
    public static String getServerUrl() {
        return System.getProperty("mp.server", "http://localhost:8080");
    }
}
