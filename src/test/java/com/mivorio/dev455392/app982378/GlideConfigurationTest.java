/*
 * Checks that the Glide instance built for the app uses the ARGB_8888 decode format set by the
 * module declared in the manifest.
 */
package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideTakesTheDecodeFormatFromTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3 exposes its decode format only inside its package.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The method is not public, so reflection must lift the access check before invoke can
        // call it.
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
