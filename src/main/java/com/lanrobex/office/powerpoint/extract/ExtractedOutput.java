package com.lanrobex.office.powerpoint.extract;

import com.lanrobex.office.powerpoint.OutputEntry;
import com.lanrobex.office.powerpoint.convert.ProgressObserver;
import com.lanrobex.office.powerpoint.model.SlideLoader;

/**
 * Turns the parts a converter read into the masters, layouts, slides and pictures of the
 * presentation. A closed output writes nothing and reports a cancel.
 */
public abstract class ExtractedOutput {
	private ProgressObserver listener;
	private volatile boolean closed;

	public final void setListener(ProgressObserver listener) {
		this.listener = listener;
	}

	public final void close() {
		closed = true;
	}

	public final void write(OutputEntry entry, SlideLoader loader) {
		listener.onConvertStart();
		try {
			if (!closed) {
				build(entry, loader);
			}
		} catch (Exception e) {
			listener.onConvertException(e);
		}
		if (closed) {
			listener.onConvertCancel();
		}
		listener.onConvertFinish();
	}

	protected abstract void build(OutputEntry entry, SlideLoader loader) throws Exception;
}
