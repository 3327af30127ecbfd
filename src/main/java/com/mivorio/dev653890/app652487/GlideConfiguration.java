package com.mivorio.dev653890.app652487;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(final f_2 builder) {
		// Prefers ARGB_8888 decoding, at four bytes per pixel with full alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
