/*
 * Abstract base for dialog wrappers. Subclasses build and configure an Android Dialog through a
 * DialogFactory, and they report their options, saved state and message resource. This class keeps
 * the cancel and click listeners for subclasses to attach, and forwards showMessage to an optional
 * handler.
 */
package mp.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Map;

public abstract class BaseDialog
implements ActionListener {

	private ActionListener handler;

	protected DialogInterface.OnCancelListener cancelListener;

	protected DialogInterface.OnClickListener clickListener;

	public abstract Dialog createDialog(final Context context,
	                                    final DialogFactory factory);

	public abstract void setupDialog(final Context context,
	                                 final Dialog dialog,
	                                 final DialogFactory factory);

	public abstract Map getOptions();

	public abstract Bundle saveState();

	public abstract void setMessageResId(final int id);

	public final void setCancelListener(final DialogInterface.OnCancelListener l) {
		this.cancelListener = l;
	}

	public final void setClickListener(final DialogInterface.OnClickListener l) {
		this.clickListener = l;
	}

	public final void setHandler(final ActionListener h) {
		this.handler = h;
	}

	@Override
	public final void showMessage(final String s) {
		// With no handler set, the message is dropped without notice. The handler can be replaced
		// at any time through setHandler.
		if (this.handler != null) {
			this.handler.showMessage(s);
		}
	}
}
