package mp.lib;

/**
 * The states of a US card address, and DC.
 */
public enum CardState {
    ALABAMA("AL"), ALASKA("AK"), ARIZONA("AZ"), ARKANSAS("AR"), CALIFORNIA("CA"), COLORADO("CO"),
    CONNECTICUT("CT"), DELAWARE("DE"), DISTRICT_OF_COLUMBIA("DC"), FLORIDA("FL"), GEORGIA("GA"),
    HAWAII("HI"), IDAHO("ID"), ILLINOIS("IL"), INDIANA("IN"), IOWA("IA"), KANSAS("KS"),
    KENTUCKY("KY"), LOUISIANA("LA"), MAINE("ME"), MARYLAND("MD"), MASSACHUSETTS("MA"),
    MICHIGAN("MI"), MINNESOTA("MN"), MISSISSIPPI("MS"), MISSOURI("MO"), MONTANA("MT"),
    NEBRASKA("NE"), NEVADA("NV"), NEW_HAMPSHIRE("NH"), NEW_JERSEY("NJ"), NEW_MEXICO("NM"),
    NEW_YORK("NY"), NORTH_CAROLINA("NC"), NORTH_DAKOTA("ND"), OHIO("OH"), OKLAHOMA("OK"),
    OREGON("OR"), PENNSYLVANIA("PA"), RHODE_ISLAND("RI"), SOUTH_CAROLINA("SC"),
    SOUTH_DAKOTA("SD"), TENNESSEE("TN"), TEXAS("TX"), UTAH("UT"), VERMONT("VT"), VIRGINIA("VA"),
    WASHINGTON("WA"), WEST_VIRGINIA("WV"), WISCONSIN("WI"), WYOMING("WY");

    public final String code;
    public final String displayName;

    CardState(String code) {
        this.code = code;
        this.displayName = name().replace('_', ' ');
    }

    public static CardState[] list() {
        return values();
    }
}
