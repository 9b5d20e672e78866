/*
 * Glide module that makes Glide prefer ARGB_8888 bitmaps when decoding images; its component
 * registration hook is left empty, so it adds no components.
 */
package com.mivorio.dev453956.app976468;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
