/*
 * Builds the Z-axis graph page, with arguments that name the Z layout, views and axis under the
 * keys that initConfig reads.
 */
package de.renvatia.btm.movalyzer.gui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.renvatia.btm.movalyzer.R;

public class ZGraphFactory {
    public static Fragment create() {
        Bundle bundle = new Bundle();
        bundle.putInt("graph", R.layout.zgraph);
        bundle.putInt("surface", R.id.surface_z);
        bundle.putInt("textView", R.id.text_view_z);
        bundle.putInt("progressBar", R.id.progress_bar_z);
        bundle.putString("axis", AxisGraphFragment.Axis.Z_AXIS.toString());
        AxisGraphFragment fragment = new AxisGraphFragment();
        fragment.setArguments(bundle);
        // Runs initConfig at once, so config, timer and controller already exist and the lifecycle
        // methods skip it.
        fragment.initConfig();
        return fragment;
    }
}
