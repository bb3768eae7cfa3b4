/*
 * Manages the freeze button on one axis page. bind picks the button id for the axis and places it
 * once the first layout pass finishes. It also reads the "pause" preference and installs a
 * FreezeClickListener. Worker threads write label and then send messages to handler, which runs on
 * the looper of the thread that built this controller. Every message sets the button text, and the
 * "freeze" message also flashes the surface and fades the button in. The label starts as null, so
 * the first click always counts down.
 */
package de.renvatia.btm.movalyzer.gui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.renvatia.btm.movalyzer.R;

import java.lang.reflect.Field;

public class FreezeController {

    private AxisSurface axisSurface;
    /**
     * Package-private so the countdown thread can set label and the handler can read it.
     */
    Button freezeButton;
    String label;
    private final AxisGraphFragment.Axis axis;

    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the message that carries "freeze" runs the flash; every message updates the
            // label, and only one with arg1 = 1 makes the button clickable.
            if(msg.getData().containsKey("freeze")) {
                // Flashes the surface from opaque white to transparent over one second.
                ObjectAnimator anim = ObjectAnimator.ofObject(axisSurface, "backgroundColor",
                        new ArgbEvaluator(),
                        Color.argb(255, 255, 255, 255),
                        Color.argb(0, 255, 255, 255));
                anim.setDuration(1000);
                anim.start();
                // The button fades from transparent to its own background and text colours over
                // one second.
                Integer color = getButtonColor(freezeButton);
                // null means no colour could be read, so the button is not faded in.
                if(color != null) {
                    animateColor("backgroundColor", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
                    int textColor = freezeButton.getTextColors().getDefaultColor();
                    animateColor("textColor", Color.alpha(textColor), Color.red(textColor), Color.green(textColor), Color.blue(textColor));
                }
            }
            freezeButton.setText(label);
            // Any message whose arg1 is not 1, including a plain new Message, leaves the button
            // unclickable.
            freezeButton.setClickable(msg.arg1 == 1);
        }

        private void animateColor(String propertyName, int alpha, int red, int green, int blue) {
            ObjectAnimator anim = ObjectAnimator.ofObject(freezeButton, propertyName,
                    new ArgbEvaluator(),
                    Color.argb(0, red, green, blue),
                    Color.argb(alpha, red, green, blue));
            anim.setDuration(1000);
            anim.start();
        }

    };

    /**
     * A ColorDrawable background gives its colour directly and a RippleDrawable goes through
     * reflection. Any other background type gives null.
     */
    private Integer getButtonColor(Button button) {
        Integer color = (((button.getBackground()) instanceof ColorDrawable) ?
                ((ColorDrawable)(button.getBackground())).getColor() : null);

        // A ripple background has no public getter for its colour, so the private "mColor" field
        // is read; any failure gives null.
        if(button.getBackground() instanceof RippleDrawable) {
            // The ripple's color is read from its constant state via reflection
            try {
                RippleDrawable rippleDrawable = (RippleDrawable) button.getBackground();
                Drawable.ConstantState constantState = rippleDrawable.getConstantState();
                Field mColorField = constantState.getClass().getDeclaredField("mColor");
                mColorField.setAccessible(true);
                ColorStateList colorStateList = (ColorStateList) mColorField.get(constantState);
                // Uses the colour of the list's default state.
                return colorStateList.getDefaultColor();
            } catch (NoSuchFieldException e) {
                Log.e("FreezeController", "Error receiving button color!", e);
                return null;
            } catch (IllegalAccessException e) {
                Log.e("FreezeController", "Error receiving button color!", e);
                return null;
            } catch (Exception e) {
                Log.e("FreezeController", "Error receiving button color!", e);
                return null;
            }
        }
        return color;
    }

    public FreezeController(AxisGraphFragment.Axis axis) {
        this.axis = axis;
    }

    public void bind(final View view, AxisSurface surface) {
        this.axisSurface = surface;
        // Any axis other than X or Y uses the Z button.
        final int id = (this.axis.equals(AxisGraphFragment.Axis.X_AXIS) ? R.id.btn_freeze_x
                        : (axis.equals(AxisGraphFragment.Axis.Y_AXIS)
                            ? R.id.btn_freeze_y : R.id.btn_freeze_z));
        freezeButton = view.findViewById(id);
        final ViewTreeObserver vto = view.getViewTreeObserver();
        if(vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself, so the button is placed only once, after the
                    // first layout. Example: a 1080 x 1920 view gives a left margin of 756, a top
                    // margin of 768, and a size of 270 x 192.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = view.getWidth();
                    int height = view.getHeight();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = (int) (width*0.7);
                    params.alignWithParent = true;
                    params.topMargin = (int) (height*0.4);
                    params.height = (int) (height*0.1);
                    params.width = (int) (width*0.25);
                    freezeButton.setLayoutParams(params);
                    freezeButton.setVisibility(View.VISIBLE);
                }
            });
        }
        // Read once per bind with a default of 5 seconds, so a changed value takes effect at the
        // next bind. A stored value that is not an int makes getInt throw.
        int pauseSeconds = androidx.preference.PreferenceManager.getDefaultSharedPreferences(view.getContext()).getInt("pause", 5);
        freezeButton.setOnClickListener(new FreezeClickListener(this, pauseSeconds, surface));
    }

}
