/*
 * Checks that the app's resources hold what its code loads at run time. The main, toast and
 * loading layouts must inflate with the expected view types, and the subtitle view must get a real
 * size at 1920 by 1080. Each shader source must declare the names its caller binds, and the two
 * sounds must open as file descriptors.
 */
package com.lge.hmdplayer;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.vrtoolkit.cardboard.CardboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void layoutsInflateAndShadersAndSoundsOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated without a parent, so nothing is attached and measure and layout are driven by
        // hand below.
        View main = inflater.inflate(R.layout.mediaview3d, null);
        assertTrue(main.findViewById(R.id.root_layout) instanceof RelativeLayout);
        assertTrue(main.findViewById(R.id.glSurfaceView) instanceof CardboardView);
        // SubtitleUIProc copies the subtitle's drawing cache, so with text it must have a size.
        TextView subtitle = main.findViewById(R.id.subtitle_text);
        subtitle.setText("subtitle");
        // Measured and laid out at exactly 1920 by 1080 so the subtitle view gets real bounds, as
        // it would on the display.
        main.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        main.layout(0, 0, 1920, 1080);
        assertTrue(subtitle.getWidth() > 0 && subtitle.getHeight() > 0);
        assertTrue(inflater.inflate(R.layout.layout_toast, null)
                .findViewById(R.id.toast_message) instanceof TextView);
        assertTrue(inflater.inflate(R.layout.layout_loading_view, null)
                .findViewById(R.id.loading_image_view) instanceof ImageView);

        // Each shader declares the attribute and uniform names its Java caller binds (and the
        // video shaders an external OES sampler).
        Object[][] shaders = {
                {R.raw.vertex_shader, "vPosition", "inputTextureCoordinate", "uMVPMatrix",
                        "uSTMatrix"},
                {R.raw.fragment_shader, "samplerExternalOES"},
                {R.raw.screen_vertex_shader, "vPosition", "inputTextureCoordinate", "uMVPMatrix",
                        "uSTMatrix"},
                {R.raw.screen_fragment_shader, "samplerExternalOES", "sTexture", "uHalfWidth",
                        "uHalfHeight", "uOrigin", "uEdgeClearness"},
                {R.raw.fbo_vertex_shader, "vPosition"},
                {R.raw.fbo_fragment_shader, "samplerExternalOES", "yuvTexSampler"},
                {R.raw.vertex_shader_mesh, "vPosition", "inputTextureCoordinate", "uMVPMatrix"},
                {R.raw.fragment_shader_mesh, "sTexture", "uValue"},
                {R.raw.vertex_shader_progress, "aPosition", "uMVPMatrix"},
                {R.raw.fragment_shader_progress, "u_Color"},
                {R.raw.theme_vertex_shader, "vPosition", "inputTextureCoordinate", "uMVPMatrix"},
                {R.raw.theme_fragment_shader, "sTexture", "uLightColor", "uLightCoefficient",
                        "uSurfaceCoefficient"},
        };
        // Index 0 of each row is the raw resource; the rest are names that must appear in it.
        for (Object[] shader : shaders) {
            Set<String> declared = new HashSet<>();
            try (InputStream in = context.getResources().openRawResource((Integer) shader[0])) {
                // A match is keyword, type, name and semicolon with single spaces; both type and
                // name go into the set, so "uniform samplerExternalOES sTexture;" adds
                // samplerExternalOES and sTexture. A declaration with a precision qualifier or an
                // array size does not match.
                Matcher m = Pattern.compile("(attribute|uniform) (\\w+) (\\w+);")
                        .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    declared.add(m.group(2));
                    declared.add(m.group(3));
                }
            }
            for (int i = 1; i < shader.length; i++) {
                // The failure message lists every name found, to show what the shader does
                // declare.
                assertTrue(shader[i] + " in " + declared, declared.contains(shader[i]));
            }
        }

        // SoundPool opens the sounds as file descriptors, which needs them stored uncompressed.
        for (int sound : new int[] {R.raw.vr_remote_ok, R.raw.vr_remote_back}) {
            // openRawResourceFd throws for a compressed entry, and a length above zero also shows
            // the sound is not empty.
            assertTrue(context.getResources().openRawResourceFd(sound).getLength() > 0);
        }
    }
}
