/*
 * Lets a listener receive activity results and runtime permission results, each method returning a
 * boolean to its caller.
 */
package com.evsario.neurosdkmodule;

import android.content.Intent;

import org.jetbrains.annotations.Nullable;

public interface NeurosdkActivityEventListener {
    boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
