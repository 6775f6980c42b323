/*
 * Button that reads four drawables from its own XML attributes and places them by layout
 * direction, so start and end swap in right-to-left locales.
 */
package apps.syrupy.photocompress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class VectorDrawableButton extends AppCompatButton {
    /**
     * Code-built buttons have no XML attributes, so this constructor skips initAttrs.
     */
    public VectorDrawableButton (Context context) {
        super(context);
    }

    public VectorDrawableButton (Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public VectorDrawableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    void initAttrs(Context ctx, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.VectorDrawableButton);
            // These are raw indices into the styleable array, so they must match its attribute
            // order: 0 is bottom, 1 end, 2 start, 3 top. Any attribute left unset gives null, and
            // that side gets no drawable.
            Drawable drawStart = ta.getDrawable(2);
            Drawable drawEnd = ta.getDrawable(1);
            Drawable drawTop = ta.getDrawable(3);
            Drawable drawBottom = ta.getDrawable(0);

            // MUST be setCompoundDrawablesRelativeWithIntrinsicBounds
            // or else it'll be left in left-to-right direction regardless of app/device locale
            setCompoundDrawablesRelativeWithIntrinsicBounds(drawStart, drawTop, drawEnd, drawBottom);

            // Returns the TypedArray to the system; ta must not be read after this call.
            ta.recycle();
        }
    }
}
