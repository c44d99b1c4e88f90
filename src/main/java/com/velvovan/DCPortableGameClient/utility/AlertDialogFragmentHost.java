package com.velvovan.DCPortableGameClient.utility;

/**
 * Activity that shows the game's alert dialogs for AlertDialogFragment.
 */
public interface AlertDialogFragmentHost {
	/**
	 * DialogTest expects a new alert to replace one that is shown.
	 */
	public void showAlertDialog(AlertDialogFragment alertdialog);
}
