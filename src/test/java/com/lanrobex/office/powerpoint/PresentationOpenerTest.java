package com.lanrobex.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.lanrobex.office.ExtractHost;
import com.lanrobex.office.powerpoint.render.PageContent;
import com.lanrobex.office.powerpoint.render.PageContentBuilder;
import com.lanrobex.office.powerpoint.render.PageView;
import com.lanrobex.office.powerpoint.shapes.TextShape;
import com.lanrobex.office.powerpoint.styles.Slide;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens presentations made by the test through PresentationOpener, as a viewer does, and reads the
 * slides and draws the first one.
 */
@RunWith(RobolectricTestRunner.class)
public class PresentationOpenerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Exception error;

	private PresentationTask open(File file) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		PresentationTask task = opener(file).setListener(new ConversionCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onError(Exception e) {
				error = e;
				done.countDown();
			}

			@Override
			public void onCancel() {
				done.countDown();
			}

			@Override
			public void onFinish() {
			}
		}).open();
		task.start();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertNull(error);
		return task;
	}

	private PresentationOpener opener(File file) throws IOException {
		final File extracted = folder.newFolder();
		return new PresentationOpener(file).setHost(new ExtractHost() {
			@Override
			public File createFile(String kind, String name, String extension) throws IOException {
				File dir = new File(extracted, kind);
				dir.mkdirs();
				return new File(dir, name + extension);
			}

			@Override
			public void close() {
			}
		}).setStringResolver(new StringResolver() {
			@Override
			public String getString(int id) {
				return "error " + id;
			}
		}).setFilter(new PresentationFilter() {
		});
	}

	private static String text(Slide slide) {
		StringBuilder text = new StringBuilder();
		Iterator<?> shapes = slide.getShapeTree().childIterator();
		while (shapes.hasNext()) {
			Object shape = shapes.next();
			if (shape instanceof TextShape && ((TextShape) shape).getText() != null) {
				text.append(((TextShape) shape).getText());
			}
		}
		return text.toString();
	}

	private static Bitmap render(PresentationContext context) {
		PageView view = new PageView(RuntimeEnvironment.getApplication(), null);
		PageContent page = new PageContentBuilder(context).createPage(view.getGraphicsContext(), 1);
		assertNotNull(page);
		view.setContentView(page);
		view.measure(View.MeasureSpec.makeMeasureSpec(page.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(page.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, page.getWidth(), page.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void pptxSlidesTextsAndFirstPageDrawn() throws Exception {
		PresentationTask task = open(OfficeTestFiles.pptx(folder.newFile("deck.pptx"), "Hello pptx", "Second slide"));
		PresentationContext context = task.getContext();
		assertEquals(2, context.getSlideCount());
		assertEquals("Hello pptx", text(context.getSlide(1)));
		assertEquals("Second slide", text(context.getSlide(2)));
		// 10 by 7.5 inches at 96 pixels an inch.
		Bitmap bitmap = render(context);
		assertEquals(960, bitmap.getWidth());
		assertEquals(720, bitmap.getHeight());
		task.release();
	}

	@Test
	public void pptSlidesTextsAndFirstPageDrawn() throws Exception {
		PresentationTask task = open(OfficeTestFiles.ppt(folder.newFile("deck.ppt"), "Hello ppt", "Other slide"));
		PresentationContext context = task.getContext();
		assertEquals(2, context.getSlideCount());
		assertEquals(2, context.getRecordReader().getCount());
		assertEquals("Hello ppt", text(context.getSlide(1)));
		assertEquals("Other slide", text(context.getSlide(2)));
		Bitmap bitmap = render(context);
		assertEquals(960, bitmap.getWidth());
		assertEquals(720, bitmap.getHeight());
		task.release();
	}

	@Test
	public void fileOfNoPresentationKindIsRefused() throws Exception {
		File file = folder.newFile("notes.ppt");
		java.nio.file.Files.write(file.toPath(), "plain text".getBytes("UTF-8"));
		try {
			opener(file).open();
			throw new AssertionError("opened");
		} catch (IOException e) {
			assertEquals("error 103", e.getMessage());
		}
	}

	@Test
	public void aBrokenPresentationIsReportedAndTheCallbackMayReleaseIt() throws Exception {
		File file = folder.newFile("broken.pptx");
		java.nio.file.Files.write(file.toPath(), "PK\3\4 no presentation here".getBytes("UTF-8"));
		final PresentationTask[] task = new PresentationTask[1];
		final CountDownLatch finished = new CountDownLatch(1);
		task[0] = opener(file).setListener(new ConversionCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onError(Exception e) {
				error = e;
				task[0].release();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onFinish() {
				finished.countDown();
			}
		}).open();
		task[0].start();
		assertTrue(finished.await(20, TimeUnit.SECONDS));
		assertNotNull(error);
	}
}
