/*
 * Checks AspectRatioImageView's measuring, that a screen's list loses its adapter when the screen
 * is destroyed, and the decode format set by the Glide module the manifest declares. image builds
 * the view from attributes with a 100x50 drawable inside a 400x400 frame that carries the id
 * ratioViewId names; measure applies two specs and returns "WxH", so each case is one string
 * comparison.
 */
package com.mivorio.dev614087.app987769;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The two views and the Glide module, used as the README shows. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private static AspectRatioImageView image(String match, String widthRatio) {
        // The activity is only built, never created; it serves just as the context.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match)
                .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioViewId, "@id/music_controls").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 100x50 drawable makes every expected size twice as wide as it is high.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.music_controls);
        // The frame's 400 width is what widthRatio multiplies for the cap.
        frame.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        frame.addView(view);
        return view;
    }

    private static String measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewTakesItsSizeFromTheDrawable() {
        // An exact width of 200 gives height 200 / 2 = 100, well under the 500 allowed.
        assertEquals("200x100", measure(image("width", "1"), 200, View.MeasureSpec.EXACTLY, 500, View.MeasureSpec.AT_MOST));
        // An exact height of 150 gives width 300, though up to 500 was allowed.
        assertEquals("300x150", measure(image("height", "1"), 500, View.MeasureSpec.AT_MOST, 150, View.MeasureSpec.EXACTLY));
        // Both AT_MOST: the full width of 300 gives height 150, which fits under 200, so 300x150.
        assertEquals("300x150", measure(image("width|height", "1"), 300, View.MeasureSpec.AT_MOST, 200, View.MeasureSpec.AT_MOST));
        // Capped at half the width of the 400-wide ancestor named by ratioViewId.
        assertEquals("200x100", measure(image("width|height", "0.5"), 300, View.MeasureSpec.AT_MOST, 200, View.MeasureSpec.AT_MOST));
        // In a window where no ancestor has that id, the size from the spec stays.
        AspectRatioImageView uncapped = image("width|height", "0.5");
        View frame = (View) uncapped.getParent();
        frame.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().visible().get().setContentView(frame);
        // The same 0.5 ratio that gave 200x100 above now yields the spec-limited 300x150.
        assertEquals("300x150", measure(uncapped, 300, View.MeasureSpec.AT_MOST, 200, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void theScreensListDropsItsAdapterWhenDetached() throws Exception {
        // The screen binds these services while it starts, so they must exist before setup().
        new ServiceHost().createBoundServices();
        ActivityController<Audio545891> screen = Robolectric.buildActivity(Audio545891.class).setup().visible();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // The list object is kept across destroy, so its null adapter shows the screen released
        // it.
        screen.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideReadsTheModuleFromTheManifestAndItSetsTheDecodeFormat() {
        Context context = RuntimeEnvironment.getApplication();
        final DecodeFormat[] format = new DecodeFormat[1];
        // The subclass records the format passed to setDecodeFormat and still calls super, so the
        // builder behaves as usual; the one-element array lets the anonymous class write the
        // result.
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        };
        // Every module the manifest declares applies its options to the recording builder.
        for (GlideModule module : new ManifestParser(context).parse()) {
            module.applyOptions(context, builder);
        }
        System.out.println("Glide decode format: " + format[0]);
        // If no module called setDecodeFormat, format[0] stays null and this fails.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
