/*
 * Builder that prepares a presentation context for one file and produces a PresentationTask from
 * it. The setters store the host, listener, string resolver and filter, and return the opener for
 * chaining; open validates them and the file before building the task.
 */
package com.lanrobex.office.powerpoint;

import com.lanrobex.office.ExtractHost;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PresentationOpener {
	private PresentationContext context;
	private ConversionCallback listener;

	public PresentationOpener(File file) {
		this.context = new PresentationContext(file);
	}

	public PresentationTask open() throws IOException {
		File file = this.context.getFile();
		Preconditions.checkNotNull(file);
		// The resolver, host and filter must all be set beforehand, or checkNotNull throws
		// NullPointerException; the listener may stay null.
		Preconditions.checkNotNull(this.context.getStringResolver());
		Preconditions.checkNotNull(this.context.getHost());
		Preconditions.checkNotNull(this.context.getFilter());
		if (!file.exists()) {
			throw new FileNotFoundException(this.context.getStringResolver()
					.getString(101));
		}
		// Write access is required as well as read access; failures carry resolver strings 101 and
		// 102.
		if ((!file.canRead()) || (!file.canWrite())) {
			throw new IOException(this.context.getStringResolver().getString(
					102));
		}
		// The task constructor can still throw IOException when no converter matches the file.
		PresentationTask task = new PresentationTask(this.context);
		task.listener = this.listener;
		return task;
	}

	public PresentationOpener setHost(ExtractHost host) {
		this.context.setHost(host);
		return this;
	}

	public PresentationOpener setListener(ConversionCallback listener) {
		this.listener = listener;
		return this;
	}

	public PresentationOpener setStringResolver(StringResolver resolver) {
		this.context.setStringResolver(resolver);
		return this;
	}

	public PresentationOpener setFilter(PresentationFilter filter) {
		this.context.setFilter(filter);
		return this;
	}
}
