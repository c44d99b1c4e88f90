package com.velvovan.DCPortableGameClient;

/**
 * Where a banner ad is anchored; MunerisBridge.showBanner maps 0 to TOP and 1 to BOTTOM.
 */
public enum BANNER_POSITION
{
	/**
	 * Keep both constants; showBanner maps its 0 and 1 onto them.
	 */
	TOP,
	BOTTOM
}
