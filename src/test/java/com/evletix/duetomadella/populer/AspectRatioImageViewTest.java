/*
 * Checks how AspectRatioImageView measures itself against an ancestor named by ariParent. image
 * builds the view from an attribute set with both ratios 0.5 and a bitmap whose size fixes the
 * aspect. measure puts it directly inside a FrameLayout with id recycler, measures that frame at
 * exactly 400x400, and returns "WxH". The second test gives the id to a sibling instead and lets
 * the activity's own layout pass measure the view.
 */
package com.evletix.duetomadella.populer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's example: both modes, each side capped at half of a 400x400 ancestor; an ariParent
 * that names no ancestor caps nothing. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView image(Activity activity, String adjust, int width, int height) {
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariAdjust, adjust)
                .addAttribute(R.attr.ariParent, "@id/recycler")
                .addAttribute(R.attr.ariWidthRatio, "0.5")
                .addAttribute(R.attr.ariHeightRatio, "0.5")
                .build());
        // The bitmap's pixel size sets the drawable's intrinsic size, and so the width to height
        // ratio the view keeps.
        image.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return image;
    }

    private String measure(String adjust, int width, int height) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView image = image(activity, adjust, width, height);
        FrameLayout recycler = new FrameLayout(activity);
        recycler.setId(R.id.recycler);
        recycler.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        recycler.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // Exact 400x400 specs make the ancestor's size fixed, so each cap is 0.5 x 400 = 200.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        return image.getMeasuredWidth() + "x" + image.getMeasuredHeight();
    }

    @Test
    public void sizesFollowTheDrawableWithinTheCapsOfTheChosenMode() {
        // A 300x100 drawable is three times wider than tall. The width is capped at 200, and the
        // height follows as 200 / 3 = 66.7, measured as 67.
        assertEquals("200x67", measure("ariWidth|ariHeight", 300, 100));
        // The 100x300 case is the reverse: the height is capped at 200, and the width follows as
        // 67.
        assertEquals("67x200", measure("ariWidth|ariHeight", 100, 300));
        // ariWidth alone derives the height from the capped width and leaves the height uncapped.
        assertEquals("400x600", measure("ariWidth", 100, 300));
    }

    @Test
    public void anAriParentThatIsNotAnAncestorLeavesTheSizeUncapped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView image = image(activity, "ariWidth", 100, 300);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        View sibling = new View(activity);
        sibling.setId(R.id.recycler);
        content.addView(sibling, new LinearLayout.LayoutParams(400, 400));
        content.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(content);
        // Idling the main looper runs the layout pass that setContentView scheduled, so the image
        // has a measured size.
        shadowOf(Looper.getMainLooper()).idle();
        // The walk up the window's views finds no recycler; the height follows the full width.
        assertEquals(3 * image.getMeasuredWidth(), image.getMeasuredHeight());
    }
}
