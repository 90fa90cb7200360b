package ru.rallevel.tiptop.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The search field of the categories and companies screens; its layouts give it the search
 * action, whose press the screens handle.
 */
public class EditTextSearch extends EditText {

    public EditTextSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
