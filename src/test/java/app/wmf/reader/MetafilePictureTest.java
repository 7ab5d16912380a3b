package app.wmf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanrobex.office.powerpoint.BitmapLoader;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.styles.FilePicture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A Windows metafile picture made by the test, drawn the way a slide's picture is: through the
 * office library's bitmap loader, which hands .wmf files to the metafile decoder and reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetafilePictureTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private void words(int... values) {
		for (int value : values) {
			out.write(value);
			out.write(value >> 8);
		}
	}

	private void record(int function, int... params) {
		int size = 3 + params.length;
		words(size, size >> 16, function);
		words(params);
	}

	@Test
	public void drawsTheShapesOfAWmfPicture() throws IOException {
		// Placeable header: key, handle, bounds 0,0 to 1000,1000 at 1000 units an inch, reserved,
		// checksum; then the metafile header with two objects.
		words(0xCDD7, 0x9AC6, 0, 0, 0, 1000, 1000, 1000, 0, 0, 0);
		words(1, 9, 0x0300, 0, 0, 2, 0, 0, 0);
		record(0x020B, 0, 0); // window origin
		record(0x020C, 1000, 1000); // window extent
		record(0x02FA, 5, 0, 0, 0, 0); // null pen
		record(0x012D, 0);
		record(0x02FC, 0, 0x00FF, 0x0000, 0); // solid red brush
		record(0x012D, 1);
		record(0x041B, 1000, 500, 0, 0); // left half
		record(0x01F0, 1);
		record(0x02FC, 0, 0x0000, 0x00FF, 0); // solid blue brush
		record(0x012D, 1);
		record(0x0418, 1000, 1000, 500, 500); // ellipse in the bottom right quarter
		record(0x0000);
		File file = folder.newFile("picture.wmf");
		FileOutputStream stream = new FileOutputStream(file);
		out.writeTo(stream);
		stream.close();

		Bitmap bitmap = new BitmapLoader().loadScaledBitmap(new FilePicture(file), new EntryKey(1), 100, 100);

		assertNotNull(bitmap);
		assertEquals(100, bitmap.getWidth());
		assertEquals(Color.RED, bitmap.getPixel(25, 50));
		assertEquals(Color.BLUE, bitmap.getPixel(75, 75));
		// Outside the ellipse's curve, in its bounding box's corner, and the empty top right.
		assertEquals(0, bitmap.getPixel(52, 52));
		assertEquals(0, bitmap.getPixel(75, 25));
	}
}
