package com.lanrobex.office.powerpoint.convert;

import com.lanrobex.office.drawing.binary.records.DrawingRecord;
import com.lanrobex.office.drawing.binary.records.DrawingRoot;
import com.lanrobex.office.drawing.binary.records.ShapeDataRecord;
import com.lanrobex.office.drawing.binary.records.ShapeIdRecord;
import com.lanrobex.office.powerpoint.OutputEntry;
import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.extract.ExtractedOutput;
import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;
import com.lanrobex.office.powerpoint.format.ppt.records.crypt.MixedValueRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeEntry;
import com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeOptionsRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeTreeContainer;
import com.lanrobex.office.powerpoint.model.LoadableElement;
import com.lanrobex.office.powerpoint.model.PictureElement;
import com.lanrobex.office.powerpoint.model.RecordHolder;
import com.lanrobex.office.powerpoint.model.SlideLoader;
import com.lanrobex.office.powerpoint.model.ThemeColorSlot;
import com.lanrobex.office.powerpoint.properties.ColorValue;
import com.lanrobex.office.powerpoint.properties.FillProperties;
import com.lanrobex.office.powerpoint.properties.PlaceholderInfo;
import com.lanrobex.office.powerpoint.properties.ShapeGeometry;
import com.lanrobex.office.powerpoint.properties.SolidFill;
import com.lanrobex.office.powerpoint.properties.values.ElementKey;
import com.lanrobex.office.powerpoint.reader.ppt.parser.PowerPointParser;
import com.lanrobex.office.powerpoint.reader.ppt.parser.RecordType;
import com.lanrobex.office.powerpoint.reader.ppt.record.document.DocumentContainer;
import com.lanrobex.office.powerpoint.records.misc.DrawingContainer;
import com.lanrobex.office.powerpoint.records.misc.TextAtom;
import com.lanrobex.office.powerpoint.shapes.GroupShapeBase;
import com.lanrobex.office.powerpoint.shapes.GroupShapeBuilder;
import com.lanrobex.office.powerpoint.shapes.LenientGroupBuilder;
import com.lanrobex.office.powerpoint.shapes.Shape;
import com.lanrobex.office.powerpoint.shapes.TextShape;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.styles.FilePicture;
import com.lanrobex.office.powerpoint.styles.ShapeFactory;
import com.lanrobex.office.powerpoint.styles.Slide;
import com.lanrobex.office.powerpoint.styles.SlideMaster;
import com.lanrobex.office.powerpoint.styles.StyleBuilder;
import com.lanrobex.office.util.ByteReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a PowerPoint 97-2003 file (.ppt) with PowerPointParser, and turns its main masters and
 * slides into masters, layouts and slides: each sheet's drawing gives the shapes, with the
 * position of their anchor, the fill and line of their properties, the text of their text box and
 * the placeholder of their client data.
 */
final class PptConverter extends Converter {
	private static final int SLIDE_LIST = 4080;
	private static final int SLIDE_PERSIST_ATOM = 1011;
	private static final int SPGR_CONTAINER = 0xF003;
	private static final int SP_CONTAINER = 0xF004;
	private static final int OPT = 0xF00B;
	private static final int CHILD_ANCHOR = 0xF00F;
	private static final int CLIENT_ANCHOR = 0xF010;
	private static final int CLIENT_DATA = 0xF011;

	private final File file;

	PptConverter(File file) {
		this.file = file;
	}

	@Override
	protected void extract(PresentationContext context, SlideLoader loader) throws Exception {
		// The parser skips a file it read last, so each conversion starts it afresh.
		PowerPointParser.reset();
		PowerPointParser parser = new PowerPointParser();
		parser.setTempFiles(context.getHost());
		parser.setDocumentReader(this);
		parser.setRecordWriter(loader);
		parser.parse(file);
	}

	@Override
	public ExtractedOutput createOutput() {
		return new ExtractedOutput() {
			@Override
			protected void build(OutputEntry entry, SlideLoader loader) {
				writeSlides(entry, loader);
			}
		};
	}

