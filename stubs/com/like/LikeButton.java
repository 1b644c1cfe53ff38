// Stand-in for the LikeButton library (com.like): a check box that toggles on a click and tells
// its listener; setLiked changes the state without telling it.
package com.like;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class LikeButton extends CheckBox {

    private OnLikeListener listener;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLikeListener(OnLikeListener listener) {
        this.listener = listener;
    }

    public void setLiked(Boolean liked) {
        setChecked(liked);
    }

    /**
     * Unlike the library's button, no like animation plays here.
     */
    @Override
    public void toggle() {
        super.toggle();
        if (listener == null) return;
        if (isChecked()) listener.liked(this);
        else listener.unLiked(this);
    }
}
