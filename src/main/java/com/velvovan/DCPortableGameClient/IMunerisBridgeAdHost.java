/*
 * Declares what a host activity must do for Muneris banners: show at a position, hide, and re-lay
 * out, while also receiving ad callbacks.
 */
package com.velvovan.DCPortableGameClient;

import muneris.android.core.plugin.Listeners.AdListener;

public interface IMunerisBridgeAdHost extends AdListener {
	public void showMunerisAds(BANNER_POSITION position,boolean animated);
	public void hideMunerisAds(boolean animated);
	public void layoutMunerisAds();
}
