/*
 * Builds the X-axis graph page, with arguments that name the X layout, views and axis under the
 * keys that initConfig reads.
 */
package de.renvatia.btm.movalyzer.gui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.renvatia.btm.movalyzer.R;

public class XGraphFactory {
    public static Fragment create() {
        Bundle bundle = new Bundle();
        bundle.putInt("graph", R.layout.xgraph);
        bundle.putInt("surface", R.id.surface_x);
        bundle.putInt("textView", R.id.text_view_x);
        bundle.putInt("progressBar", R.id.progress_bar_x);
        bundle.putString("axis", AxisGraphFragment.Axis.X_AXIS.toString());
        AxisGraphFragment fragment = new AxisGraphFragment();
        fragment.setArguments(bundle);
        // Runs initConfig at once, so config, timer and controller already exist and the lifecycle
        // methods skip it.
        fragment.initConfig();
        return fragment;
    }
}
