/*
 * Pool task that runs the task's converter on its context and slide loader; the byte argument is
 * ignored.
 */
package com.lanrobex.office.powerpoint;

final class ConvertRunnable implements Runnable {
	private ConvertRunnable(PresentationTask presentation) {
		task = presentation;
	}

	final PresentationTask task;

	ConvertRunnable(PresentationTask task, byte marker) {
		this(task);
	}

	@Override
	public final void run() {
		this.task.converter.convert(this.task.context, this.task.loader);
	}
}
