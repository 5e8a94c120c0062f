/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, using the ariAdjust
 * bits read in the constructor. onMeasure first works out the content space from the measure specs
 * minus padding. It can then narrow that space to a fraction of a named ancestor's size. Finally
 * it derives one or both sides from the drawable's intrinsic width and height and passes exact
 * specs to ImageView.onMeasure.
 */
package com.evletix.duetomadella.populer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // ariAdjust is a bit set: bit 1 sizes from width, bit 2 sizes from height, and both
        // together make the image fit inside both.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_ariAdjust, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_ariAdjust, 0) & 2) == 2;
        // A value of -1 means no ancestor is named, which turns off the ancestor-based limit in
        // onMeasure; the two ratios default to 1.0, and onMeasure also skips that limit when both
        // stay at 1.0.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ariParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ariWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ariHeightRatio, 1.0f);

        a.recycle();

    }

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Padding is removed here so that scaling applies to the content box only; every branch
        // below adds the padding back into the final size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            View ratioParent = null;

            // Walks up the view tree and stops at the first ancestor whose id matches, or at a
            // parent that is not a View; after a match, parent and ratioParent refer to the same
            // view.
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
                    ratioParent = parent;
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }

            if (ratioParent != null) {
                ViewGroup.LayoutParams layoutParams = ratioParent.getLayoutParams();

                if (layoutParams != null) {
                    double candidate;

                    // A positive layout width is used as is; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so those fall back to the ancestor's last measured width. Example:
                    // width 400, widthRatio 0.5 and padding 20 give a candidate of 180.
                    candidate = layoutParams.width > 0 ? layoutParams.width * widthRatio - paddingWidth : parent.getMeasuredWidth() * widthRatio - paddingWidth;
                    // Only a positive candidate that is smaller than the current space narrows it;
                    // the ancestor limit never widens the space.
                    if (candidate > 0.0) {
                        if (availableWidth > candidate) availableWidth = candidate;
                    }

                    candidate = layoutParams.height > 0 ? layoutParams.height * heightRatio - paddingHeight : parent.getMeasuredHeight() * heightRatio - paddingHeight;
                    if (candidate > 0.0) {
                        if (availableHeight > candidate) availableHeight = candidate;
                    }
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();

                if (width > 0.0 && height > 0.0) {
                    // Picks the smaller scale so the drawable fits both sides. Example: a 200x100
                    // drawable in 300x300 of space gives scales of 1.5 and 3, so 1.5 gives 300x150
                    // before padding. Math.abs keeps the scale non-negative when padding is larger
                    // than the spec size.
                    double scale = Math.min(Math.abs(availableWidth / width), Math.abs(availableHeight / height));
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    widthSize = (int) (scale * width + 0.5) + paddingWidth;
                    heightSize = (int) (scale * height + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                    return; // we are done computing the sizes
                }
            } else if (useWidthRatio) {
                double width = drawable.getIntrinsicWidth();

                if (width > 0.0) {
                    // The width spec is passed through unchanged and only the height follows the
                    // ratio. Example: 300 of width and a 200x100 drawable give a height of 150
                    // plus vertical padding.
                    heightSize = (int) (availableWidth * drawable.getIntrinsicHeight() / width + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                    return; // we are done computing the sizes
                }
            } else if (useHeightRatio) {
                double height = drawable.getIntrinsicHeight();

                if (height > 0.0) {
                    widthSize = (int) (availableHeight * drawable.getIntrinsicWidth() / height + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return; // we are done computing the sizes
                }
            }
        }

        // Reached when there is no drawable, when no ariAdjust bit is set, or when the intrinsic
        // size needed is not positive, so the view measures like a plain ImageView.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
