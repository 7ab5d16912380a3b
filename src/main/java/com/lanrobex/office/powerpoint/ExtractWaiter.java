/*
 * Second pool task: creates the converter's output, registers the task as its listener and sets
 * the prepared bit. It then waits until extraction finishes and writes an entry built from the
 * context through the loader. If extraction was cancelled or failed, the output is closed before
 * the write.
 */
package com.lanrobex.office.powerpoint;

final class ExtractWaiter implements Runnable {
	private ExtractWaiter(PresentationTask presentation) {
		task = presentation;
	}

	final PresentationTask task;

	ExtractWaiter(PresentationTask task, byte marker) {
		this(task);
	}

	@Override
	public final void run() {
		this.task.output = this.task.converter.createOutput();
		this.task.output.setListener(this.task);
		synchronized (this.task.lock) {
			this.task.state |= PresentationTask.STATE_OUTPUT_PREPARED;
		}
		// The finish bit is rechecked under the context lock before each wait, so the notify from
		// onExtractFinish cannot be missed; an interrupt is printed and the loop goes on.
		while (true) {
			synchronized (this.task.context.getLock()) {
				synchronized (this.task.lock) {
					if ((this.task.state & PresentationTask.STATE_EXTRACT_FINISH) == PresentationTask.STATE_EXTRACT_FINISH) {
						break;
					}
				}
				try {
					this.task.context.getLock().wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		boolean noError = true;
		synchronized (this.task.lock) {
			if (((this.task.state & PresentationTask.STATE_EXTRACT_CANCEL) == PresentationTask.STATE_EXTRACT_CANCEL)
					|| ((this.task.state & PresentationTask.STATE_EXTRACT_FAILED) == PresentationTask.STATE_EXTRACT_FAILED)) {
				noError = false;
			}
		}
		if (!noError) {
			this.task.output.close();
		}
		this.task.output.write(
				OutputEntry.of(this.task.context), this.task.loader);
	}
}
