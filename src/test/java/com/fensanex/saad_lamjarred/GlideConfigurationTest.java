/*
 * Checks that the Glide instance built for the application decodes with PREFER_ARGB_8888, which
 * only holds if the app's Glide module is applied.
 */
package com.fensanex.saad_lamjarred;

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
  public void glideAppliesTheModuleFromTheManifest() throws Exception {
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());
    // Glide's own default is PREFER_RGB_565; it keeps the format behind a package-private getter.
    Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
    // Reflection is needed because the getter is not public; a renamed getter makes
    // getDeclaredMethod throw NoSuchMethodException.
    decodeFormat.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
  }
}
