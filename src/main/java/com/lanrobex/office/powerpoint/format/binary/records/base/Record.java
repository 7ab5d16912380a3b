/*
 * Decodes the records of the binary format from a byte array. create reads one header, clamps the
 * body size to the bytes left in the array and picks the record class by the record type; a type
 * with no class of its own becomes a generic container or atom, chosen by the version nibble.
 * parseRecords walks a run of sibling records, stepping over each header and body. The generic
 * container's constructor calls parseRecords on its own body, so the two methods recurse down
 * through the nesting of containers. Subclass constructors fill the decoded header fields by
 * calling readHeader.
 */
package com.lanrobex.office.powerpoint.format.binary.records.base;

import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetDisplayAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetExtensionAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetFormatAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetOptionsAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetPropertiesAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetSettingsAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetStateAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.base.PlaceholderRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;
import com.lanrobex.office.powerpoint.format.ppt.records.crypt.EntryTableRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.crypt.FlagRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.crypt.MixedValueRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.crypt.SingleIntRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.misc.SlotRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.sheet.ContainerRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.sheet.RangeRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeEntry;
import com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeOptionsRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeTreeContainer;
import com.lanrobex.office.powerpoint.format.ppt.records.sheet.TableContainer;
import com.lanrobex.office.powerpoint.format.ppt.records.sheet.TextAnchorRecord;
import com.lanrobex.office.powerpoint.reader.ppt.record.document.DocumentContainer;
import com.lanrobex.office.powerpoint.reader.ppt.record.document.sound.SoundCollectionAtom;
import com.lanrobex.office.powerpoint.reader.ppt.record.document.sound.SoundCollectionContainer;
import com.lanrobex.office.powerpoint.reader.ppt.record.document.sound.SoundContainer;
import com.lanrobex.office.powerpoint.reader.ppt.record.exobject.ExOleObjStorage;
import com.lanrobex.office.powerpoint.reader.ppt.record.slide.HandoutContainer;
import com.lanrobex.office.powerpoint.reader.ppt.record.slide.NotesContainer;
import com.lanrobex.office.powerpoint.reader.ppt.record.slide.SlideContainer;
import com.lanrobex.office.powerpoint.records.UuidRecord;
import com.lanrobex.office.powerpoint.records.misc.ChildArrayRecord;
import com.lanrobex.office.powerpoint.records.misc.ChildArrayRecordB;
import com.lanrobex.office.powerpoint.records.misc.ChildArrayRecordC;
import com.lanrobex.office.powerpoint.records.misc.EntryListRecord;
import com.lanrobex.office.powerpoint.records.misc.HeaderAtom;
import com.lanrobex.office.powerpoint.records.misc.IntPairRecord;
import com.lanrobex.office.powerpoint.records.misc.ShapeContainer;
import com.lanrobex.office.powerpoint.records.misc.StyleAtom;
import com.lanrobex.office.powerpoint.records.misc.TextAtom;
import com.lanrobex.office.powerpoint.records.misc.TypedIntRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.data.text.TextRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.data.options.OptionDataRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.LayoutAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.graphics.TransformRecord;
import com.lanrobex.office.powerpoint.records.misc.PrimaryBodyAtom;
import com.lanrobex.office.powerpoint.records.misc.SecondaryBodyAtom;
import com.lanrobex.office.powerpoint.records.misc.TertiaryBodyAtom;
import com.lanrobex.office.powerpoint.records.misc.SlideAtom;
import com.lanrobex.office.powerpoint.records.misc.SlideShowAtom;
import com.lanrobex.office.powerpoint.records.misc.AttrAtom;
import com.lanrobex.office.powerpoint.records.misc.BodyAtom;
import com.lanrobex.office.powerpoint.records.misc.InfoAtom;
import com.lanrobex.office.powerpoint.records.misc.FlagsAtom;
import com.lanrobex.office.powerpoint.records.misc.GroupRecord;
import com.lanrobex.office.powerpoint.records.misc.ExtensionRecord;
import com.lanrobex.office.powerpoint.records.misc.TrailerRecord;
import com.lanrobex.office.powerpoint.records.misc.BindAtom;
import com.lanrobex.office.powerpoint.format.binary.records.shape.ShapeAtom;
import com.lanrobex.office.powerpoint.format.binary.records.indexed.IndexedRecord;
import com.lanrobex.office.util.ByteReader;

import java.util.ArrayList;

/**
 * One record of the PowerPoint binary format: an 8-byte header (recVer in the low 4 bits and
 * recInstance in the high 12 bits of the first little-endian short, then recType as a short and
 * recLen as an int) followed by recLen bytes of body. A recVer of 0xF marks a container whose body
 * is a list of records.
 */
public abstract class Record {
	/**
	 * The low 4 bits of the first header short, so 0 to 15. For a type with no class of its own,
	 * create treats 0xF as the container mark.
	 */
	private int version;
	/**
	 * The upper 12 bits of the first short. When readUShort yields at most 0xFFFF this is 0 to
	 * 4095, so the cast to short never makes it negative.
	 */
	private short instance;
	/**
	 * Read as an unsigned short, and compared with the TYPE constants in create.
	 */
	private int type;
	/**
	 * The body length exactly as stored, not clamped. It can be negative, or larger than the bytes
	 * that follow, which is why parseRecords checks it before stepping over it.
	 */
	private int length;

