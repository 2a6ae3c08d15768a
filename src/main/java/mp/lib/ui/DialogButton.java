/*
 * Gives each dialog view a numeric view id and a lower-case name.
 */
package mp.lib.ui;

/**
 * The fixed ids and descriptions of the dialogs' views.
 */
public enum DialogButton {
	ACCEPT_BUTTON,
	CREDITS_SPINNER,
	DCB_UI_CONTENT,
	DISPLAY_STRING,
	EXPLANATION,
	FOOTER_TEXT,
	ICON,
	INFO_BUTTON,
	MESSAGE_TEXT,
	NEGATIVE_BUTTON,
	NEUTRAL_BUTTON,
	PAY_TEXT,
	WAITING_TEXT;

	public int getId() {
		// Ids follow declaration order, from ACCEPT_BUTTON at 0x00100001 to WAITING_TEXT at
		// 0x0010000D, so reordering the constants renumbers every view.
		return 0x00100001 + ordinal();
	}

	public String getDescription() {
		return name().toLowerCase();
	}
}
