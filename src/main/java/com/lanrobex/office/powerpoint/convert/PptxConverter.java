/*
 * Converts an Open XML presentation package in two passes that share the `parts` cache. `extract`
 * opens the zip, orders the slide parts by the presentation's `sldIdLst`, then follows each
 * slide's relationships to its layout, master and theme, parsing each part once. The later `build`
 * pass (`writeSlides`) reads only that cache, so it needs `extract` to have run first. It makes
 * one master per master part and one layout per layout part, reused across slides, then adds the
 * slides in list order.
 */
package com.lanrobex.office.powerpoint.convert;

import com.lanrobex.office.powerpoint.OutputEntry;
import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.extract.ExtractedOutput;
import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;
import com.lanrobex.office.powerpoint.model.SlideLoader;
import com.lanrobex.office.powerpoint.model.ThemeColorSlot;
import com.lanrobex.office.powerpoint.properties.ColorValue;
import com.lanrobex.office.powerpoint.properties.FillProperties;
import com.lanrobex.office.powerpoint.properties.PlaceholderInfo;
import com.lanrobex.office.powerpoint.properties.ShapeGeometry;
import com.lanrobex.office.powerpoint.properties.SolidFill;
import com.lanrobex.office.powerpoint.properties.values.ElementKey;
import com.lanrobex.office.powerpoint.reader.pptx.ThemeSaxHandler;
import com.lanrobex.office.powerpoint.reader.pptx.XmlElementHandler;
import com.lanrobex.office.powerpoint.reader.pptx.XmlNode;
import com.lanrobex.office.powerpoint.shapes.GroupShapeBase;
import com.lanrobex.office.powerpoint.shapes.GroupShapeBuilder;
import com.lanrobex.office.powerpoint.shapes.LenientGroupBuilder;
import com.lanrobex.office.powerpoint.shapes.ShapeFillRef;
import com.lanrobex.office.powerpoint.shapes.TextShape;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.styles.Slide;
import com.lanrobex.office.powerpoint.styles.SlideMaster;
import com.lanrobex.office.powerpoint.styles.StyleBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a PowerPoint Open XML package (.pptx): the presentation part gives the slide size and the
 * slides in order, each slide its layout, each layout its master, each master its theme; the
 * shape trees give the shapes with their placeholder, position, fill, line and text.
 */
final class PptxConverter extends Converter {
	private final File file;
	/**
	 * Parsed XML of every part read so far, keyed by its zip path; this includes the `.rels`
	 * parts, which `target` looks up again when building output.
	 */
	private final Map<String, XmlNode> parts = new HashMap<String, XmlNode>();
	private XmlNode presentation;
	/**
	 * Slide part paths in the order of the slide id list; ids with no matching relationship are
	 * left out.
	 */
	private final List<String> slideParts = new ArrayList<String>();

	PptxConverter(File file) {
		this.file = file;
	}

