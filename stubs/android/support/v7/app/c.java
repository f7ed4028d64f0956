// A small stand-in for the Android support library's AlertDialog (obfuscated name c) and its
// builder c.a, written from this app's calls. The builder keeps its parameters in field a; the
// app reads a.a (context) and sets a.l (negative button text) and a.n (negative button listener).
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

	protected c(Context context) {
		super(context);
	}

	/** The builder's parameters. */
	public static final class Params {
		public final Context a;
		public CharSequence title;
		public CharSequence message;
		public View view;
		public CharSequence positiveText;
		public DialogInterface.OnClickListener positiveListener;
		public CharSequence l;
		public DialogInterface.OnClickListener n;
		public DialogInterface.OnCancelListener cancelListener;

		Params(Context context) {
			a = context;
		}
	}

	/** Builder. */
	public static class a {
		public final Params a;

		public a(Context context) {
			a = new Params(context);
		}

		/** Title. */
		public a a(int titleId) {
			a.title = a.a.getText(titleId);
			return this;
		}

		/** Content view. */
		public a a(View view) {
			a.view = view;
			return this;
		}

		/** Message. */
		public a b(CharSequence message) {
			a.message = message;
			return this;
		}

		/** Positive button, labelled OK. */
		public a a(DialogInterface.OnClickListener listener) {
			a.positiveText = a.a.getText(android.R.string.ok);
			a.positiveListener = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			a.cancelListener = listener;
			return this;
		}

		/** Creates the dialog. */
		public c a() {
			c dialog = new c(a.a);
			if (a.title != null) {
				dialog.setTitle(a.title);
			}
			if (a.message != null) {
				dialog.setMessage(a.message);
			}
			if (a.view != null) {
				dialog.setView(a.view);
			}
			if (a.positiveText != null) {
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.positiveText, a.positiveListener);
			}
			if (a.l != null) {
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.l, a.n);
			}
			dialog.setOnCancelListener(a.cancelListener);
			return dialog;
		}
	}
}
