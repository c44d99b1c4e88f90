// Stand-in for the Muneris SDK's FacebookListener.
package muneris.android.facebook;

import com.facebook.android.Facebook;

/**
 * Told how a Facebook sign-in or sign-out ended, with the session.
 */
public interface FacebookListener {
    void onFbReady(Facebook facebook);

    void onFbUserCancel(Facebook facebook);

    void onFbLogout(Facebook facebook);

    void onFbError(Facebook facebook);
}