	/**
	 * Decodes the 8-byte header at offset, and the caller must make sure those 8 bytes exist.
	 * Example: a first short of 0x0A5F gives version 0xF and instance 0xA5.
	 */
	protected void readHeader(byte[] data, int offset) {
		int verAndInstance = ByteReader.readUShort(data, offset);
		this.version = verAndInstance & 0xF;
		// The unsigned shift drops the four version bits and keeps all twelve instance bits.
		this.instance = (short) (verAndInstance >>> 4);
		this.type = ByteReader.readUShort(data, offset + 2);
		// Kept signed, so a stored length with its top bit set reads as negative.
		this.length = ByteReader.readInt(data, offset + 4);
	}

	public final int getVersion() {
		return version;
	}

	public final short getInstance() {
		return instance;
	}

	public final int getType() {
		return type;
	}

	/**
	 * The body length, without the 8-byte header.
	 */
	public final int getLength() {
		return length;
	}

	/**
	 * Reads the records that follow each other in length bytes from offset. A record whose header
	 * runs past the end stops the list.
	 */
	public static Record[] parseRecords(byte[] data, int offset, int length) {
		ArrayList<Record> list = new ArrayList<Record>();
		// Clamping the end to the array means a declared range that runs past the data only reads
		// the bytes that exist.
		int end = Math.min(offset + length, data.length);
		// Loops only while a whole header fits, so a tail of fewer than 8 bytes is ignored.
		while (offset + 8 <= end) {
			// create clamps the record's own size to the array, so the record is built even when
			// its declared length overruns the range.
			Record record = create(data, offset);
			// The record is added before its length is checked, so an overrunning last record
			// still appears in the list.
			list.add(record);
			int recordLength = record.getLength();
			// A negative length, or one past end, stops the walk because no real next header could
			// follow it. Comparing against end - offset - 8 rather than adding the length to
			// offset also keeps a huge length from overflowing. Example: with end 20, a record at
			// 12 declaring 4 has 0 bytes left after its header, so it is listed and the loop
			// stops.
			if (recordLength < 0 || recordLength > end - offset - 8) {
				break;
			}
			// Moves to the next sibling's header. Example: a record at 0 with length 4 moves
			// offset to 12.
			offset += 8 + recordLength;
		}
		// An empty or too-short range gives an empty array, never null.
		return list.toArray(new Record[list.size()]);
	}

