package com.velvovan.DCPortableGameClient.utility;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.lang.ref.WeakReference;

/**
 * Indeterminate progress dialog with a message that the player can't cancel, shown and closed by
 * the game through its host. The host is held weakly, so setHost must run first.
 */
public class LoadingDialogFragment extends DialogFragment {
	/**
	 * Held weakly, as in AlertDialogFragment; a later setHost replaces it.
	 */
	private static WeakReference<LoadingDialogFragmentHost> sHost = null;

	public static void setHost(LoadingDialogFragmentHost host) {
		sHost = new WeakReference<LoadingDialogFragmentHost>(host);
	}

	/**
	 * Called by native code; does nothing when no host is set or the host is gone.
	 */
	public static void showLoadingDialog(String message) {
		LoadingDialogFragmentHost host = (sHost != null) ? sHost.get() : null;
		if(host != null) {
			LoadingDialogFragment dialog = new LoadingDialogFragment();
			Bundle args = new Bundle();
			// The message goes in the arguments so it survives the fragment being recreated.
			args.putString("message", message);
			dialog.setArguments(args);
			host.showLoadingDialog(dialog);
		}
	}

	/**
	 * Called by native code; the host does nothing when no loading dialog is shown.
	 */
	public static void dismissLoadingDialog() {
		// This is a static method with no fragment instance, so the dismissal goes through the
		// host.
		LoadingDialogFragmentHost host = (sHost != null) ? sHost.get() : null;
		if(host != null) {
			host.dismissLoadingDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DialogFragment copies its own flag onto the dialog, so the flag is cleared here.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getArguments().getString("message"));
		// Indeterminate, so there is never a progress value to update; only the message shows.
		dialog.setIndeterminate(true);
		return dialog;
	}
}
