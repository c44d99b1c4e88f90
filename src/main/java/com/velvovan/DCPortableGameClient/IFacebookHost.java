/*
 * Declares the Facebook login and logout calls a host activity provides, on top of the Muneris
 * Facebook listener callbacks.
 */
package com.velvovan.DCPortableGameClient;

import muneris.android.facebook.FacebookListener;

public interface IFacebookHost extends FacebookListener
{
	public void fbLogin();
    public void fbLogout();
}
