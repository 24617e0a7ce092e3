/*
 * Checks how AspectRatioImageView sizes itself around a 100x50 drawable. The measure helper builds
 * the view from attributes: adjustBy always, and a width ratio of an ancestor when one is given.
 * It optionally adds the view to a parent, then measures at width exactly 300 and height at most
 * 100.
 */
package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    // A 100x50 drawable, measured at width 300 and height up to 100.
    private AspectRatioImageView measure(FrameLayout parent, String adjustBy, String... ratio) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustBy, adjustBy);
        // The ratio applies to the ancestor found by parentViewId, here the content id the second
        // test gives its outer layout.
        if (ratio.length > 0) {
            b.addAttribute(R.attr.parentViewId, "@android:id/content").addAttribute(R.attr.widthRatio, ratio[0]);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        GradientDrawable d = new GradientDrawable();
        d.setSize(100, 50);
        view.setImageDrawable(d);
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void keepsTheDrawablesRatioByWidthOrInsideTheBox() {
        // By width alone the height follows the width, 300 * 50 / 100 = 150, even past the 100 the
        // height spec allows.
        AspectRatioImageView byWidth = measure(null, "width");
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // Fitting the 300x100 box, height is the limit, so the width is 100 * 100 / 50 = 200.
        AspectRatioImageView both = measure(null, "width|height");
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void capsTheSpaceAtAFractionOfTheAncestor() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        // The ancestor's 400 comes from its layout params, since it is never measured itself.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        // The view goes into inner, so the ancestor is found by id up the tree, not as the direct
        // parent.
        ancestor.addView(inner);

        // Width capped at 400 * 0.5 = 200, so the height is 200 * 50 / 100.
        assertEquals(100, measure(inner, "width", "0.5").getMeasuredHeight());
    }
}