	@Override
	protected void extract(PresentationContext context, SlideLoader loader) throws Exception {
		ZipFile zip = new ZipFile(file);
		try {
			presentation = read(zip, "ppt/presentation.xml", new XmlElementHandler());
			// This map holds both relationship Ids and type words, so the slide ids below are
			// looked up by Id.
			Map<String, String> rels = relationships(zip, "ppt/presentation.xml");
			XmlNode list = presentation.getChild("sldIdLst");
			if (list != null) {
				for (XmlNode id : list.getChildren()) {
					String part = rels.get(id.getAttribute("id"));
					if (part != null) {
						slideParts.add(part);
					}
				}
			}
			for (String slide : slideParts) {
				// Checked once per slide, so a cancel stops the walk between slides.
				checkCancelled();
				read(zip, slide, new XmlElementHandler());
				// A slide with no layout relationship stays cached, but `writeSlides` later skips
				// it, because `target` finds no layout for it.
				String layout = relationships(zip, slide).get("slideLayout");
				if (layout == null) {
					continue;
				}
				// Because `read` caches by path, a layout, master or theme shared by many slides
				// is parsed only once.
				read(zip, layout, new XmlElementHandler());
				String master = relationships(zip, layout).get("slideMaster");
				if (master != null) {
					read(zip, master, new XmlElementHandler());
					String theme = relationships(zip, master).get("theme");
					if (theme != null) {
						read(zip, theme, new ThemeSaxHandler());
					}
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Returns the cached node if the part was read before, whatever handler is passed. A part
	 * absent from the zip throws, which ends `extract`; the `finally` there still closes the zip.
	 */
	private XmlNode read(ZipFile zip, String part, XmlElementHandler handler) throws IOException {
		XmlNode node = parts.get(part);
		if (node == null) {
			ZipEntry entry = zip.getEntry(part);
			if (entry == null) {
				throw new IOException("Missing part " + part);
			}
			InputStream in = zip.getInputStream(entry);
			try {
				node = XmlElementHandler.parse(in, handler);
			} finally {
				in.close();
			}
			parts.put(part, node);
		}
		return node;
	}

	/**
	 * The targets of a part's relationships, by id and by the last word of their type
	 * (slideLayout, slideMaster, theme...), resolved against the part's folder.
	 */
	private Map<String, String> relationships(ZipFile zip, String part) throws IOException {
		// For `ppt/slides/slide1.xml` the folder is `ppt/slides/` and the rels part is
		// `ppt/slides/_rels/slide1.xml.rels`.
		int slash = part.lastIndexOf('/');
		String folder = part.substring(0, slash + 1);
		String relsPart = folder + "_rels/" + part.substring(slash + 1) + ".rels";
		Map<String, String> targets = new HashMap<String, String>();
		// A part with no rels part gives an empty map, so the walk from it stops there.
		if (zip.getEntry(relsPart) == null) {
			return targets;
		}
		XmlNode rels = read(zip, relsPart, new XmlElementHandler());
		for (XmlNode rel : rels.getChildren()) {
			String target = resolve(folder, rel.getAttribute("Target"));
			targets.put(rel.getAttribute("Id"), target);
			String type = rel.getAttribute("Type");
			// The type word is the text after the last slash of the relationship type, such as
			// `slideLayout`; when several relationships share a type, the first one wins.
			if (type != null && !targets.containsKey(type.substring(type.lastIndexOf('/') + 1))) {
				targets.put(type.substring(type.lastIndexOf('/') + 1), target);
			}
		}
		return targets;
	}

	private static String resolve(String folder, String target) {
		// A target starting with a slash is relative to the package root.
		if (target.startsWith("/")) {
			return target.substring(1);
		}
		String path = folder + target;
		// Each `/../` removes the folder before it. Folder `ppt/slides/` plus
		// `../slideLayouts/slideLayout1.xml` finds `/../` at index 10, cuts back to the slash at
		// 3, and gives `ppt/slideLayouts/slideLayout1.xml`.
		while (path.contains("/../")) {
			int up = path.indexOf("/../");
			int start = path.lastIndexOf('/', up - 1);
			path = path.substring(0, start + 1) + path.substring(up + 4);
		}
		return path;
	}

	@Override
	public ExtractedOutput createOutput() {
		return new ExtractedOutput() {
			@Override
			protected void build(OutputEntry entry, SlideLoader loader) {
				// The loader goes unused; everything comes from the parts cached by `extract`.
				writeSlides(entry);
			}
		};
	}

	private void writeSlides(OutputEntry entry) {
		PresentationContext context = entry.getContext();
		entry.setRecords(documentRecords());
		Map<String, SlideMaster> masters = new HashMap<String, SlideMaster>();
		Map<String, Slide> layouts = new HashMap<String, Slide>();
		for (String slidePart : slideParts) {
			String layoutPart = target(slidePart, "slideLayout");
			String masterPart = layoutPart != null ? target(layoutPart, "slideMaster") : null;
			// A slide whose layout or master was never found or read is skipped, producing no
			// slide.
			if (masterPart == null || parts.get(masterPart) == null || parts.get(layoutPart) == null) {
				continue;
			}
			// Masters are keyed by part path, so slides sharing a master part share one
			// `SlideMaster` and its key.
			SlideMaster master = masters.get(masterPart);
			if (master == null) {
				StyleBuilder theme = new StyleBuilder();
				String themePart = target(masterPart, "theme");
				XmlNode scheme = themePart != null && parts.get(themePart) != null ? parts.get(themePart).find("clrScheme") : null;
				if (scheme != null) {
					// Index `i` picks `ThemeColorSlot.values()[i]`, so this order must match the
					// enum's declaration order. A color that is missing or unreadable leaves its
					// slot unset.
					String[] names = { "dk1", "lt1", "dk2", "lt2", "accent1", "accent2", "accent3", "accent4", "accent5",
							"accent6", "hlink", "folHlink" };
					for (int i = 0; i < names.length; i++) {
						ColorValue color = color(scheme.getChild(names[i]));
						if (color != null) {
							theme.applyThemeColor(ThemeColorSlot.values()[i], color);
						}
					}
				}
				XmlNode node = parts.get(masterPart);
				EntryKey key = entry.newKey(PresentationContext.masterKey);
				master = new SlideMaster(key, shapeTree(context, node), background(context, node), theme.build(context));
				entry.putMaster(key, master);
				masters.put(masterPart, master);
			}
			Slide layout = layouts.get(layoutPart);
			if (layout == null) {
				XmlNode node = parts.get(layoutPart);
				EntryKey key = entry.newKey(PresentationContext.masterKey);
				// A layout shows master shapes unless `showMasterSp` is exactly "0"; a missing
				// attribute counts as shown.
				layout = Slide.layout(key, shapeTree(context, node), background(context, node), master,
						!"0".equals(node.getAttribute("showMasterSp")));
				entry.putLayout(key, layout);
				layouts.put(layoutPart, layout);
			}
			XmlNode node = parts.get(slidePart);
			entry.addSlide(Slide.slide(entry.newKey(PresentationContext.masterKey), shapeTree(context, node),
					background(context, node), layout, !"0".equals(node.getAttribute("showMasterSp"))));
		}
	}

	/**
	 * Reads only rels parts already in the cache, so this returns null for any part whose
	 * relationships `extract` did not load.
	 */
	private String target(String part, String type) {
		int slash = part.lastIndexOf('/');
		XmlNode rels = parts.get(part.substring(0, slash + 1) + "_rels/" + part.substring(slash + 1) + ".rels");
		if (rels == null) {
			return null;
		}
		for (XmlNode rel : rels.getChildren()) {
			String relType = rel.getAttribute("Type");
			if (relType != null && relType.endsWith("/" + type)) {
				return resolve(part.substring(0, slash + 1), rel.getAttribute("Target"));
			}
		}
		return null;
	}

	/**
	 * A container holding a document atom with the slide size (EMUs made master units) and the
	 * first slide number, for the record reader.
	 */
	private RecordContainer documentRecords() {
		// Dividing EMUs by 1587.5 gives master units. A `cx` of 9144000 gives 5760 and a `cy` of
		// 6858000 gives 4320, the sizes used when `sldSz` is missing.
		XmlNode size = presentation.getChild("sldSz");
		int width = size != null ? (int) (Long.parseLong(size.getAttribute("cx")) / 1587.5) : 5760;
		int height = size != null ? (int) (Long.parseLong(size.getAttribute("cy")) / 1587.5) : 4320;
		String first = presentation.getAttribute("firstSlideNum");
		// Holds an 8-byte container header (type 1000, length 48), then an 8-byte atom header
		// (type 1001, length 40), then the atom's 40 data bytes.
		byte[] bytes = new byte[8 + 8 + 40];
		header(bytes, 0, 0xF, 1000, 48);
		header(bytes, 8, 1, 1001, 40);
		putInt(bytes, 16, width);
		putInt(bytes, 20, height);
		int firstSlide = first != null ? Integer.parseInt(first) : 1;
		// The first slide number is written as a little-endian 16-bit value at byte 32 of the atom
		// data; higher bits are dropped.
		bytes[16 + 32] = (byte) firstSlide;
		bytes[16 + 33] = (byte) (firstSlide >> 8);
		return new RecordContainer(bytes, 0, bytes.length);
	}

	/**
	 * Writes the version into the first byte, leaving the instance zero, then the 16-bit type and
	 * 32-bit length, all little-endian.
	 */
	private static void header(byte[] bytes, int offset, int version, int type, int length) {
		bytes[offset] = (byte) version;
		bytes[offset + 2] = (byte) type;
		bytes[offset + 3] = (byte) (type >> 8);
		putInt(bytes, offset + 4, length);
	}

	private static void putInt(byte[] bytes, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			bytes[offset + i] = (byte) (value >> (8 * i));
		}
	}

	/**
	 * Only a solid background color is taken; any other background, or none, gives null.
	 */
	private static ShapeFillRef background(PresentationContext context, XmlNode sheet) {
		XmlNode bg = sheet.find("bgPr");
		ColorValue color = bg != null ? color(bg.getChild("solidFill")) : null;
		if (color == null) {
			return null;
		}
		ShapeFillRef fill = new ShapeFillRef(context, false);
		fill.setFillValue(new SolidFill(color));
		return fill;
	}

	private static GroupShapeBase shapeTree(PresentationContext context, XmlNode sheet) {
		GroupShapeBuilder tree = new LenientGroupBuilder(new EntryKey(0), "tree");
		XmlNode spTree = sheet.find("spTree");
		if (spTree != null) {
			addShapes(context, spTree, tree);
		}
		return tree.buildGroup(context);
	}

	/**
	 * Nested groups are flattened into the one target. Their child shapes keep their own offsets,
	 * with no group transform applied, and child elements other than `sp` and `grpSp` are ignored.
	 */
	private static void addShapes(PresentationContext context, XmlNode group, GroupShapeBuilder target) {
		for (XmlNode child : group.getChildren()) {
			if ("grpSp".equals(child.getName())) {
				addShapes(context, child, target);
			} else if ("sp".equals(child.getName())) {
				target.addChild(shape(context, child));
			}
		}
	}

	private static TextShape shape(PresentationContext context, XmlNode sp) {
		XmlNode cNvPr = sp.find("cNvPr");
		// The shape key is 0 when `cNvPr` or its id is missing.
		long id = cNvPr != null && cNvPr.getAttribute("id") != null ? Long.parseLong(cNvPr.getAttribute("id")) : 0;
		TextShape.Builder builder = new TextShape.Builder(new EntryKey(id), cNvPr != null ? cNvPr.getAttribute("name") : null);
		XmlNode ph = sp.find("ph");
		if (ph != null) {
			String type = ph.getAttribute("type");
			String idx = ph.getAttribute("idx");
			// A placeholder with no type counts as body; its index stays null when absent.
			builder.setPlaceholderInfo(new PlaceholderInfo(new ElementKey(type != null ? type : "body"),
					idx != null ? Integer.valueOf(idx) : null));
		}
		ShapeGeometry geometry = new ShapeGeometry();
		XmlNode spPr = sp.getChild("spPr");
		XmlNode xfrm = spPr != null ? spPr.getChild("xfrm") : null;
		// Bounds are set only when both `off` and `ext` are present; otherwise the geometry stays
		// at its defaults.
		if (xfrm != null && xfrm.getChild("off") != null && xfrm.getChild("ext") != null) {
			geometry.setBounds(emu(xfrm.getChild("off"), "x"), emu(xfrm.getChild("off"), "y"),
					emu(xfrm.getChild("ext"), "cx"), emu(xfrm.getChild("ext"), "cy"));
		}
		builder.setGeometry(geometry);
		FillProperties fill = new FillProperties();
		if (spPr != null) {
			ColorValue color = color(spPr.getChild("solidFill"));
			if (color != null) {
				fill.setFill(new SolidFill(color));
			}
			XmlNode ln = spPr.getChild("ln");
			ColorValue lineColor = ln != null ? color(ln.getChild("solidFill")) : null;
			if (lineColor != null) {
				// A line is added only when `ln` has a readable solid color. A width of 12700 EMU
				// gives 8 units; a missing width gives 6.
				fill.setLine(lineColor, ln.getAttribute("w") != null ? Long.parseLong(ln.getAttribute("w")) / 1587.5f : 6f);
			}
		}
		builder.setFillProperties(fill);
		XmlNode body = sp.getChild("txBody");
		if (body != null) {
			StringBuilder text = new StringBuilder();
			float size = 0;
			ColorValue color = null;
			Integer alignment = null;
			boolean bold = false;
			// Paragraphs are joined with newlines, and `br` elements add more. Alignment comes
			// from the first paragraph that sets `algn`; values other than `ctr` and `r` map to
			// left.
			for (XmlNode p : body.getChildren()) {
				if (!"p".equals(p.getName())) {
					continue;
				}
				if (text.length() > 0) {
					text.append('\n');
				}
				XmlNode pPr = p.getChild("pPr");
				if (alignment == null && pPr != null && pPr.getAttribute("algn") != null) {
					String algn = pPr.getAttribute("algn");
					alignment = "ctr".equals(algn) ? TextShape.ALIGN_CENTER : "r".equals(algn) ? TextShape.ALIGN_RIGHT : TextShape.ALIGN_LEFT;
				}
				for (XmlNode run : p.getChildren()) {
					if ("r".equals(run.getName()) || "fld".equals(run.getName())) {
						XmlNode t = run.getChild("t");
						text.append(t != null ? t.getText() : "");
						XmlNode rPr = run.getChild("rPr");
						// Size and bold come from the first run that has `sz`; an `sz` of 1800
						// gives 18. A size of 0 means no run set one.
						if (rPr != null && size == 0 && rPr.getAttribute("sz") != null) {
							size = Integer.parseInt(rPr.getAttribute("sz")) / 100f;
							bold = "1".equals(rPr.getAttribute("b"));
						}
						// The color comes from the first run whose `rPr` holds a readable solid
						// color; later runs are not consulted.
						if (rPr != null && color == null) {
							color = color(rPr.getChild("solidFill"));
						}
					} else if ("br".equals(run.getName())) {
						text.append('\n');
					}
				}
			}
			builder.setText(text.length() > 0 ? text.toString() : null);
			builder.setTextStyle(size, color, alignment, bold);
		}
		return builder.buildText(context);
	}

	/**
	 * A missing attribute gives 0; 914400 EMU gives 576 units.
	 */
	private static float emu(XmlNode node, String attribute) {
		String value = node.getAttribute(attribute);
		return value != null ? Long.parseLong(value) / 1587.5f : 0;
	}

	/**
	 * The color of a solidFill or scheme entry: srgbClr, sysClr (its last color) or schemeClr.
	 */
	private static ColorValue color(XmlNode node) {
		if (node == null) {
			return null;
		}
		XmlNode srgb = node.getChild("srgbClr");
		if (srgb != null && srgb.getAttribute("val") != null) {
			// The hex value is parsed as RGB, so "FF0000" gives 0xFF0000.
			return ColorValue.rgb(Integer.parseInt(srgb.getAttribute("val"), 16));
		}
		XmlNode sys = node.getChild("sysClr");
		if (sys != null && sys.getAttribute("lastClr") != null) {
			return ColorValue.rgb(Integer.parseInt(sys.getAttribute("lastClr"), 16));
		}
		XmlNode scheme = node.getChild("schemeClr");
		if (scheme != null) {
			String val = scheme.getAttribute("val");
			// `tx1`/`bg1` and `tx2`/`bg2` map to the same slots as `dk1`/`lt1` and `dk2`/`lt2`.
			if ("tx1".equals(val) || "dk1".equals(val)) {
				return ColorValue.scheme(ThemeColorSlot.Dark1);
			} else if ("bg1".equals(val) || "lt1".equals(val)) {
				return ColorValue.scheme(ThemeColorSlot.Light1);
			} else if ("tx2".equals(val) || "dk2".equals(val)) {
				return ColorValue.scheme(ThemeColorSlot.Dark2);
			} else if ("bg2".equals(val) || "lt2".equals(val)) {
				return ColorValue.scheme(ThemeColorSlot.Light2);
			} else if (val != null && val.startsWith("accent") && val.length() == 7) {
				return ColorValue.scheme(ThemeColorSlot.valueOf("Accent" + val.charAt(6)));
			} else if ("hlink".equals(val)) {
				return ColorValue.scheme(ThemeColorSlot.Hyperlink);
			} else if ("folHlink".equals(val)) {
				return ColorValue.scheme(ThemeColorSlot.HyperlinkFollowed);
			}
		}
		return null;
	}
}
