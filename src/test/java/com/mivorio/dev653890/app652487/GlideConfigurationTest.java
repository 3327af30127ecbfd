/*
 * Checks that the manifest declares exactly one Glide module and that applying its options to a
 * fresh GlideBuilder sets the builder's decode format to PREFER_ARGB_8888.
 */
package com.mivorio.dev653890.app652487;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    /** Glide finds the module in the manifest and it sets the decode format when Glide starts. */
    @Test
    public void manifestModuleIsFoundAndApplied() throws Exception {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        // Exactly one module is expected, so a missing or second manifest entry fails here before
        // any options are applied.
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // The builder has no getter for the format, so the private field is read by name; if the
        // field were renamed, getDeclaredField would throw NoSuchFieldException and the test would
        // error rather than fail.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