	private static void writeSlides(OutputEntry entry, SlideLoader loader) {
		PresentationContext context = entry.getContext();
		DocumentContainer document = null;
		Map<Integer, ShapeTreeContainer> masters = new LinkedHashMap<Integer, ShapeTreeContainer>();
		Map<Integer, ShapeTreeContainer> slides = new LinkedHashMap<Integer, ShapeTreeContainer>();
		for (LoadableElement element : loader.getElements()) {
			if (element instanceof PictureElement) {
				entry.putPicture(entry.newKey(PresentationContext.pictureKey), new FilePicture(element.getFile()));
			} else if (element instanceof RecordHolder) {
				RecordHolder holder = (RecordHolder) element;
				int persistId = holder.getElement().getIndex();
				if (holder.getType() == RecordType.DocumentContainer) {
					document = (DocumentContainer) holder.getRecord();
				} else if (holder.getType() == RecordType.MainMasterContainer) {
					masters.put(persistId, (ShapeTreeContainer) holder.getRecord());
				} else if (holder.getType() == RecordType.SlideContainer) {
					slides.put(persistId, (ShapeTreeContainer) holder.getRecord());
				}
			}
		}
		if (document != null) {
			entry.setRecords(document);
		}
		// Masters are named in slide atoms by their slide id, which the master list maps to their
		// persist id.
		Map<Integer, Integer> masterPersistIds = slideIds(document, 1);
		Map<Integer, Slide> layouts = new HashMap<Integer, Slide>();
		Slide firstLayout = null;
		for (Map.Entry<Integer, ShapeTreeContainer> master : masters.entrySet()) {
			EntryKey key = entry.newKey(PresentationContext.masterKey);
			SlideMaster slideMaster = new SlideMaster(key, shapeTree(context, master.getValue()), null,
					theme(context, master.getValue()));
			entry.putMaster(key, slideMaster);
			// The binary format has no layouts: each master gets one, empty.
			EntryKey layoutKey = entry.newKey(PresentationContext.masterKey);
			Slide layout = Slide.layout(layoutKey, new GroupShapeBuilder(layoutKey, "layout").buildGroup(context), null,
					slideMaster, true);
			entry.putLayout(layoutKey, layout);
			layouts.put(master.getKey(), layout);
			if (firstLayout == null) {
				firstLayout = layout;
			}
		}
		if (firstLayout == null) {
			return;
		}
		List<Integer> order = new ArrayList<Integer>(slideIds(document, 0).values());
		for (Integer persistId : slides.keySet()) {
			if (!order.contains(persistId)) {
				order.add(persistId);
			}
		}
		for (Integer persistId : order) {
			ShapeTreeContainer container = slides.get(persistId);
			if (container == null) {
				continue;
			}
			ShapeOptionsRecord slideAtom = (ShapeOptionsRecord) container.findRecord(ShapeOptionsRecord.TYPE);
			Slide layout = null;
			if (slideAtom != null) {
				layout = layouts.get(masterPersistIds.get(slideAtom.getLeft()));
			}
			EntryKey key = entry.newKey(PresentationContext.masterKey);
			entry.addSlide(Slide.slide(key, shapeTree(context, container), null, layout != null ? layout : firstLayout,
					slideAtom == null || slideAtom.isVisible()));
		}
	}

	/**
	 * Slide id to persist id, in list order, of the slide list (instance 0) or master list
	 * (instance 1).
	 */
	private static Map<Integer, Integer> slideIds(DocumentContainer document, int instance) {
		Map<Integer, Integer> ids = new LinkedHashMap<Integer, Integer>();
		if (document == null) {
			return ids;
		}
		for (Record record : document.getRecords()) {
			if (record.getType() == SLIDE_LIST && record.getInstance() == instance && record instanceof RecordContainer) {
				for (Record atom : ((RecordContainer) record).getRecords()) {
					if (atom.getType() == SLIDE_PERSIST_ATOM && atom instanceof SimpleAtom) {
						byte[] data = ((SimpleAtom) atom).getData();
						ids.put(ByteReader.readInt(data, 12), ByteReader.readInt(data, 0));
					}
				}
			}
		}
		return ids;
	}

