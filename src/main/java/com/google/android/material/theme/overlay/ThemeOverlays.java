/*
 * Wraps a context in a theme overlay taken from a view's style attributes. createOverlayContext
 * first resolves materialThemeOverlay from the attribute set, the default style attribute and the
 * default style resource. It then wraps the context, unless that id is 0 or is already the
 * wrapper's theme. Any theme named in the view's own attributes is applied on top with force, so
 * its values win over the overlay's.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeOverlays {
    private static final int[] themeAttrs = new int[]{android.R.attr.theme, R.attr.theme};
    private static final int[] overlayAttrs = new int[]{R.attr.materialThemeOverlay};

    private static int getThemeOverlayId(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        int androidThemeId = ta.getResourceId(0, 0);
        int appThemeId = ta.getResourceId(1, 0);
        ta.recycle();
        // The platform theme attribute takes precedence, and the app theme is used only when the
        // platform one resolves to 0.
        return androidThemeId == 0 ? appThemeId : androidThemeId;
    }

    private static int getOverlayStyleId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int overlayId = ta.getResourceId(0, 0);
        ta.recycle();
        return overlayId;
    }

    public static Context createOverlayContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int overlayId = getOverlayStyleId(context, attrs, defStyleAttr, defStyleRes);
        // A context already wrapped with this same overlay id is returned unchanged rather than
        // wrapped a second time.
        boolean overlaySet = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == overlayId;
        if (overlayId != 0 && !overlaySet) {
            Context newContext = new ContextThemeWrapper(context, overlayId);
            int customThemeId = getThemeOverlayId(context, attrs);
            if (customThemeId != 0) {
                // Passing true for force lets this theme replace values the overlay has already
                // set.
                newContext.getTheme().applyStyle(customThemeId, true);
            }
            return newContext;
        }
        return context;
    }
}
