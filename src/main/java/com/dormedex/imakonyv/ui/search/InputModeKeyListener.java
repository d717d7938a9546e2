/*
 * A text key listener whose reported input type starts numeric and can be set directly or toggled
 * between numeric and text; getInputType gives the framework the current value, and isCapsMode is
 * true only while it is numeric.
 */
package com.dormedex.imakonyv.ui.search;

import android.text.InputType;
import android.text.method.TextKeyListener;

public class InputModeKeyListener extends TextKeyListener
{
    // switches between numeric and text input
    private int inputType = InputType.TYPE_CLASS_NUMBER;

    public InputModeKeyListener(Capitalize capitalize, boolean autotext)
    {
        super(capitalize, autotext);
    }

    public void setInputType(int type)
    {
        this.inputType = type;
    }

    public boolean isCapsMode()
    {
        return inputType == InputType.TYPE_CLASS_NUMBER;
    }

    public void toggleInputType()
    {
        // Any value other than numeric, including one passed to setInputType, toggles back to
        // numeric.
        if(inputType == InputType.TYPE_CLASS_NUMBER)
        {
            inputType = InputType.TYPE_CLASS_TEXT;
        }
        else
        {
            inputType = InputType.TYPE_CLASS_NUMBER;
        }
    }

    @Override
    public int getInputType()
    {
        return inputType;
    }
    
}
