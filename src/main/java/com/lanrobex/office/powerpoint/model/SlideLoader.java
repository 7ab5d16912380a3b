package com.lanrobex.office.powerpoint.model;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.extract.ExtractListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the parts read from a file, in the order they were read, for the output to turn into
 * slides. Each addition is told to the observer.
 */
public final class SlideLoader {
	private PresentationContext context;
	private ExtractListener observer;
	private final List<LoadableElement> elements = new ArrayList<LoadableElement>();
	private final Set<Element> names = new HashSet<Element>();

	public SlideLoader(PresentationContext context) {
		this.context = context;
	}

	public final void setObserver(ExtractListener observer) {
		this.observer = observer;
	}

	public final synchronized boolean contains(Element element) {
		return names.contains(element);
	}

	public final void add(LoadableElement element) {
		synchronized (this) {
			names.add(element.getElement());
			elements.add(element);
		}
		if (observer != null) {
			observer.onAppend(element.getElement());
		}
	}

	public final synchronized List<LoadableElement> getElements() {
		return new ArrayList<LoadableElement>(elements);
	}
}
