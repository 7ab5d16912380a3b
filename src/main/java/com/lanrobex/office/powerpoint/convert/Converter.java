package com.lanrobex.office.powerpoint.convert;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.extract.ExtractListener;
import com.lanrobex.office.powerpoint.extract.ExtractedOutput;
import com.lanrobex.office.powerpoint.model.DocumentReader;
import com.lanrobex.office.powerpoint.model.SlideLoader;

import java.util.concurrent.CancellationException;

/**
 * Reads the parts of one kind of file into a slide loader, and makes the output that turns them
 * into slides.
 */
public abstract class Converter implements DocumentReader {
	private ExtractListener observer;
	private volatile boolean cancelled;

	public final void setObserver(ExtractListener observer) {
		this.observer = observer;
	}

	public final void cancel() {
		cancelled = true;
	}

	@Override
	public final void checkCancelled() {
		if (cancelled) {
			throw new CancellationException();
		}
	}

	public final void convert(PresentationContext context, SlideLoader loader) {
		observer.onExtractStart();
		try {
			checkCancelled();
			extract(context, loader);
		} catch (CancellationException e) {
			observer.onExtractCancel();
		} catch (Exception e) {
			observer.onExtractException(e);
		} finally {
			observer.onExtractFinish();
		}
	}

	protected abstract void extract(PresentationContext context, SlideLoader loader) throws Exception;

	public abstract ExtractedOutput createOutput();
}