	/**
	 * Creates the record whose header starts at offset, as the class its record type names; a
	 * type without a class of its own becomes a plain container or atom.
	 */
	public static Record create(byte[] data, int offset) {
		// The header is decoded here only to choose the class and the size. SimpleAtom and
		// RecordContainer read it again through readHeader.
		int verAndInstance = ByteReader.readUShort(data, offset);
		int type = ByteReader.readUShort(data, offset + 2);
		// size is the header plus the body, with the body clamped to between 0 and the bytes left
		// in the array. Example: with an array of 100 and a record at 80 declaring 50, the body is
		// min(50, 12) = 12, giving a size of 20. A negative length gives a size of 8.
		int size = 8 + Math.max(0, Math.min(ByteReader.readInt(data, offset + 4), data.length - offset - 8));
		// Case labels must be distinct constants, so a new class whose TYPE equals one already
		// listed here will not compile into this switch.
		switch (type) {
		case DocumentContainer.TYPE:
			return new DocumentContainer(data, offset, size);
		case SlideContainer.TYPE:
			return new SlideContainer(data, offset, size);
		case NotesContainer.TYPE:
			return new NotesContainer(data, offset, size);
		case HandoutContainer.TYPE:
			return new HandoutContainer(data, offset, size);
		case ShapeTreeContainer.TYPE:
			return new ShapeTreeContainer(data, offset, size);
		case TableContainer.TYPE:
			return new TableContainer(data, offset, size);
		case ShapeOptionsRecord.TYPE:
			return new ShapeOptionsRecord(data, offset, size);
		// Two classes named ShapeRecord live in different packages. This one, from the sheet
		// package, is written out in full; the misc one appears near the end of the switch.
		case com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeRecord.TYPE:
			return new com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeRecord(data, offset, size);
		case ContainerRecord.TYPE:
			return new ContainerRecord(data, offset, size);
		case TextAnchorRecord.TYPE:
			return new TextAnchorRecord(data, offset, size);
		// The sheet package's IntPairRecord is written out in full because the plain IntPairRecord
		// a few cases below is the imported misc class.
		case com.lanrobex.office.powerpoint.format.ppt.records.sheet.IntPairRecord.TYPE:
			return new com.lanrobex.office.powerpoint.format.ppt.records.sheet.IntPairRecord(data, offset, size);
		case RangeRecord.TYPE:
			return new RangeRecord(data, offset, size);
		case EntryTableRecord.TYPE:
			return new EntryTableRecord(data, offset, size);
		case FlagRecord.TYPE:
			return new FlagRecord(data, offset, size);
		case MixedValueRecord.TYPE:
			return new MixedValueRecord(data, offset, size);
		case SingleIntRecord.TYPE:
			return new SingleIntRecord(data, offset, size);
		case ChildArrayRecord.TYPE:
			return new ChildArrayRecord(data, offset, size);
		case ChildArrayRecordB.TYPE:
			return new ChildArrayRecordB(data, offset, size);
		case ChildArrayRecordC.TYPE:
			return new ChildArrayRecordC(data, offset, size);
		case ShapeContainer.TYPE:
			return new ShapeContainer(data, offset, size);
		case EntryListRecord.TYPE:
			return new EntryListRecord(data, offset, size);
		case TypedIntRecord.TYPE:
			return new TypedIntRecord(data, offset, size);
		case IntPairRecord.TYPE:
			return new IntPairRecord(data, offset, size);
		case PlaceholderRecord.TYPE:
			return new PlaceholderRecord(data, offset, size);
		case ShapeEntry.TYPE:
			return new ShapeEntry(data, offset, size);
		case SlotRecord.TYPE:
			return new SlotRecord(data, offset, size);
		case HeaderAtom.TYPE:
			return new HeaderAtom(data, offset, size);
		// Both record types go to the same class.
		case TextAtom.TYPE:
		case TextAtom.TYPE_BYTES:
			return new TextAtom(data, offset, size);
		case StyleAtom.TYPE:
			return new StyleAtom(data, offset, size);
		case SoundCollectionContainer.TYPE:
			return new SoundCollectionContainer(data, offset, size);
		case SoundCollectionAtom.TYPE:
			return new SoundCollectionAtom(data, offset, size);
		case SoundContainer.TYPE:
			return new SoundContainer(data, offset, size);
		case ExOleObjStorage.TYPE:
			return new ExOleObjStorage(data, offset, size);
		case UuidRecord.TYPE:
			return new UuidRecord(data, offset, size);
		case SheetSettingsAtom.TYPE:
			return new SheetSettingsAtom(data, offset, size);
		case SheetOptionsAtom.TYPE:
			return new SheetOptionsAtom(data, offset, size);
		case SheetPropertiesAtom.TYPE:
			return new SheetPropertiesAtom(data, offset, size);
		case SheetFormatAtom.TYPE:
			return new SheetFormatAtom(data, offset, size);
		case SheetDisplayAtom.TYPE:
			return new SheetDisplayAtom(data, offset, size);
		case SheetStateAtom.TYPE:
			return new SheetStateAtom(data, offset, size);
		case SheetExtensionAtom.TYPE:
			return new SheetExtensionAtom(data, offset, size);
		case TextRecord.TYPE:
			return new TextRecord(data, offset, size);
		case OptionDataRecord.TYPE:
			return new OptionDataRecord(data, offset, size);
		case LayoutAtom.TYPE:
			return new LayoutAtom(data, offset, size);
		case TransformRecord.TYPE:
			return new TransformRecord(data, offset, size);
		case PrimaryBodyAtom.TYPE:
			return new PrimaryBodyAtom(data, offset, size);
		case SecondaryBodyAtom.TYPE:
			return new SecondaryBodyAtom(data, offset, size);
		case TertiaryBodyAtom.TYPE:
			return new TertiaryBodyAtom(data, offset, size);
		case SlideAtom.TYPE:
			return new SlideAtom(data, offset, size);
		case SlideShowAtom.TYPE:
			return new SlideShowAtom(data, offset, size);
		case AttrAtom.TYPE:
			return new AttrAtom(data, offset, size);
		case BodyAtom.TYPE:
			return new BodyAtom(data, offset, size);
		case InfoAtom.TYPE:
			return new InfoAtom(data, offset, size);
		case FlagsAtom.TYPE:
			return new FlagsAtom(data, offset, size);
		case GroupRecord.TYPE:
			return new GroupRecord(data, offset, size);
		case ExtensionRecord.TYPE:
			return new ExtensionRecord(data, offset, size);
		case TrailerRecord.TYPE:
			return new TrailerRecord(data, offset, size);
		case BindAtom.TYPE:
			return new BindAtom(data, offset, size);
		case ShapeAtom.TYPE:
			return new ShapeAtom(data, offset, size);
		case IndexedRecord.TYPE:
			return new IndexedRecord(data, offset, size);
		// The misc package's ShapeRecord, for a type distinct from the sheet one above.
		case com.lanrobex.office.powerpoint.records.misc.ShapeRecord.TYPE:
			return new com.lanrobex.office.powerpoint.records.misc.ShapeRecord(data, offset, size);
		// A type without a class of its own still yields a record, so no type is rejected here.
		default:
			// The version nibble decides. A value of 0xF parses the body as child records;
			// anything else keeps the body as raw bytes.
			if ((verAndInstance & 0xF) == 0xF) {
				// Recurses through parseRecords on the body, so the nesting depth follows the
				// data.
				return new RecordContainer(data, offset, size);
			}
			// Copies the clamped body, so its data array has size - 8 bytes.
			return new SimpleAtom(data, offset, size);
		}
	}
}
