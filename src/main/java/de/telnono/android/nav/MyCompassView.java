/*
 * Draws a compass-style dial: an outline circle sized to the view and, once a direction has been
 * supplied, a needle from the centre, a centre dot, an optional heading label and a filled marker
 * on the rim for each stored view point. updateDirection or updateDirection2 sets the angle and
 * label and clears firstDraw; until one of them runs, onDraw stops after the circle.
 * setCenteredText and both update methods call invalidate, while AddViewPoint, ClearViewPoint and
 * SetShowValue take effect only on the next redraw. One Paint serves all drawing, so onDraw
 * switches its style and width and then sets them back.
 */
package de.telnono.android.nav;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MyCompassView extends View {

    /**
     * The pattern prints no fraction digits, so a heading of 123.6 is shown as "124".
     */
    static final NumberFormat nf_heading = new DecimalFormat("###");

    private float direction = 0;
    private String directiontxt="";
    private boolean centeredText,firstDraw;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean bShowValue=true;
    private String strLabel_r1="";
    private boolean bShowR1=false;
    private String strLabel_r2="";
    private boolean bShowR2=false;
    private String strLabel_l2="";
    private boolean bShowL2=false;
    private int LineThickness=5;
    /**
     * Bearings in degrees for the rim markers; onDraw draws one filled dot per entry, duplicates
     * included.
     */
    List<Float> View_Direction = new ArrayList<>();

    public MyCompassView(Context context) {
        super(context);
        init();
    }

    public MyCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyCompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }



    private void init()
    {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(LineThickness);
        paint.setColor(Color.YELLOW);
        paint.setTextSize(30);
        firstDraw=true;

    }

    public void AddViewPoint(float direction)
    {
        View_Direction.add(direction);
    }

    public void ClearViewPoint()
    {
        View_Direction.clear();
    }

    public void SetShowValue(boolean value)
    {
        bShowValue=value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = getMeasuredWidth() / 2;
        int cy = getMeasuredHeight() / 2;
        int ch = getMeasuredHeight() / 3;

        // The radius is 90% of the shorter half-side: a 1080×1920 view gives cx=540, cy=960 and
        // radius 486.
        float radius = (cx>cy)?(float)(0.9*cy):(float)(0.9*cx);
        canvas.drawCircle(cx, cy, radius, paint);
        // Nothing past the circle is drawn until a direction is set, so a new view shows only the
        // empty dial.
        if (firstDraw) return;

        paint.setStrokeWidth(LineThickness*2);
        // The angle is negated, so larger values turn the needle counter-clockwise: 0 points
        // straight up, and 90 ends near (cx-radius, cy) at the left of the dial.
        canvas.drawLine(cx, cy,
                (float) (cx + radius*Math.sin(-direction*3.14/180)),
                (float) (cy - radius*Math.cos(-direction*3.14/180)),
                paint);
        paint.setStrokeWidth(LineThickness);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx,cy,radius/20,paint);
        paint.setStyle(Paint.Style.STROKE);

        if (bShowValue)
        {
            // Off-centre text is drawn at x=10 and a third of the height down, which is y=640 in a
            // 1920-tall view.
            if (centeredText)
                canvas.drawText(directiontxt, cx, cy, paint);
            else
                canvas.drawText(directiontxt, 10, ch, paint);
        }

        for (int i=0;i<View_Direction.size();i++)
        {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((float) (cx + radius*Math.sin(-View_Direction.get(i)*3.14/180)),
                              (float) (cy - radius*Math.cos(-View_Direction.get(i)*3.14/180)),
                              radius/10,
                              paint);
        }
        // The style goes back to STROKE so that the next onDraw starts its dial as an outline.
        paint.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        // The spec sizes are used whatever the mode, so the view takes all the space its parent
        // offers.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);


        setMeasuredDimension(w,h);}

    public void setCenteredText(boolean centered) {
        centeredText = centered;
        invalidate();
    }

    public void updateDirection(float direction) {
        firstDraw=false;
        this.direction = direction;
        directiontxt = nf_heading.format(direction);
        invalidate();
    }
    public void updateDirection2(float direction,String txt) {
        firstDraw=false;
        this.direction = direction;
        directiontxt = txt;
        invalidate();
    }
}
