/*
 * Holds the mobile country and network codes as strings; Bundles joins them into a version key and
 * ServiceFetcherImpl sends them to the server.
 */
package mp.lib.model;

/**
 * The mobile network: country code and network code, empty when unknown.
 */
public final class Carrier {
    private final String mcc;
    private final String mnc;

    public Carrier(String mcc, String mnc) {
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }
}
