package com.mivorio.dev453956.app976468;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
  @Override
  public final void a(f_2 options) {
    // Every decode prefers ARGB_8888, which uses four bytes per pixel.
    options.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
