/*
 * EditText whose three constructors all apply the default font, set text input with sentence
 * capitalization, and select the whole text on focus so that typing replaces it.
 */
package com.alvafen.util;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class AviOnEditText extends EditText{

    public AviOnEditText(Context context){
        super(context);
        init();
    }

    public AviOnEditText(Context context, AttributeSet set){
        super(context, set);
        init();
    }

    public AviOnEditText(Context context, AttributeSet set, int style){
        super(context, set, style);
        init();
    }

    private void init(){
        FontUtils.applyDefaultFont(this);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setSelectAllOnFocus(true);
    }
}
