/*
 * Turns touches into an ordered list of cells and draws that list. ACTION_DOWN starts a new
 * pattern, and every move sample, including batched historical points, is hit-tested in addHit.
 * ACTION_UP hands a copy of the cells to the listener. When the finger jumps across an unused
 * middle cell in a straight or diagonal line, the middle cell is added first. onDraw paints the
 * grid, the chosen cells and their links, and a line to the finger while touchX is not negative;
 * DisplayMode only picks the path colour.
 */
package applock.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern-lock grid: draws the dots and the chosen path, and turns touches into a list of cells.
 */
public class LockPatternView extends View
{

    public interface PatternListener
    {
        void onPatternStart();

        void onPatternCleared();

        /**
         * Called after each added cell, including an automatically inserted middle cell, with a
         * copy of the pattern so far.
         */
        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    public enum DisplayMode
    {
        Correct, Wrong
    }

    public static class Cell
    {
        /**
         * Cells are shared instances, so pattern.contains compares them by identity; Cell does not
         * override equals.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static
        {
            for (int r = 0; r < 3; r++)
            {
                for (int c = 0; c < 3; c++)
                {
                    CELLS[r][c] = new Cell(r, c);
                }
            }
        }

        public final int row;
        public final int column;

        private Cell(int row, int column)
        {
            this.row = row;
            this.column = column;
        }

        /**
         * A row or column outside 0 to 2 throws ArrayIndexOutOfBoundsException.
         */
        public static Cell of(int row, int column)
        {
            return CELLS[row][column];
        }
    }

    private final List<Cell> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode displayMode = DisplayMode.Correct;
    private PatternListener listener;
    /**
     * -1 means no finger is down; onDraw checks only touchX.
     */
    private float touchX = -1;
    private float touchY = -1;

    public LockPatternView(Context context)
    {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        dotPaint.setColor(0xFFE0E0E0);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(PatternListener listener)
    {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode)
    {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern()
    {
        pattern.clear();
        displayMode = DisplayMode.Correct;
        touchX = -1;
        invalidate();
        if (listener != null)
        {
            listener.onPatternCleared();
        }
    }

    private float centerX(int column)
    {
        // With a width of 300 each column is 100 wide, so column 1 is centred at 150.
        return getWidth() / 3f * (column + 0.5f);
    }

    private float centerY(int row)
    {
        return getHeight() / 3f * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The circle and stroke size comes from the smaller side so circles fit a non-square view,
        // while the centres still use width and height separately.
        float cell = Math.min(getWidth(), getHeight()) / 3f;
        pathPaint.setColor(displayMode == DisplayMode.Wrong ? Color.RED : 0xF0FFFFFF);
        pathPaint.setStrokeWidth(cell / 12);
        for (int r = 0; r < 3; r++)
        {
            for (int c = 0; c < 3; c++)
            {
                canvas.drawCircle(centerX(c), centerY(r), cell / 14, dotPaint);
            }
        }
        Cell prev = null;
        for (Cell cur : pattern)
        {
            canvas.drawCircle(centerX(cur.column), centerY(cur.row), cell / 6, pathPaint);
            if (prev != null)
            {
                canvas.drawLine(centerX(prev.column), centerY(prev.row), centerX(cur.column), centerY(cur.row), pathPaint);
            }
            prev = cur;
        }
        if (prev != null && touchX >= 0)
        {
            canvas.drawLine(centerX(prev.column), centerY(prev.row), touchX, touchY, pathPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            return false;
        }
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A new touch drops the previous pattern even while it is still shown as wrong.
                pattern.clear();
                displayMode = DisplayMode.Correct;
                if (getParent() != null)
                {
                    // This stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null)
                {
                    listener.onPatternStart();
                }
                addHit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // A fast swipe delivers several points in one event; without the historical
                // points, cells crossed between samples would be missed.
                for (int i = 0; i < event.getHistorySize(); i++)
                {
                    addHit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addHit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                addHit(event.getX(), event.getY());
                touchX = -1;
                // Lifting the finger without having hit any cell reports nothing.
                if (!pattern.isEmpty() && listener != null)
                {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture clears the pattern, which also fires onPatternCleared.
                clearPattern();
                return true;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void addHit(float x, float y)
    {
        touchX = x;
        touchY = y;
        float cw = getWidth() / 3f;
        float ch = getHeight() / 3f;
        // The cell index is found by truncation: with 100-pixel cells, x = 250 gives column 2.
        int column = (int) (x / cw);
        int row = (int) (y / ch);
        // Negative coordinates are tested separately because truncation maps -50/100 to 0. A point
        // counts as a hit only within a third of the cell size of the centre: with 100-pixel
        // cells, a point 30 pixels from a centre hits and one 40 pixels away does not.
        if (x < 0 || y < 0 || column > 2 || row > 2
                || Math.hypot(x - centerX(column), y - centerY(row)) > Math.min(cw, ch) / 3)
        {
            return;
        }
        Cell cell = Cell.of(row, column);
        // Revisiting a cell adds nothing.
        if (pattern.contains(cell))
        {
            return;
        }
        if (!pattern.isEmpty())
        {
            Cell last = pattern.get(pattern.size() - 1);
            int dr = row - last.row;
            int dc = column - last.column;
            // Both differences are even only for a cell two steps away in a straight or diagonal
            // line. From (0,0) to (2,2) the middle is (1,1); from (0,0) to (0,2) it is (0,1);
            // (0,0) to (2,1) has odd dc and gets none. Negative steps work too, since -2 % 2 is 0
            // and -2 / 2 is -1.
            if (dr % 2 == 0 && dc % 2 == 0)
            {
                Cell middle = Cell.of(last.row + dr / 2, last.column + dc / 2);
                if (!pattern.contains(middle))
                {
                    append(middle);
                }
            }
        }
        append(cell);
    }

    private void append(Cell cell)
    {
        pattern.add(cell);
        if (listener != null)
        {
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }
}