	/**
	 * The colors of the master's own color scheme: background, text, shadow, title text, fill,
	 * accent, hyperlink accent and followed hyperlink accent.
	 */
	private static ShapeFactory theme(PresentationContext context, ShapeTreeContainer master) {
		StyleBuilder builder = new StyleBuilder();
		ShapeEntry scheme = master.getLastShape();
		if (scheme == null) {
			scheme = (ShapeEntry) master.findRecord(ShapeEntry.TYPE);
		}
		if (scheme != null && scheme.getData().length >= 32) {
			ThemeColorSlot[] slots = { ThemeColorSlot.Light1, ThemeColorSlot.Dark1, ThemeColorSlot.Dark2,
					ThemeColorSlot.Accent2, ThemeColorSlot.Light2, ThemeColorSlot.Accent1, ThemeColorSlot.Hyperlink,
					ThemeColorSlot.HyperlinkFollowed };
			for (int i = 0; i < slots.length; i++) {
				builder.applyThemeColor(slots[i], ColorValue.rgb(rgb(scheme.getData(), 4 * i)));
			}
		}
		return builder.build(context);
	}

	private static int rgb(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset + 2] & 0xff);
	}

	private static GroupShapeBase shapeTree(PresentationContext context, ShapeTreeContainer sheet) {
		GroupShapeBuilder tree = new LenientGroupBuilder(new EntryKey(0), "tree");
		DrawingRoot root = sheet.getTable() != null ? sheet.getTable().getRoot() : null;
		if (root != null) {
			for (DrawingRecord child : root.getChildren()) {
				if (child.getRecordId() == SPGR_CONTAINER) {
					addGroup(context, child, tree);
				}
			}
		}
		return tree.buildGroup(context);
	}

	/**
	 * Adds the shapes of a group container; the first shape of a group stands for the group itself.
	 */
	private static void addGroup(PresentationContext context, DrawingRecord group, GroupShapeBuilder target) {
		List<DrawingRecord> children = group.getChildren();
		for (int i = 1; i < children.size(); i++) {
			DrawingRecord child = children.get(i);
			if (child.getRecordId() == SPGR_CONTAINER) {
				addGroup(context, child, target);
			} else if (child.getRecordId() == SP_CONTAINER) {
				Shape shape = shape(context, child);
				if (shape != null) {
					target.addChild(shape);
				}
			}
		}
	}

	private static Shape shape(PresentationContext context, DrawingRecord container) {
		ShapeIdRecord fsp = null;
		DrawingRecord anchor = null;
		DrawingRecord options = null;
		String text = null;
		PlaceholderInfo placeholder = null;
		for (DrawingRecord record : container.getChildren()) {
			int id = record.getRecordId();
			if (record instanceof ShapeIdRecord) {
				fsp = (ShapeIdRecord) record;
			} else if (id == CLIENT_ANCHOR || (id == CHILD_ANCHOR && anchor == null)) {
				anchor = record;
			} else if (id == OPT) {
				options = record;
			} else if (record instanceof ShapeDataRecord) {
				TextAtom atom = new DrawingContainer((ShapeDataRecord) record).getTextAtom();
				if (atom != null) {
					text = atom.getText().replace('\r', '\n').replace('\u000B', '\n');
				}
			} else if (id == CLIENT_DATA) {
				byte[] data = record.getData();
				for (Record child : Record.parseRecords(data, 0, data.length)) {
					if (child instanceof MixedValueRecord) {
						MixedValueRecord atom = (MixedValueRecord) child;
						placeholder = new PlaceholderInfo(placeholderType(atom.getFlags()), atom.getValue());
					}
				}
			}
		}
		if (fsp == null) {
			return null;
		}
		TextShape.Builder builder = new TextShape.Builder(new EntryKey(fsp.getShapeId()), "Shape " + fsp.getShapeId());
		ShapeGeometry geometry = new ShapeGeometry();
		if (anchor != null) {
			byte[] a = anchor.getData();
			if (anchor.getRecordId() == CLIENT_ANCHOR && a.length == 8) {
				int top = ByteReader.readShort(a, 0);
				int left = ByteReader.readShort(a, 2);
				geometry.setBounds(left, top, ByteReader.readShort(a, 4) - left, ByteReader.readShort(a, 6) - top);
			} else if (a.length >= 16) {
				boolean client = anchor.getRecordId() == CLIENT_ANCHOR;
				int top = ByteReader.readInt(a, client ? 0 : 4);
				int left = ByteReader.readInt(a, client ? 4 : 0);
				int right = ByteReader.readInt(a, 8);
				int bottom = ByteReader.readInt(a, 12);
				geometry.setBounds(left, top, right - left, bottom - top);
			}
		}
		builder.setGeometry(geometry);
		builder.setPlaceholderInfo(placeholder);
		builder.setFillProperties(fillProperties(options));
		builder.setText(text);
		return builder.buildText(context);
	}

	/**
	 * The placeholder type of an OEPlaceholderAtom's placement id.
	 */
	private static ElementKey placeholderType(int placementId) {
		switch (placementId) {
		case 1:
		case 13:
			return new ElementKey("title");
		case 3:
		case 15:
			return new ElementKey("ctrTitle");
		case 4:
		case 16:
			return new ElementKey("subTitle");
		case 7:
			return new ElementKey("dt");
		case 8:
			return new ElementKey("sldNum");
		case 9:
			return new ElementKey("ftr");
		default:
			return new ElementKey("body");
		}
	}

	/**
	 * Fill and line from the shape's OfficeArt properties: fillColor (0x0181), lineColor (0x01C0),
	 * lineWidth (0x01CB), and the fFilled and fLine bits of the fill (0x01BF) and line (0x01FF)
	 * boolean properties.
	 */
	private static FillProperties fillProperties(DrawingRecord options) {
		FillProperties properties = new FillProperties();
		if (options == null) {
			return properties;
		}
		byte[] data = options.getData();
		Integer fillColor = null;
		Integer lineColor = null;
		int lineWidth = 9525;
		boolean filled = false;
		boolean line = false;
		for (int i = 0; i < options.getInstance() && 6 * i + 6 <= data.length; i++) {
			int pid = ByteReader.readUShort(data, 6 * i) & 0x3FFF;
			int value = ByteReader.readInt(data, 6 * i + 2);
			if (pid == 0x0181) {
				fillColor = value;
			} else if (pid == 0x01C0) {
				lineColor = value;
			} else if (pid == 0x01CB) {
				lineWidth = value;
			} else if (pid == 0x01BF) {
				filled = (value & 0x100010) == 0x100010;
			} else if (pid == 0x01FF) {
				line = (value & 0x80008) == 0x80008;
			}
		}
		if (filled && fillColor != null) {
			properties.setFill(new SolidFill(color(fillColor)));
		}
		if (line && lineColor != null) {
			// Line widths are in EMUs, 1587.5 to the master unit.
			properties.setLine(color(lineColor), lineWidth / 1587.5f);
		}
		return properties;
	}

	/**
	 * An OfficeArtCOLORREF: red, green, blue, then flags whose 0x08 bit makes red an index into
	 * the color scheme.
	 */
	private static ColorValue color(int value) {
		int red = value & 0xff;
		if ((value & 0x08000000) != 0) {
			ThemeColorSlot[] slots = { ThemeColorSlot.Light1, ThemeColorSlot.Dark1, ThemeColorSlot.Dark2,
					ThemeColorSlot.Accent2, ThemeColorSlot.Light2, ThemeColorSlot.Accent1, ThemeColorSlot.Hyperlink,
					ThemeColorSlot.HyperlinkFollowed };
			return ColorValue.scheme(slots[Math.min(red, slots.length - 1)]);
		}
		return ColorValue.rgb((red << 16) | (value & 0xff00) | ((value >> 16) & 0xff));
	}
}
