// Stand-in for the Barber view-styling library (not served): copies styled attributes into the target's int fields.
package io.sweers.barber;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.lang.reflect.Field;

public final class Barber {
    private Barber() {
    }

    /**
     * For each attribute of the styleable that has a value, sets the target's int field named like
     * the attribute: dimensions as pixel sizes, colours as colour ints, other references as
     * resource ids, plain integers as they are. Attributes without such a field are skipped.
     */
    public static void style(Object target, AttributeSet attrs, int[] styleable, int defStyleAttr) {
        Context context = ((View) target).getContext();
        Resources res = context.getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0);
        try {
            for (int i = 0; i < styleable.length; i++) {
                TypedValue value = a.peekValue(i);
                Field field = value == null ? null : findIntField(target.getClass(), res.getResourceEntryName(styleable[i]));
                if (field == null) {
                    continue;
                }
                int v;
                if (value.type == TypedValue.TYPE_DIMENSION) {
                    v = a.getDimensionPixelSize(i, 0);
                } else if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                    v = a.getColor(i, 0);
                } else if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
                    v = a.getInt(i, 0);
                } else if (value.resourceId != 0 && "color".equals(res.getResourceTypeName(value.resourceId))) {
                    // a colour state list: its default colour
                    v = a.getColor(i, 0);
                } else if (value.resourceId != 0) {
                    v = value.resourceId;
                } else {
                    continue;
                }
                field.setInt(target, v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            a.recycle();
        }
    }

    private static Field findIntField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != View.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && field.getType() == int.class) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }
}
