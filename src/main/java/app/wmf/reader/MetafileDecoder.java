/*
 * Replays a metafile's records onto a new bitmap. decode reads the header through MetafileReader
 * and sizes the bitmap. Before each record it resets the canvas so the current window maps onto
 * the bitmap. Created brushes and pens go into an object table, and SELECTOBJECT copies one into
 * the fill or stroke paint that later shape records draw with. An I/O failure or too few
 * parameters gives null.
 */
package app.wmf.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.wmf.format.core.ImageHeader;
import app.wmf.format.core.Record;
import app.wmf.format.graphics.objects.brush.Brush;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws a Windows metafile into a bitmap: the window origin and extent map logical units onto the
 * bitmap, and the brush and pen objects fill and outline rectangles, ellipses and polygons. Other
 * records are read and passed over.
 */
public final class MetafileDecoder
{
    private final InputStream stream;

    public MetafileDecoder(InputStream stream)
    {
        this.stream = stream;
    }

    /**
     * The bitmap's config from decoding options.
     */
    public static final class OptionsInfo implements BitmapInfo
    {
        private final BitmapFactory.Options options;

        public OptionsInfo(BitmapFactory.Options options)
        {
            this.options = options;
        }

        /**
         * Fixed at 1; decode reads only the config.
         */
        public float getScale()
        {
            return 1f;
        }

        public Bitmap.Config getConfig()
        {
            return options.inPreferredConfig != null ? options.inPreferredConfig : Bitmap.Config.ARGB_8888;
        }

        public boolean hasAlpha()
        {
            return true;
        }
    }

    /**
     * Builds an opaque color from two words: red and green are the low word's low and high bytes,
     * and blue is the high word's low byte.
     */
    private static int color(short low, short high)
    {
        return Color.rgb(low & 0xff, (low >> 8) & 0xff, high & 0xff);
    }

    /**
     * Draws at width x height, or at the metafile's own size (96 pixels an inch) when either is 0.
     * Null when the stream holds no metafile.
     */
    public Bitmap decode(int width, int height, BitmapInfo info)
    {
        try {
            MetafileReader reader = new MetafileReader(stream);
            ImageHeader header = reader.readHeader();
            // With no placeable header the window starts at 1 by 1, so with no size given the
            // bitmap is 1 by 1, because 1*96/1440 is 0 and is raised to 1.
            Rect window = header.getBounds() != null ? new Rect(header.getBounds()) : new Rect(0, 0, 1, 1);
            if (width <= 0 || height <= 0) {
                // Example: a window 2880 wide at 1440 units an inch gives 2880*96/1440 = 192
                // pixels; zero units per inch count as 1.
                width = Math.max(1, window.width() * 96 / Math.max(1, header.getUnitsPerInch()));
                height = Math.max(1, window.height() * 96 / Math.max(1, header.getUnitsPerInch()));
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, info.getConfig());
            Canvas canvas = new Canvas(bitmap);
            // store fills the first empty slot and DELETEOBJECT empties one, so a freed index is
            // reused by the next created object.
            Object[] objects = new Object[Math.max(1, header.getObjectCount())];
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(Color.WHITE);
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(Color.BLACK);
            // Fill and outline stay on until a null-style brush or a pen of style 5 is selected.
            boolean filling = true;
            boolean stroking = true;
            Record record;
            while ((record = reader.readRecord()) != null) {
                short[] p = ((MetafileReader.MetaRecord) record).getParams();
                // The transform is rebuilt for every record, so a window change made by the
                // previous record applies to the shapes that follow it.
                canvas.setMatrix(null);
                canvas.scale(width / (float) Math.max(1, window.width()), height / (float) Math.max(1, window.height()));
                canvas.translate(-window.left, -window.top);
                switch (record.getType()) {
                case 0x020B: // SETWINDOWORG: y, x
                    // offsetTo keeps width and height, so an extent already set survives an origin
                    // change.
                    window.offsetTo(p[1], p[0]);
                    break;
                case 0x020C: // SETWINDOWEXT: y, x
                    // The extent counts from the current origin.
                    window.right = window.left + p[1];
                    window.bottom = window.top + p[0];
                    break;
                case 0x02FC: // CREATEBRUSHINDIRECT: style, color, hatch
                    store(objects, new Brush(p[0], color(p[1], p[2]), p[3]));
                    break;
                case 0x02FA: // CREATEPENINDIRECT: style, width, color
                    store(objects, new int[] { p[0], p[1], color(p[3], p[4]) });
                    break;
                case 0x012D: // SELECTOBJECT
                    // An out-of-range index or an empty slot selects nothing and leaves both
                    // paints unchanged.
                    Object selected = p[0] >= 0 && p[0] < objects.length ? objects[p[0]] : null;
                    if (selected instanceof Brush) {
                        Brush brush = (Brush) selected;
                        filling = brush.getStyle() != Brush.STYLE_NULL;
                        fill.setColor(brush.getColor());
                    } else if (selected instanceof int[]) {
                        int[] pen = (int[]) selected;
                        stroking = pen[0] != 5;
                        stroke.setStrokeWidth(Math.max(1, pen[1]));
                        stroke.setColor(pen[2]);
                    }
                    break;
                case 0x01F0: // DELETEOBJECT
                    if (p[0] >= 0 && p[0] < objects.length) {
                        objects[p[0]] = null;
                    }
                    break;
                case 0x041B: // RECTANGLE: bottom, right, top, left
                case 0x0418: // ELLIPSE
                    // Parameters come in reverse order: p[3] is left and p[0] is bottom.
                    RectF rect = new RectF(p[3], p[2], p[1], p[0]);
                    boolean ellipse = record.getType() == 0x0418;
                    if (filling) {
                        if (ellipse) canvas.drawOval(rect, fill); else canvas.drawRect(rect, fill);
                    }
                    if (stroking) {
                        if (ellipse) canvas.drawOval(rect, stroke); else canvas.drawRect(rect, stroke);
                    }
                    break;
                case 0x0324: // POLYGON: count, then x, y pairs
                    Path path = new Path();
                    // Stops at the declared count or at the end of the parameters, whichever comes
                    // first, so a short record draws fewer points.
                    for (int i = 0; i < p[0] && 2 + 2 * i < p.length; i++) {
                        if (i == 0) path.moveTo(p[1], p[2]); else path.lineTo(p[1 + 2 * i], p[2 + 2 * i]);
                    }
                    path.close();
                    if (filling) canvas.drawPath(path, fill);
                    if (stroking) canvas.drawPath(path, stroke);
                    break;
                default:
                    break;
                }
            }
            return bitmap;
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * When every slot is taken the new object is dropped.
     */
    private static void store(Object[] objects, Object object)
    {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                objects[i] = object;
                return;
            }
        }
    }
}
