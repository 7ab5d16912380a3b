/*
 * Runs one conversion of a presentation on a two-thread pool. start submits ConvertRunnable, which
 * runs the converter, and ExtractWaiter, which creates the output, waits for extraction to finish
 * and then writes. The task observes the converter, slide loader and output, recording each event
 * as a bit in a shared state word guarded by lock. onConvertFinish turns the final bits into at
 * most one listener callback. release shuts the pool, cancels or closes whatever is unfinished,
 * waits for the pool and closes the host.
 */
package com.lanrobex.office.powerpoint;

import android.util.Log;

import com.lanrobex.office.powerpoint.extract.ExtractListener;
import com.lanrobex.office.powerpoint.extract.ExtractedOutput;
import com.lanrobex.office.powerpoint.convert.Converter;
import com.lanrobex.office.powerpoint.convert.ConverterFactory;
import com.lanrobex.office.powerpoint.convert.ErrorObserver;
import com.lanrobex.office.powerpoint.model.Element;
import com.lanrobex.office.powerpoint.convert.ProgressObserver;
import com.lanrobex.office.powerpoint.model.SlideLoader;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PresentationTask implements ExtractListener, ProgressObserver,
		ErrorObserver {
	/**
	 * Each flag is a distinct bit OR-ed into state; no code here ever clears one, so a set flag
	 * stays set.
	 */
	private static final int STATE_INIT = 1;
	private static final int STATE_EXTRACT_STARTED = 1 << 1;
	static final int STATE_EXTRACT_FAILED = 1 << 2;
	static final int STATE_EXTRACT_CANCEL = 1 << 3;
	static final int STATE_EXTRACT_FINISH = 1 << 4;
	static final int STATE_OUTPUT_PREPARED = 1 << 5;
	private static final int STATE_CONVERT_STARTED = 1 << 6;
	private static final int STATE_CONVERT_FAILED = 1 << 7;
	private static final int STATE_CONVERT_CANCEL = 1 << 8;
	private static final int STATE_CONVERT_FINISH = 1 << 9;
	private static final int STATE_RELEASED = 1 << 10;

	private Exception convertError;
	PresentationContext context;
	Converter converter;
	private ExecutorService executor;
	private Exception extractError;
	ConversionCallback listener;
	Object lock;
	ExtractedOutput output;
	SlideLoader loader;
	int state;
	private long startTime;

	PresentationTask(PresentationContext context) throws IOException {
		this.context = context;
		// The factory picks a converter for the file; when none fits, construction fails with
		// resolver string 103.
		ConverterFactory.init();
		this.converter = ConverterFactory
				.createConverter(this.context.getFile());
		if (this.converter == null) {
			throw new IOException(this.context.getStringResolver().getString(
					103));
		}
		this.converter.setObserver(this);
		this.loader = new SlideLoader(this.context);
		this.loader.setObserver(this);
		// Two threads, one for each runnable that start submits.
		this.executor = Executors.newFixedThreadPool(2);
		this.lock = new Object();
		this.state = STATE_INIT;
	}

	@Override
	public final void onExtractStart() {
		synchronized (this.lock) {
			this.state |= STATE_EXTRACT_STARTED;
		}
		// onExtractStart and onConvertStart both overwrite startTime, so each logged duration runs
		// from whichever of them started last.
		this.startTime = System.currentTimeMillis();
		Log.i("Lanrobex", "ExtractStart");
	}

	/**
	 * 当收到一个新的元素时调用此方法。
	 */
	@Override
	public final synchronized void onAppend(Element element) {
		Log.i("Lanrobex", "Append : " + element);
	}

	@Override
	public final void onConvertException(Exception e) {
		synchronized (this.lock) {
			this.state |= STATE_CONVERT_FAILED;
		}
		this.convertError = e;
		Log.i("Lanrobex", "ConvertException");
		Log.e("Lanrobex", null, e);
	}

	@Override
	public final void onExtractCancel() {
		synchronized (this.lock) {
			this.state |= STATE_EXTRACT_CANCEL;
		}
		Log.i("Lanrobex", "ExtractCancel");
	}

	@Override
	public final void onExtractException(Exception e) {
		synchronized (this.lock) {
			this.state |= STATE_EXTRACT_FAILED;
		}
		this.extractError = e;
		Log.i("Lanrobex", "ExtractException");
		Log.e("Lanrobex", null, e);
	}

	@Override
	public final void onExtractFinish() {
		synchronized (this.lock) {
			this.state |= STATE_EXTRACT_FINISH;
		}
		Log.i("Lanrobex", "ExtractFinish");
		// Wakes ExtractWaiter, which waits on the context lock and rechecks the finish bit set
		// above.
		synchronized (this.context.getLock()) {
			this.context.getLock().notifyAll();
		}
		Log.i("Lanrobex", "时间 : " + (System.currentTimeMillis() - this.startTime));
	}

	@Override
	protected void finalize() {
		// Runs release on collection; release returns at once if it has already run.
		release();
	}

	@Override
	public final void onConvertStart() {
		synchronized (this.lock) {
			this.state |= STATE_CONVERT_STARTED;
		}
		this.startTime = System.currentTimeMillis();
		Log.i("Lanrobex", "ConvertStart");
	}

	@Override
	public final void onConvertCancel() {
		synchronized (this.lock) {
			this.state |= STATE_CONVERT_CANCEL;
		}
		Log.i("Lanrobex", "ConvertCancel");
	}

	@Override
	public final void onConvertFinish() {
		synchronized (this.lock) {
			this.state |= STATE_CONVERT_FINISH;
		}
		Log.i("Lanrobex", "ConvertFinish");
		Log.i("Lanrobex", "时间 : " + (System.currentTimeMillis() - this.startTime));
		// Reports at most one outcome, and does so while holding lock. Nothing is reported after
		// release or an extraction cancel. Otherwise the extraction error is reported first, then
		// the conversion error, and if there is neither, onCancel is called unless conversion was
		// cancelled, in which case nothing is reported.
		if (this.listener != null) {
			synchronized (this.lock) {
				this.state |= STATE_CONVERT_FINISH;
				if ((this.state & STATE_RELEASED) == STATE_RELEASED
						|| (this.state & STATE_EXTRACT_CANCEL) == STATE_EXTRACT_CANCEL) {
					return;
				} else if ((this.state & STATE_EXTRACT_FAILED) == STATE_EXTRACT_FAILED) {
					this.listener.onError(this.extractError);
				} else if ((this.state & STATE_CONVERT_FAILED) == STATE_CONVERT_FAILED) {
					this.listener.onError(this.convertError);
				} else if ((this.state & STATE_CONVERT_CANCEL) != STATE_CONVERT_CANCEL) {
					this.listener.onCancel();
				}
			}
		}
	}

	public void release() {
		synchronized (this.lock) {
			// The released bit is tested and set under lock, so only the first call goes past this
			// point.
			if ((this.state & STATE_RELEASED) == STATE_RELEASED) {
				return;
			}
			this.state |= STATE_RELEASED;
		}
		// shutdown lets the submitted tasks run to their end but accepts no new ones.
		this.executor.shutdown();
		synchronized (this.lock) {
			// The converter is cancelled only if extraction never finished. The output is closed
			// only if it was created and conversion never finished.
			if ((this.state & STATE_EXTRACT_FINISH) != STATE_EXTRACT_FINISH) {
				this.converter.cancel();
			}
			if ((this.state & STATE_OUTPUT_PREPARED) == STATE_OUTPUT_PREPARED
					&& (this.state & STATE_CONVERT_FINISH) != STATE_CONVERT_FINISH) {
				this.output.close();
			}
		}

		// Blocks until both pool tasks have ended, polling every 100 ms. Interrupts are ignored.
		// A listener releasing from its error or cancel callback runs on a pool thread under the
		// lock, so it does not wait for the pool it is part of.
		while (!executor.isTerminated() && !Thread.holdsLock(this.lock)) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}

		// After this, getContext returns null, and onFinish is called only once the host is
		// closed.
		this.context.getHost().close();
		this.context = null;
		if (this.listener != null) {
			this.listener.onFinish();
		}
	}

	public PresentationContext getContext() {
		return this.context;
	}

	public void start() {
		synchronized (this.lock) {
			// Submits both runnables only while state is still exactly STATE_INIT, that is, before
			// any event bit is set; onStart is called on every call either way.
			if (this.state == STATE_INIT) {
				this.executor.submit(new ConvertRunnable(this, (byte) 0));
				this.executor.submit(new ExtractWaiter(this, (byte) 0));
			}
		}

		if (this.listener != null) {
			this.listener.onStart();
		}
	}
}
