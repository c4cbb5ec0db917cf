// Stand-in for android.support.v7.app.c, the support AlertDialog under its obfuscated name, which no
// registry serves under that name. It hands on to the framework's android.app.AlertDialog; a
// button label lost with the obfuscation is android.R.string.ok / cancel.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

	c(Context context) {
		super(context);
	}

	/** The dialog builder. */
	public static class a {
		private final c dialog;

		public a(Context context) {
			dialog = new c(context);
		}

		/** Its argument was lost with the obfuscation; the dialog keeps its defaults. */
		public a a() {
			return this;
		}

		/** Sets the dialog's content view. */
		public a a(View view) {
			dialog.setView(view);
			return this;
		}

		/** Sets the positive button. */
		public a a(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
			return this;
		}

		/** Sets the negative button. */
		public a b(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			dialog.setOnCancelListener(listener);
			return this;
		}

		/** Sets the message. */
		public a b(CharSequence message) {
			dialog.setMessage(message);
			return this;
		}

		/** Creates the dialog. */
		public c b() {
			return dialog;
		}
	}
}
