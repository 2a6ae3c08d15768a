/*
 * Supplies the light-theme flag, colours, button radius and edit-text background that
 * ThemeDrawables reads.
 */
package mp.lib.ui;

interface ThemeColors {

	boolean isLightTheme();

	int getDialogBackgroundColour();

	int getTextColour();

	int getHeadlineTextColour();

	int getButtonTextColour();

	int getButtonBackgroundColour();

	int getButtonRadius();

	int getEditTextBackground();
}
