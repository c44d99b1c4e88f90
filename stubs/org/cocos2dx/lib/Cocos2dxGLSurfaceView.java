// Stand-in for cocos2d-x's Cocos2dxGLSurfaceView (the engine's GL view); no renderer or GL thread is here.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The game's surface view, inflated from the layout; keeps the text field the activity hands it.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private Cocos2dxEditText mTextField;

    public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextField(Cocos2dxEditText textField) {
        mTextField = textField;
    }

    /** Starts no GL thread: there is no renderer. */
    @Override
    public void onPause() {
    }

    /** Starts no GL thread: there is no renderer. */
    @Override
    public void onResume() {
    }
}
