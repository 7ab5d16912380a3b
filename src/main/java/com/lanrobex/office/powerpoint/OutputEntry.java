package com.lanrobex.office.powerpoint;

import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.store.LongValue;
import com.lanrobex.office.powerpoint.store.ResourceKey;
import com.lanrobex.office.powerpoint.styles.FilePicture;
import com.lanrobex.office.powerpoint.styles.Slide;
import com.lanrobex.office.powerpoint.styles.SlideMaster;

/**
 * What an output writes the presentation into: the context's records, masters, layouts, slides and
 * pictures, added under its lock in the order the context asks.
 */
public final class OutputEntry {
	private final PresentationContext context;

	private OutputEntry(PresentationContext context) {
		this.context = context;
	}

	public static OutputEntry of(PresentationContext context) {
		return new OutputEntry(context);
	}

	public PresentationContext getContext() {
		return context;
	}

	/**
	 * A new key from the counter kept under the resource key (masterKey, pictureKey).
	 */
	public EntryKey newKey(ResourceKey counter) {
		synchronized (context.getLock()) {
			LongValue value = (LongValue) context.getKeyStore().get(counter);
			return new EntryKey(value.next());
		}
	}

	public void setRecords(RecordContainer records) {
		synchronized (context.getLock()) {
			context.setRecords(records);
		}
	}

	public void putMaster(EntryKey key, SlideMaster master) {
		synchronized (context.getLock()) {
			context.putMaster(key, master);
			context.addElement(master);
		}
	}

	public void putLayout(EntryKey key, Slide layout) {
		synchronized (context.getLock()) {
			context.putLayout(key, layout);
			context.addElement(layout);
		}
	}

	public void addSlide(Slide slide) {
		synchronized (context.getLock()) {
			context.addSlide(slide);
			context.addElement(slide);
		}
	}

	public void putPicture(EntryKey key, FilePicture picture) {
		synchronized (context.getLock()) {
			context.putPicture(key, picture);
		}
	}
}
