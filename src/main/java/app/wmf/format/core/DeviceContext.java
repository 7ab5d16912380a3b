/*
 * Declares the drawing state and operations that records act on, since Record.execute receives a
 * DeviceContext. It exposes an Android Canvas, Bitmap, Paint and Matrix together with brush, font,
 * style, line and text settings, a current path built through beginPath, moveTo, lineTo, closePath
 * and endPath, clipping by path or rectangle, and fill, stroke and bitmap drawing calls. A table
 * of RecordCommand objects is reached by index through addRecord, getRecord, setRecord and
 * getRecordCount.
 */
package app.wmf.format.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;

import app.wmf.format.graphics.objects.brush.Brush;
import app.wmf.reader.BitmapInfo;
import com.lanrobex.document.text.format.Font;
import com.lanrobex.document.text.format.Style;

public abstract interface DeviceContext {

    public abstract int addRecord(RecordCommand command);

    public abstract void appendPath(Path path);

    public abstract void beginPath();

    public abstract void clipPath(Path path);

    public abstract void clipRect(Rect rect);

    public abstract void closePath();

    public abstract void setFillType(Path.FillType fillType);

    public abstract Path getClipPath();

    public abstract Canvas getCanvas();

    public abstract Bitmap getBitmap();

    public abstract BitmapInfo getBitmapInfo();

    public abstract Paint getPaint();

    public abstract Path getPath();

    public abstract RecordCommand getRecord(int index);

    public abstract Matrix getMatrix();

    public abstract int getSaveDepth();

    public abstract Font getFontInfo();

    public abstract Path.FillType getFillType();

    public abstract void moveTo(Point point);

    /**
     * setBackgroundMode, setPolyFillMode, setRasterOp, setStretchMode and setTextAlignment take
     * plain int codes whose meaning and range the interface does not fix.
     */
    public abstract void setBackgroundMode(int backgroundMode);

    public abstract void setBitmap(Bitmap bmp);

    public abstract void setBrush(Brush brush);

    public abstract void setBrushColor(int brushColor);

    public abstract void setClipRect(Rect rect);

    public abstract void setFont(Font font);

    public abstract void setLineWidth(float lineWidth);

    public abstract void setStyle(Style style);

    public abstract void setMatrix(Matrix matrix);

    public abstract void setMiterLimit(float miterLimit);

    public abstract void setPaint(Paint paint);

    public abstract void setPath(Path path);

    public abstract void setPathClosed(Path path, boolean closed);

    public abstract void setPolyFillMode(int polyFillMode);

    public abstract void setTextAlignment(final int align);

    public abstract void setRasterOp(int rasterOp);

    public abstract void setStrokePaint(Paint strokePaint);

    public abstract void setTextPaint(TextPaint textPaint);

    public abstract void reset();

    public abstract void setAntiAlias(final boolean antiAlias);

    public abstract void strokePathClosed(Path path, boolean closePath);

    /**
     * restore sits beside getSaveDepth, which reports the depth as an int; the interface declares
     * no matching save call.
     */
    public abstract void restore();

    public abstract int getRecordCount();

    public abstract void setRecord(int index, RecordCommand command);

    public abstract void setStretchMode(int stretchMode);

    public abstract void lineTo(Point point);

    public abstract void endPath();

    public abstract boolean isEnabled();

    public abstract void fillPath(Path path);

    public abstract void fillRect(Rect bounds);

    public abstract void drawBitmap(Bitmap bitmap);

    public abstract void drawRect(Rect bounds);

    public abstract void strokePath(Path path);

}
