/*
 * Draws a horizontal row of overlapping circles, each filled with a colour, covered by a bitmap
 * and outlined by a stroke. The count is clamped to one to four at construction and by setImages.
 * XML attributes set the colours, stroke width and count. onMeasure then fixes the diameter in
 * size and the overlap, and onDraw walks the row using both. Bitmaps come from setImage, used for
 * every circle, or from setImages, which starts Picasso loads whose ImageTarget callbacks crop
 * each result with cropToCircle into the shared imageList that onDraw cycles through.
 * setCircleCount and setSize also request a layout, because the measured width depends on them.
 */
package com.welsanor.messaging.v2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.welsanor.messaging.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AvatarLoader;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.math.MathKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class GroupImagePresenceView extends View {
    public static final Companion Companion = new Companion(null);
    public int fillColor = Color.BLACK;
    /**
     * Recomputed in every onMeasure as a quarter of size, so a value from setOverlapWidth lasts
     * only until the next measure.
     */
    public float overlapWidth;
    public int strokeColor = Color.WHITE;
    public float strokeWidth = 2;
    public int circleCount = 1;
    /**
     * Circle diameter in pixels. It is null until the first onMeasure; before that, onDraw's null
     * check throws inside the try and nothing is drawn.
     */
    public Float size;
    /**
     * Used only when imageList is null or empty; otherwise imageList is drawn instead.
     */
    public Bitmap image;
    /**
     * Filled asynchronously by ImageTarget. Null slots stand for empty ids or pending loads and
     * are drawn with the default drawable.
     */
    public ArrayList<Bitmap> imageList;
    /**
     * Shared by the fill and stroke passes, so onDraw resets colour and style before each use.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GroupImagePresenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");

        paint.setAntiAlias(true);

        setupAttributes(attrs);

        // setupAttributes can read any integer, so the count is clamped to 1..4 here;
        // setCircleCount itself does not clamp.
        if (circleCount > 4)
            setCircleCount(4);
        if (circleCount < 1)
            setCircleCount(1);
    }

    private void setupAttributes(AttributeSet attrs) {
        // Each getter falls back to the same defaults as the field initialisers (2 px for the
        // stroke width), and the TypedArray is recycled after all four are read.
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.GroupImagePresenceView, 0, 0);

        setFillColor(
                a.getColor(R.styleable.GroupImagePresenceView_fillColor, Color.BLACK));
        setStrokeColor(
                a.getColor(R.styleable.GroupImagePresenceView_strokeColor, Color.WHITE));
        setStrokeWidth(a.getDimension(R.styleable.GroupImagePresenceView_strokeWidths, 2));
        setCircleCount(a.getInt(R.styleable.GroupImagePresenceView_circleCount, 1));

        a.recycle();
    }

    /**
     * Gives a candidate diameter of 2*width/(count+1); for example, width 300 with 2 circles gives
     * 200.
     */
    public float calculateSpacing(float width, int circleCount) {
        return (2 * width) / (circleCount + 1);
    }

    /**
     * Returns overlapWidth + index*(radius - overlapWidth). onMeasure passes the diameter as
     * radius, which gives the span of index circles each stepping diameter minus overlap, e.g. 25
     * + 2*(100 - 25) = 175.
     */
    public float calculateOffset(float radius, int index) {
        return overlapWidth + (index * (radius - overlapWidth));
    }

    /**
     * This is the bounding square of a circle whose left edge is at startLeft and whose top is at
     * 0; bitmaps are scaled into it.
     */
    public RectF createCircleRect(float radius, float startLeft) {
        return new RectF(
                startLeft,
                0,
                startLeft + (2 * radius),
                2 * radius
        );
    }

    // Crops the centred square of the source into a circular bitmap.
    public Bitmap cropToCircle(Bitmap source) {
        Intrinsics.checkNotNullParameter(source, "source");
        // Example: a 200x100 source gives diameter 100, leftOffset 50 and topOffset 0, so the
        // shader shifts 50 px left and the oval samples the middle square.
        int diameter = RangesKt.coerceAtMost(source.getWidth(), source.getHeight());
        int leftOffset = (source.getWidth() - diameter) / 2;
        int topOffset = (source.getHeight() - diameter) / 2;

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-leftOffset, -topOffset);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        // The output keeps the source's config; when getConfig returns null, no bitmap is made and
        // checkNotNull throws NullPointerException.
        Bitmap.Config config = source.getConfig();
        Bitmap output = config != null ? Bitmap.createBitmap(diameter, diameter, config) : null;
        Intrinsics.checkNotNull(output);

        Canvas canvas = new Canvas(output);
        canvas.drawOval(new RectF(0, 0, diameter, diameter), paint);

        return output;
    }

    public int getCircleCount() {
        return circleCount;
    }

    public int getFillColor() {
        return fillColor;
    }

    public Bitmap getImage() {
        return image;
    }

    public ArrayList<Bitmap> getImageList() {
        return imageList;
    }

    public float getOverlapWidth() {
        return overlapWidth;
    }

    public Float getSize() {
        return size;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // Any exception, including the size check before the first measure, is caught and printed,
        // which leaves whatever was already drawn on the canvas.
        try {
            Intrinsics.checkNotNull(size);
            float radius = size / 2f;
            float startLeft = 0;
            for (int i = 0; i < circleCount; i++) {
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL);
                // The fill comes first, so a transparent or missing bitmap still shows fillColor.
                canvas.drawCircle(startLeft + radius, radius, radius, paint);

                if (imageList != null && !imageList.isEmpty()) {
                    Intrinsics.checkNotNull(imageList);
                    Intrinsics.checkNotNull(imageList);
                    // Cycles through the list when there are fewer bitmaps than circles: 3 circles
                    // and 2 bitmaps draw bitmaps 0, 1, 0.
                    Bitmap imageBitmap = imageList.get(i % imageList.size());

                    if (imageBitmap == null) {
                        // A null slot, from an empty id or a load not yet finished, shows the
                        // default drawable, decoded again on every draw.
                        imageBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                                R.drawable.messaging_icon_05);

                        canvas.drawBitmap(imageBitmap, null,
                                createCircleRect(radius, startLeft), null);

                    } else {
                        canvas.drawBitmap(imageBitmap, null,
                                createCircleRect(radius, startLeft), null);
                    }
                } else if (image != null) {
                    Intrinsics.checkNotNull(image);
                    canvas.drawBitmap(image, null, createCircleRect(radius, startLeft), null);
                }

                // The stroke width is clamped into 2..size/3 before each ring; size 90, for
                // example, caps it at 30.
                if (strokeWidth > (float) size / 3) {
                    Intrinsics.checkNotNull(size);
                    setStrokeWidth((float) size / 3);
                }
                if (strokeWidth < 2) {
                    setStrokeWidth(2);
                }

                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);

                // The ring's radius is pulled in by a quarter of the stroke width, so more of the
                // stroke stays inside the circle's bounding square.
                canvas.drawCircle(startLeft + radius, radius, radius - (strokeWidth / 4), paint);

                // Each next circle starts one diameter minus overlapWidth further right; with size
                // 100 and overlap 25, circles start at 0, 75, 150.
                startLeft += 2 * radius - overlapWidth;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The diameter may exceed neither the spacing for the measured width nor the measured
        // height, and it is rounded: width 300, height 100 and 2 circles give min(200, 100) = 100.
        Float tempSize = calculateSpacing(getMeasuredWidth(), circleCount);

        float maxSize = MathKt.roundToInt(Math.min(tempSize, getMeasuredHeight()));

        // A size set earlier is kept unless it exceeds that maximum; a null size takes the
        // maximum.
        if (size != null) {
            Intrinsics.checkNotNull(size);
            if (size > maxSize) {
                setSize(maxSize);
            }
        } else {
            setSize(maxSize);
        }

        Intrinsics.checkNotNull(size);
        // The overlap is a quarter of the diameter, e.g. 25 for size 100.
        overlapWidth = 0.5f * (size / 2);
        Intrinsics.checkNotNull(size);
        // The reported width equals the span onDraw covers, 175 in the example, and the height is
        // the diameter, 100.
        int width = MathKt.roundToInt(calculateOffset(size, circleCount));
        Intrinsics.checkNotNull(size);
        int height = (int) size.floatValue();

        setMeasuredDimension(width, height);
    }

    /**
     * The measured width depends on the count, hence requestLayout; the value is not clamped here.
     */
    public void setCircleCount(int count) {
        this.circleCount = count;
        requestLayout();
        invalidate();
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        invalidate();
    }

    public void setImage(Bitmap image) {
        this.image = image;
        invalidate();
    }

    public void setImageList(ArrayList<Bitmap> imageList) {
        this.imageList = imageList;
        invalidate();
    }

    /**
     * An empty list returns before anything changes, leaving the previous images and circle count
     * in place.
     */
    public void setImages(List<String> list) {
        Intrinsics.checkNotNullParameter(list, "images");
        ArrayList<Bitmap> imageList = new ArrayList<>();

        if (list.isEmpty()) return;

        for (int i = 0; i < list.size(); i++) {
            // No new slot starts once imageList holds four entries or as many as the input. An
            // empty string adds a null slot at once, while loaded entries are added later by
            // ImageTarget callbacks.
            if (imageList.size() < 4 && imageList.size() < list.size()) {
                if (!Intrinsics.areEqual(list.get(i), "")) {
                    File avatar = AvatarLoader.getCachedAvatarFile(getContext(), list.get(i));
                    RequestCreator creator = Picasso.with(getContext()).load(list.get(i))
                            .placeholder(R.drawable.messaging_icon_05)
                            .error(R.drawable.messaging_icon_05);
                    Intrinsics.checkNotNullExpressionValue(creator, "error(...)");

                    // A cached avatar file means Picasso reads without the network; otherwise both
                    // its memory and network caches are bypassed.
                    if (avatar != null) {
                        creator = creator.networkPolicy(NetworkPolicy.OFFLINE);
                        Intrinsics.checkNotNull(creator);
                    } else {
                        creator = creator.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE);
                        Intrinsics.checkNotNull(creator);
                    }

                    creator.into(new ImageTarget(imageList, this));

                } else imageList.add(null);
            }
        }

        // The targets write into this same list object, so bitmaps that arrive later land in the
        // list onDraw reads.
        setImageList(imageList);
        Intrinsics.checkNotNull(this.imageList);
        // Circle count is the number of requested entries, at most 4; later loads do not change
        // it.
        setCircleCount(Math.min(list.size(), 4));
    }

    public void setOverlapWidth(float overlapWidth) {
        this.overlapWidth = overlapWidth;
    }

    /**
     * A new size changes the measured width and height, hence requestLayout; onMeasure may still
     * shrink it.
     */
    public void setSize(Float size) {
        this.size = size;
        requestLayout();
        invalidate();
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        invalidate();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
