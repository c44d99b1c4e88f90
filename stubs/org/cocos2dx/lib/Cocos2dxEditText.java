// Stand-in for cocos2d-x's Cocos2dxEditText (the engine's text input field).
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The game's text input field, inflated from the layout.
 */
public class Cocos2dxEditText extends EditText {
    public Cocos2dxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
