/*
 * Receives the command text of a link tapped in a dialog.
 */
package mp.lib.ui;

/**
 * Takes the commands of a dialog's links.
 */
public interface ActionListener {

	void showMessage(final String command);
}
