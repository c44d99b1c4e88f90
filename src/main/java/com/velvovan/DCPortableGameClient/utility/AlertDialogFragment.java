package com.velvovan.DCPortableGameClient.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.lang.ref.WeakReference;

/**
 * Alert with a title, a message and an OK button, shown by the game through its host. The host
 * is held weakly, so setHost must run before the game shows an alert.
 */
public class AlertDialogFragment extends DialogFragment {
	/**
	 * Held weakly so this static field does not keep a destroyed activity alive; a later setHost
	 * replaces it.
	 */
	private static WeakReference<AlertDialogFragmentHost> sHost = null;

	public static void setHost(AlertDialogFragmentHost host) {
		sHost = new WeakReference<AlertDialogFragmentHost>(host);
	}

	/**
	 * Called by native code; does nothing when no host is set or the host is gone.
	 */
	public static void showAlertDialog(String title, String message) {
		AlertDialogFragmentHost host = (sHost != null) ? sHost.get() : null;
		if(host != null) {
			AlertDialogFragment dialog = new AlertDialogFragment();
			// Title and message go in the arguments so they survive the fragment being recreated.
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			dialog.setArguments(args);
			host.showAlertDialog(dialog);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(getArguments().getString("title"))
			.setMessage(getArguments().getString("message"))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// dismiss() removes the fragment as well as the dialog; DialogTest expects the
					// "DIALOG" tag to be empty afterwards.
					dismiss();
				}
			})
			.create();
	}
}
