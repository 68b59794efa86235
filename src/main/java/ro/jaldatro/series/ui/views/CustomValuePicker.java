/*
 * A round dial that picks a number by dragging a finger around it. onTouch passes each touch point
 * to calculateHintPosition, which turns it into an angle around the view's centre. That angle
 * becomes a last digit from 0 to 9, and passing the top of the dial carries into or borrows from
 * the tens. The same method computes the hint line and arcs that onDraw paints under the finger,
 * and the value goes to the listener when the finger lifts or the gesture is cancelled.
 */
package ro.jaldatro.series.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import ro.jaldatro.series.R;
import ro.jaldatro.series.Utils;

public class CustomValuePicker extends ImageView implements View.OnTouchListener {

    private Paint hintLinePaint;
    private Paint paintAccent;

    private Paint mainTextPaint;

    private boolean drawCurrentNumberLine;

    private float hintLineStartX, hintLineStartY;
    private float hintLineEndX, hintLineEndY;
    private float angleDegrees;
    /**
     * Starts at 100 unless setCurrentNumber changes it; dragging rewrites the last digit and
     * shifts the tens.
     */
    private int currentNumber = 100;

    private float x, y;

    /**
     * Digit from the previous touch sample, compared with the new one to detect crossing the top
     * of the dial.
     */
    private int lastNumber;

    private RectF arc1, arc2;
    private RectF arcAccent;
    private ValueSelectedListener listener;

    /**
     * Reused across draws to measure the number's text.
     */
    private Rect boundsText;

    public CustomValuePicker(Context context) {
        super(context);
        init();
    }

    public void setCurrentNumber(int currentNumber) {
        this.currentNumber = currentNumber;
    }

    public void setListener(ValueSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Called from the constructor. Stroke widths are raw pixels except the accent's, which
     * converts 17dp.
     */
    public void init() {
        this.setImageResource(R.drawable.custom_value_picker);
        this.setOnTouchListener(this);

        mainTextPaint = new Paint();
        mainTextPaint.setColor(Color.WHITE);

        mainTextPaint.setTextSize(80);

        hintLinePaint = new Paint();
        hintLinePaint.setDither(true);
        hintLinePaint.setAntiAlias(true);
        hintLinePaint.setARGB(136, 255, 255, 255);
        hintLinePaint.setStrokeWidth(3);
        hintLinePaint.setStyle(Paint.Style.STROKE);

        paintAccent = new Paint();
        paintAccent.setDither(true);
        paintAccent.setAntiAlias(true);
        paintAccent.setARGB(68, 255, 255, 255);
        paintAccent.setStrokeWidth(Utils.convertDpToPixel(17, getContext()));
        paintAccent.setStyle(Paint.Style.STROKE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawCurrentNumberLine) {
            canvas.drawLine(hintLineStartX, hintLineStartY, hintLineEndX, hintLineEndY, hintLinePaint);
            // Each arc spans 18 degrees centred on the finger's angle. drawArc counts degrees
            // clockwise from the positive x axis, the same convention atan follows with screen y
            // pointing down.
            canvas.drawArc(arc1, angleDegrees - 9, 18, false, hintLinePaint);
            canvas.drawArc(arc2, angleDegrees - 9, 18, false, hintLinePaint);
            canvas.drawArc(arcAccent, angleDegrees - 9, 18, false, paintAccent);

        }
        if (boundsText == null) {
            boundsText = new Rect();
        }
        String numberString = "" + currentNumber;

        mainTextPaint.getTextBounds(numberString, 0, numberString.length(), boundsText);
        // Centres the number: x moves left by half the text width, and the baseline sits half the
        // text height below the centre.
        canvas.drawText(numberString, getWidth() / 2 - boundsText.width() / 2, getHeight() / 2 + boundsText.height() / 2, mainTextPaint);
    }

    private void calculateHintPosition() {
        float transX = x - getWidth() / 2;
        float transY = y - getHeight() / 2;


        // atan alone covers -90 to 90 degrees; adding pi when the touch is left of centre gives a
        // full turn, with 0 pointing right and angles growing clockwise on screen.
        double angle = Math.atan(transY / (transX)) + (transX < 0 ? Math.PI : 0);
        double transAngle = (angle + Math.PI / 2 + Math.PI / 10);
        // Adding 90 degrees puts 0 at the top, and the extra 18 degrees centres each 36-degree
        // sector on its digit. Straight up gives transAngle pi/10 and 10 * 0.05 = 0.5, so digit 0;
        // straight right gives 0.6 pi and 3.0, so digit 3. The modulo folds the last half sector,
        // which reaches 10, back to 0.
        int number = (int) ((10 * transAngle / (2 * Math.PI)) % 10);

        // Crossing the 9 to 0 boundary clockwise carries into the tens. Crossing 0 to 9
        // counter-clockwise borrows. Either way the last digit becomes the one under the finger.
        if (lastNumber == 9 && number == 0) {
            currentNumber += 10;
        } else if (lastNumber == 0 && number == 9) {
            currentNumber -= 10;
        }
        // Keeps the tens and swaps in the new digit. Dragging 49 past the top gives 59 and then
        // 50, and dragging back gives 40 and then 49. Java division truncates toward zero, so
        // borrowing from 5 gives -5, then 0 * 10 + 9 = 9.
        currentNumber = (currentNumber / 10) * 10 + number;

        // A value that is still negative collapses to the bare digit.
        if (currentNumber < 0) {
            currentNumber = number;
        }

        lastNumber = number;

        float linePadding = Utils.convertDpToPixel(25, getContext());
        float linePadding2 = Utils.convertDpToPixel(5, getContext());
        float accentPadding = Utils.convertDpToPixel(15, getContext());
        // The hint line runs along the finger's angle, from 30dp off the centre to 25dp short of
        // the edge, taking half the width as the radius.
        float lineHeight = getWidth() / 2 - linePadding;

        float lineStart = Utils.convertDpToPixel(30, getContext());
        hintLineStartX = (float) (getWidth() / 2 + (lineStart) * Math.cos(angle));
        hintLineStartY = (float) (getHeight() / 2 + (lineStart) * Math.sin(angle));

        hintLineEndX = (float) (getWidth() / 2 + (lineHeight) * Math.cos(angle));
        hintLineEndY = (float) (getHeight() / 2 + (lineHeight) * Math.sin(angle));

        // Concentric bounds inset by 25dp, 5dp and 15dp; their short arcs bracket the hint line.
        arc1 = new RectF(linePadding, linePadding, getWidth() - linePadding, getHeight() - linePadding);
        arc2 = new RectF(linePadding2, linePadding2, getWidth() - linePadding2, getHeight() - linePadding2);
        arcAccent = new RectF(accentPadding, accentPadding, getWidth() - accentPadding, getHeight() - accentPadding);

        angleDegrees = (float) Math.toDegrees(angle);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                drawCurrentNumberLine = true;
                // A press only sets the digit; boundaries are crossed by dragging.
                lastNumber = -1;
                calculateHintPosition();
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                y = event.getY();
                calculateHintPosition();
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
            // A cancel counts as a release, so the listener gets the value either way.
            case MotionEvent.ACTION_UP:
                drawCurrentNumberLine = false;
                if (listener != null) {
                    listener.numberSelected(currentNumber);
                }
                invalidate();
                break;
            default:
                break;
        }

        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }

    public interface ValueSelectedListener {
        public void numberSelected(int selectedNumber);
    }
}
