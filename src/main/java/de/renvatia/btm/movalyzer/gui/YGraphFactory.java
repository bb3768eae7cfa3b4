/*
 * Builds the Y-axis graph page, with arguments that name the Y layout, views and axis under the
 * keys that initConfig reads.
 */
package de.renvatia.btm.movalyzer.gui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.renvatia.btm.movalyzer.R;

public class YGraphFactory {
    public static Fragment create() {
        Bundle bundle = new Bundle();
        bundle.putInt("graph", R.layout.ygraph);
        bundle.putInt("surface", R.id.surface_y);
        bundle.putInt("textView", R.id.text_view_y);
        bundle.putInt("progressBar", R.id.progress_bar_y);
        bundle.putString("axis", AxisGraphFragment.Axis.Y_AXIS.toString());
        AxisGraphFragment fragment = new AxisGraphFragment();
        fragment.setArguments(bundle);
        // Runs initConfig at once, so config, timer and controller already exist and the lifecycle
        // methods skip it.
        fragment.initConfig();
        return fragment;
    }
}
