/*
 * Base for font settings that keep an integer level and turn it into a dimension resource through
 * the subclass's getResourceId.
 */
package cn.norvavio.note.edit.font;

import android.content.Context;
import android.util.TypedValue;

public abstract class FontSizeSetting {

    protected int level;

    public int getLevel() {
        return level;
    }

    protected abstract int getResourceId(int level);

    public abstract void setLevel(int level);

    public int readFloatSize(Context context) {
        int resId = getResourceId(level);
        TypedValue value = new TypedValue();
        context.getResources().getValue(resId, value, true);
        // complexToFloat yields the dimension's number in its declared unit rather than in pixels,
        // truncated to int; getPixelSize returns pixels instead.
        float result = TypedValue.complexToFloat(value.data);
        return (int) result;
    }

    public int getPixelSize(Context context) {
        int resId = getResourceId(level);
        return context.getResources().getDimensionPixelSize(resId);
    }

}
