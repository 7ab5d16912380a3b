/*
 * Holds the shared state of one opened presentation: the file, its record tree, maps of pictures,
 * masters, layouts, elements and UUID-tagged records, the slide list, and the host, filter and
 * string resolver set through the opener. Package code fills it through the put and add methods,
 * which reject duplicate keys and require masters before layouts and layouts before slides.
 * Several getters synchronize on one lock object, which PresentationTask also notifies when
 * extraction finishes and ExtractWaiter waits on.
 */
package com.lanrobex.office.powerpoint;

import com.lanrobex.office.ExtractHost;
import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;
import com.lanrobex.office.powerpoint.records.StructuredRecord;
import com.lanrobex.office.powerpoint.records.UuidRecord;
import com.lanrobex.office.powerpoint.records.reader.RecordReader;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.store.LongValue;
import com.lanrobex.office.powerpoint.store.PropertyStore;
import com.lanrobex.office.powerpoint.store.ResourceKey;
import com.lanrobex.office.powerpoint.styles.FilePicture;
import com.lanrobex.office.powerpoint.styles.Slide;
import com.lanrobex.office.powerpoint.styles.SlideElement;
import com.lanrobex.office.powerpoint.styles.SlideMaster;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PresentationContext {
	/**
	 * Both resource keys are seeded with the value 1 in the key store by the constructor.
	 */
	public static final ResourceKey masterKey = ResourceKey.of(PresentationContext.class, SlideMaster.class.getName());
	public static final ResourceKey pictureKey = ResourceKey.of(PresentationContext.class, FilePicture.class.getName());
	private StringResolver stringResolver;
	private PresentationFilter filter;
	private ExtractHost host;
	private RecordContainer records;
	private File file;
	private PropertyStore keyStore;
	/**
	 * Monitor returned by getLock; getPicture, getSlide, getRecordByUuid and getLayout read under
	 * it, while the add and put methods write without it.
	 */
	private final Object lock;
	@SuppressWarnings("rawtypes")
	private Map elements;
	@SuppressWarnings("rawtypes")
	private Map recordsByUuid;
	@SuppressWarnings("rawtypes")
	private Map picturesByKey;
	@SuppressWarnings("rawtypes")
	private Map mastersByKey;
	@SuppressWarnings("rawtypes")
	private Map layoutsByKey;
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List<Slide> slides;

	public PresentationContext(File file) {
		this.file = file;
		this.keyStore = new PropertyStore();
		this.lock = new Object();
		this.elements = new HashMap();
		this.recordsByUuid = new HashMap();
		this.picturesByKey = new HashMap();
		this.mastersByKey = new HashMap();
		this.layoutsByKey = new HashMap();
		this.slides = new ArrayList();

		this.keyStore.put(masterKey, new LongValue(1L));
		this.keyStore.put(pictureKey, new LongValue(1L));
	}

	public final FilePicture getPicture(EntryKey key) {
		synchronized (this.lock) {
			return (FilePicture) this.picturesByKey.get(key);
		}
	}

	/**
	 * Takes an absolute index: the record reader's first slide index is subtracted, so with a
	 * first index of 1, getSlide(1) returns the first slide in the list. Indexes out of range give
	 * null.
	 */
	public final Slide getSlide(int index) {
		index -= getRecordReader().getFirstSlideIndex();
		if ((index < 0) || (index >= this.slides.size())) {
			return null;
		}
		synchronized (this.lock) {
			return this.slides.get(index);
		}
	}

	public final StructuredRecord getRecordByUuid(UUID uuid) {
		synchronized (this.lock) {
			return (StructuredRecord) this.recordsByUuid.get(uuid);
		}
	}

	public final File getFile() {
		return this.file;
	}

	final void setHost(ExtractHost host) {
		this.host = host;
	}

	final void setStringResolver(StringResolver resolver) {
		this.stringResolver = resolver;
	}

	final void addElement(SlideElement element) {
		// A null element throws NullPointerException before the map is touched.
		Preconditions.checkNotNull(element);
		this.elements.put(element.getKey(), element);
	}

	/**
	 * The context keeps its own container, creating it on the first call and resetting it on later
	 * calls, and hands it to the argument's setRoot; the argument itself is not stored.
	 */
	final void setRecords(RecordContainer records) {
		if (this.records == null)
			this.records = new RecordContainer();
		else {
			this.records.reset();
		}
		records.setRoot(this.records);
	}

	final void addRecord(StructuredRecord record) {
		UuidRecord uuid = (UuidRecord) record.getRecord(2401);
		// A record without a UuidRecord under id 2401 is rejected, because it could not be looked
		// up later.
		if (uuid == null) {
			throw new IllegalArgumentException("Must has uuid.");
		}
		this.recordsByUuid.put(uuid.getUuid(), record);
	}

	final void setFilter(PresentationFilter filter) {
		this.filter = filter;
	}

	final void putPicture(EntryKey key, FilePicture picture) {
		// Duplicate keys throw IllegalArgumentException, and the first mapping stays in place;
		// putLayout and putMaster follow the same rule.
		if (this.picturesByKey.containsKey(key)) {
			throw new IllegalArgumentException();
		}
		this.picturesByKey.put(key, picture);
	}

	final void putLayout(EntryKey key, Slide layout) {
		if (this.layoutsByKey.containsKey(key)) {
			throw new IllegalArgumentException();
		}
		// The layout must already reference its master; the check looks at the layout itself, not
		// at the master map.
		if (layout.getMaster() == null) {
			throw new IllegalStateException("Add SlideMaster before add layouts.");
		}
		this.layoutsByKey.put(key, layout);
	}

	final void putMaster(EntryKey key, SlideMaster master) {
		if (this.mastersByKey.containsKey(key)) {
			throw new IllegalArgumentException();
		}
		this.mastersByKey.put(key, master);
	}

	public final SlideMaster getMaster(EntryKey key) {
			return (SlideMaster) this.mastersByKey.get(key);
	}

	public final Object getLock() {
		return this.lock;
	}

	public final Slide getLayout(EntryKey key) {
		synchronized (this.lock) {
			return (Slide) this.layoutsByKey.get(key);
		}
	}

	public final PropertyStore getKeyStore() {
		return this.keyStore;
	}

	public final StringResolver getStringResolver() {
		return this.stringResolver;
	}

	public final ExtractHost getHost() {
		return this.host;
	}

	public final PresentationFilter getFilter() {
		return this.filter;
	}

	/**
	 * Creates an empty container if setRecords has not run yet, and returns a new reader over it
	 * on every call.
	 */
	public final RecordReader getRecordReader() {
		if (this.records == null) {
			this.records = new RecordContainer();
		}
		return new RecordReader(this.records);
	}

	public final int getSlideCount() {
		return this.slides.size();
	}

	/**
	 * The slide must already reference its layout; slides are appended in order, which is the
	 * order getSlide indexes.
	 */
	final void addSlide(Slide slide) {
		if (slide.getLayout() == null) {
			throw new IllegalStateException("Add layout before add slides.");
		}
		this.slides.add(slide);
	}
}
