/*
 * Draws a gallery whose children get a perspective tilt. The farther a child's center is from the
 * gallery's horizontal center, the more it is rotated about the Y axis and pushed back in depth.
 * centerX is cached in onSizeChanged and read for every child in getChildStaticTransformation,
 * which builds each matrix through one shared Camera. onLayout also reports bound changes after
 * the first layout to an OnPositionChangeListener.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;

@SuppressWarnings("deprecation")
public class CoverFlow extends BGallery {

    /**
     * One Camera serves every child; save and restore around each use keep rotations from piling
     * up.
     */
    private Camera camera = new Camera();
    /**
     * Largest tilt in degrees, reached when a child's center is one child width or more from the
     * center.
     */
    private int maxRotationAngle = 78;
    private int maxZoom = -120;
    /**
     * Horizontal center of the padded content area, 0 until the first size change.
     */
    private int centerX;
    private OnPositionChangeListener changeListener = null;

    /**
     * Bounds from the previous layout; all four at zero means no layout has happened yet.
     */
    private int lastLeft = 0;
    private int lastTop = 0;
    private int lastRight = 0;
    private int lastBottom = 0;

    public CoverFlow(Context context) {
        super(context);
        // Needed so the ViewGroup asks getChildStaticTransformation for each child when drawing.
        this.setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setStaticTransformationsEnabled(true);
    }

    public void setOnChangeListener(OnPositionChangeListener listener) {
        this.changeListener = listener;
    }


    public int getMaxRotationAngle() {
        return maxRotationAngle;
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        this.maxRotationAngle = maxRotationAngle;
    }


    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }


    /**
     * Midpoint of the area inside the side padding: width 480 with padding 20 and 40 gives
     * (480-20-40)/2+20 = 230.
     */
    private int getCenterOfCoverflow() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
                + getPaddingLeft();
    }


    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {

        final int childCenter = child.getLeft() + child.getWidth() / 2;
        final int childWidth = child.getWidth();
        int rotationAngle = 0;

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        if (childCenter == centerX) {
            transformImageBitmap(child, t, 0);
        } else {
            // The angle is the offset in child widths times maxRotationAngle. With centerX 240, a
            // child 200 wide centered at 140 gets (100/200)*78 = 39 degrees; children right of
            // center get negative angles. Offsets beyond one width are clamped to plus or minus
            // maxRotationAngle.
            rotationAngle = (int) (((float) (centerX - childCenter) / childWidth) * maxRotationAngle);
            if (Math.abs(rotationAngle) > maxRotationAngle) {
                rotationAngle = (rotationAngle < 0) ? -maxRotationAngle
                        : maxRotationAngle;
            }
            transformImageBitmap(child, t, rotationAngle);
        }

        // Returning true tells the parent to apply the matrix in t.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.centerX = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @SuppressWarnings("static-access")
    private void transformImageBitmap(View child, Transformation t,
                                      int rotationAngle) {
        camera.save();
        final Matrix imageMatrix = t.getMatrix();
        final int imageHeight = child.getHeight();
        final int imageWidth = child.getWidth();
        final int rotation = Math.abs(rotationAngle);

        // Each child is pushed back by 100 plus three units per degree of tilt, so a 39-degree
        // child sits at depth 217 and looks smaller than the centered child at 100.
        camera.translate(0.0f, 0.0f, 100.0f);
        camera.translate(0.0f, 0.0f, rotation * 3);
        camera.rotateY(rotationAngle);

        camera.getMatrix(imageMatrix);
        // The camera rotates about the origin; shifting by half the size before and back after
        // makes the child turn about its own center.
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
        camera.restore();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The first layout only records the bounds. Later bound changes notify the listener with
        // position 0 when the framework flags a change, and the superclass layout runs in every
        // case.
        if (lastLeft != l || lastTop != t || lastRight != r || lastBottom != b) {
            if (lastLeft == 0 && lastTop == 0 && lastRight == 0
                    && lastBottom == 0) {
                this.lastLeft = l;
                this.lastTop = t;
                this.lastRight = r;
                this.lastBottom = b;

                super.onLayout(changed, l, t, r, b);
                return;
            } else {
                this.lastLeft = l;
                this.lastTop = t;
                this.lastRight = r;
                this.lastBottom = b;
                if (changed && changeListener != null) {
                    changeListener.onPositionChange(0);
                }
            }
        }
        super.onLayout(changed, l, t, r, b);
    }
}
