/*
 * Builds a drawing container from a storage entry by parsing the entry's bytes into child records
 * and sorting each child into a field by record type. The instanceof chain is ordered, so a child
 * matching several types lands in the first matching branch. For single-valued types, a later
 * child of the same type overwrites an earlier one. All ShapeRecord children are collected in
 * order, and each ShapeAtom directly followed by a BindAtom becomes a ShapeBinding. The getters
 * expose the results, and getId returns the id set through setId rather than the entry's own id.
 */
package com.lanrobex.office.powerpoint.records.misc;

import java.util.ArrayList;

import com.lanrobex.office.powerpoint.format.binary.records.base.Container;
import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.powerpoint.format.binary.records.shape.ShapeAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.LayoutAtom;
import com.lanrobex.office.storage.file.entry.EntryRecord;

public final class DrawingContainer extends Container {
	private EntryRecord source;
	private int id;
	private SlideAtom slideAtom;
	private LayoutAtom layoutAtom;
	private SlideShowAtom slideShowAtom;
	private HeaderAtom atomHeader;
	private TextAtom textAtom;
	private AttrAtom attrAtom;
	private BodyAtom bodyAtom;
	private InfoAtom infoAtom;
	private FlagsAtom flagsAtom;
	private GroupRecord groupRecord;
	private ExtensionRecord extensionRecord;
	private ShapeRecord[] shapes;
	private ShapeBinding[] bindings;
	private StyleAtom styleAtom;
	private EntryListRecord propertiesAtom;
	private TrailerRecord trailerRecord;
	/**
	 * Caller-assigned id, 0 until setId is called; separate from id, which is read from the source
	 * entry.
	 */
	private int assignedId;

	public DrawingContainer(EntryRecord source) {
		this.source = source;
		id = source.getId();
		byte refdata[] = source.getData();
		int length = refdata.length;
		// Parses the whole entry payload from index 0; no header is read here, unlike the
		// containers built from a byte range.
		children = Record.parseRecords(refdata, 0, length);
		int i = 0;
		ArrayList<ShapeRecord> shapeList = new ArrayList<ShapeRecord>();
		ArrayList<ShapeBinding> bindingList = new ArrayList<ShapeBinding>();
		for (; i != children.length; i++) {
			if (children[i] instanceof SlideAtom) {
				slideAtom = (SlideAtom) children[i];
			} else if (children[i] instanceof LayoutAtom) {
				layoutAtom = (LayoutAtom) children[i];
			} else if (children[i] instanceof SlideShowAtom) {
				slideShowAtom = (SlideShowAtom) children[i];
			} else if (children[i] instanceof HeaderAtom) {
				atomHeader = (HeaderAtom) children[i];
			} else if (children[i] instanceof TextAtom) {
				textAtom = (TextAtom) children[i];
			} else if (children[i] instanceof AttrAtom) {
				attrAtom = (AttrAtom) children[i];
			} else if (children[i] instanceof BodyAtom) {
				bodyAtom = (BodyAtom) children[i];
			} else if (children[i] instanceof InfoAtom) {
				infoAtom = (InfoAtom) children[i];
			} else if (children[i] instanceof FlagsAtom) {
				flagsAtom = (FlagsAtom) children[i];
			} else if (children[i] instanceof GroupRecord) {
				groupRecord = (GroupRecord) children[i];
			} else if (children[i] instanceof ExtensionRecord) {
				extensionRecord = (ExtensionRecord) children[i];
			} else if (children[i] instanceof ShapeRecord) {
				shapeList.add((ShapeRecord) children[i]);
			} else if (children[i] instanceof TrailerRecord) {
				trailerRecord = (TrailerRecord) children[i];
			} else if (children[i] instanceof ShapeAtom && i + 1 < children.length
					&& children[i + 1] instanceof BindAtom) {
				// Binds only when a BindAtom comes right after; otherwise the ShapeAtom goes on to
				// the StyleAtom and EntryListRecord checks.
				bindingList.add(new ShapeBinding(this, (ShapeAtom) children[i],
						(BindAtom) children[i + 1]));
				// Skips the BindAtom just paired so the loop resumes after it; the i + 1 bound
				// check keeps this inside the array.
				i++;
			} else if (children[i] instanceof StyleAtom) {
				styleAtom = (StyleAtom) children[i];
			} else if (children[i] instanceof EntryListRecord) {
				propertiesAtom = (EntryListRecord) children[i];
			}
		}

		// Both arrays are sized exactly and are empty, not null, when no matching children were
		// found.
		shapes = shapeList.toArray(new ShapeRecord[shapeList.size()]);
		bindings = bindingList.toArray(new ShapeBinding[bindingList.size()]);
	}

	/**
	 * Returns assignedId, not the id taken from the source entry.
	 */
	public final int getId() {
		return assignedId;
	}

	public final void setId(int aId) {
		assignedId = aId;
	}

	/**
	 * Null if the entry had no SlideAtom child; when there are several, the last one found is
	 * returned.
	 */
	public final SlideAtom getSlideAtom() {
		return slideAtom;
	}

	public final SlideShowAtom getSlideShowAtom() {
		return slideShowAtom;
	}

	public final HeaderAtom getAtomHeader() {
		return atomHeader;
	}

	public final TextAtom getTextAtom() {
		return textAtom;
	}

	public final StyleAtom getStyleAtom() {
		return styleAtom;
	}

	/**
	 * The last EntryListRecord child, or null if there was none.
	 */
	public final EntryListRecord getPropertiesAtom() {
		return propertiesAtom;
	}

	public final LayoutAtom getLayoutAtom() {
		return layoutAtom;
	}
}
