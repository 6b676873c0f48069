/*
 * Paints one table-list row from the TableInfo given by setTable. It shows a centred list of
 * player names, shrunk to fit. For tables with an id of 0 or more it also shows a join icon, the
 * coin limit and a player count. Rows are one tenth of DurakGame.screenWidth high, and
 * TableListAdapter scales its icons from the same height. Placeholder rows with a negative id show
 * only their text.
 */
package con.andraft.durak.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import con.andraft.durak.DurakGame;
import con.andraft.durakrus.R;

/**
 * One row of the table list, drawing the TableInfo passed to setTable.
 */
public final class TablesChoiceViews extends View {
    private TableInfo table;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TablesChoiceViews(Context context) {
        super(context);
        initPaint(context);
    }

    public TablesChoiceViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public TablesChoiceViews(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    public static int getRowHeight() {
        return DurakGame.screenWidth / 10;
    }

    void initPaint(Context context) {
        Typeface font =
                Typeface.createFromAsset(context.getAssets(),
                        "fonts/Boncegro.ttf");
        paint.setTypeface(font);
        paint.setColor(context.getResources().getColor(R.color.yellow));
        paint.setStyle(Paint.Style.STROKE);
    }

    public TableInfo getTable() {
        return table;
    }

    private Paint measurePaint;

    @SuppressLint({"DrawAllocation"})
    @Override
    protected void onDraw(Canvas canv) {
        try {
            paint.setTextSize(canv.getHeight() / 2);
            paint.setTextAlign(Paint.Align.CENTER);
            // measurePaint is the same object as paint, so the shrinking below also affects the
            // numbers drawn later; the setTextSize call at the top restores the size on every
            // draw.
            measurePaint = paint;
            String text = table.getNames();
            // Shrinks 1 px at a time until the names fit within the width minus three row heights;
            // for example, height 108 starts at size 54 and the names must fit in w-324.
            while (measurePaint.measureText(text) > canv.getWidth() -
                    canv.getHeight() * 3
                    ) measurePaint.setTextSize(measurePaint.getTextSize() - 1);
            Rect bounds = new Rect();
            measurePaint.setTextAlign(Paint.Align.LEFT);
            // Bounds are taken over the trimmed length minus one, the same span that is drawn
            // below, so wpos and hpos centre the text actually shown.
            measurePaint.getTextBounds(text, 0, Math.max(0, text.trim().length() - 1),
                    bounds
            );
            float wpos = canv.getWidth() / 2f - bounds.width() / 2f - bounds.left;
            float hpos = canv.getHeight() / 2f + bounds.height() / 2f - bounds.bottom;
            if (table.getTableId() >= 0) {
                // The coin icon is used when canJoin is true and the lock otherwise; the icon is
                // h/2 wide, so x = w-h/2 puts it flush with the right edge at the top.
                canv.drawBitmap(
                        TableListAdapter.getIconBitmap(
                                table.canJoin()),
                        canv.getWidth() - canv.getHeight() / 2,
                        0,
                        null);

                // names without their last character
                canv.drawText(
                        (text.trim().length() - 1 >= 0)
                                ? text.substring(0, text.trim().length() - 1)
                                : text,
                        wpos,
                        hpos,
                        measurePaint
                );

                paint.setTextAlign(Paint.Align.RIGHT);
                canv.drawText("" + table.getMaxCoins(),
                        canv.getWidth(),
                        canv.getHeight(), paint
                );

                // maxGamers sits top-left on baseline h/2 and the current count sits lower at
                // (h/4, h), separated by the diagonal from (0,h) to (h/2,0).
                paint.setTextAlign(Paint.Align.LEFT);
                canv.drawText("" + table.getMaxGamers(),
                        0,
                        canv.getHeight() / 2, paint
                );
                canv.drawText(table.getGamerCount() + "",
                        canv.getHeight() / 4, canv.getHeight(), paint
                );

                canv.drawLine(0,
                        canv.getHeight(), canv.getHeight() / 2, 0, paint
                );
            } else {
                // Placeholder rows, such as the one named ПУСТО, draw only the centred text.
                canv.drawText(text, wpos, hpos, measurePaint
                );
            }

        } catch (NullPointerException e) {
            // An unset table, for example, throws on its first use above and ends the draw here.
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from the parent spec; height is always getRowHeight().
        setMeasuredDimension(getMeasuredWidth(), getRowHeight());
    }

    public void setTable(final TableInfo table) {
        this.table = table;
    }
}
