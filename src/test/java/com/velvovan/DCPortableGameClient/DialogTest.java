/*
 * Shows the game's alert and loading dialogs through the static entry points that native code
 * calls, with the launched activity as their host. The checks go through the fragment manager,
 * where alerts sit under the tag DIALOG and the loading dialog under LOADING.
 */
package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.support.v4.app.FragmentManager;

import com.velvovan.DCPortableGameClient.utility.AlertDialogFragment;
import com.velvovan.DCPortableGameClient.utility.LoadingDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest
{
    private FragmentManager fm;

    @Before
    public void setUp()
    {
        fm = LaunchTest.launch().get().getSupportFragmentManager();
    }

    private Dialog latest()
    {
        // Fragment transactions run on the main looper, so it is idled before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void alertShowsAndSecondReplacesFirst()
    {
        AlertDialogFragment.showAlertDialog("T1", "M1");
        AlertDialog first = (AlertDialog) latest();
        assertTrue(first.isShowing());
        assertEquals("T1", shadowOf(first).getTitle().toString());
        assertEquals("M1", shadowOf(first).getMessage());
        Button ok = first.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        // OK calls dismiss, which must also remove the fragment, as the null lookup below checks.
        ok.performClick();
        latest();
        assertFalse(first.isShowing());
        assertNull(fm.findFragmentByTag("DIALOG"));

        AlertDialogFragment.showAlertDialog("T2", "M2");
        AlertDialog second = (AlertDialog) latest();
        // A new alert replaces the one on screen under the same tag, so only the newest stays
        // shown.
        AlertDialogFragment.showAlertDialog("T3", "M3");
        AlertDialog third = (AlertDialog) latest();
        assertFalse(second.isShowing());
        assertTrue(third.isShowing());
        assertEquals("M3", shadowOf(third).getMessage());
        assertSame(third, ((DialogFragment) fm.findFragmentByTag("DIALOG")).getDialog());
    }

    @Test
    public void loadingShowsAndDismisses()
    {
        // With no loading dialog shown, dismissing does nothing and no dialog appears.
        LoadingDialogFragment.dismissLoadingDialog();
        assertNull(latest());

        LoadingDialogFragment.showLoadingDialog("Loading");
        ProgressDialog dialog = (ProgressDialog) latest();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.isIndeterminate());
        assertEquals("Loading", shadowOf(dialog).getMessage());
        // setCancelable(false) keeps the dialog open on back.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        LoadingDialogFragment.dismissLoadingDialog();
        latest();
        assertFalse(dialog.isShowing());
        assertFalse(fm.findFragmentByTag("LOADING").isAdded());
        // A second dismiss after the dialog is gone must not throw.
        LoadingDialogFragment.dismissLoadingDialog();
        latest();
    }
}
