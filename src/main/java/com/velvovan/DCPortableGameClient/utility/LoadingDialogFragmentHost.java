package com.velvovan.DCPortableGameClient.utility;

/**
 * Activity that shows and dismisses the game's loading dialog for LoadingDialogFragment.
 */
public interface LoadingDialogFragmentHost {
	public void showLoadingDialog(LoadingDialogFragment loadingdialog);
	/**
	 * Must be harmless when nothing is shown, since it can be called twice in a row.
	 */
	public void dismissLoadingDialog();
}
