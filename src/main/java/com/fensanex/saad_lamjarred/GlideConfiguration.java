/*
 * Glide module that sets bitmap decoding to prefer ARGB_8888 and adds no components of its own.
 */
package com.fensanex.saad_lamjarred;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888); // Decode bitmaps as ARGB_8888
  }

  /**
   * Left empty, so Glide keeps its default components.
   */
  @Override
  public void registerComponents(Context context, Glide glide) {
  }

}
