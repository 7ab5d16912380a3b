/*
 * Parses a binary .ppt file in a fixed order. parse copies the needed streams into DocumentStreams
 * and reads the current user atom. It then follows the chain of user edits back from the newest,
 * merges their persist directories into one id-to-offset map, and turns each referenced record and
 * each picture into elements added to the SlideLoader. The setters for the temp-file host,
 * document reader and loader must all be called before parse, which otherwise does nothing.
 * Because the stream bytes and the last path are static, reset must run before the same path is
 * parsed again, and documentReader.checkCancelled is called between steps.
 */
package com.lanrobex.office.powerpoint.reader.ppt.parser;

import com.lanrobex.office.ExtractHost;
import com.lanrobex.office.drawing.art.blip.Blip;
import com.lanrobex.office.powerpoint.model.DocumentReader;
import com.lanrobex.office.powerpoint.model.Element;
import com.lanrobex.office.powerpoint.model.LoadableElement;
import com.lanrobex.office.powerpoint.model.OleObjectElement;
import com.lanrobex.office.powerpoint.model.PictureElement;
import com.lanrobex.office.powerpoint.model.RecordHolder;
import com.lanrobex.office.powerpoint.model.SlideLoader;
import com.lanrobex.office.powerpoint.model.SoundElement;
import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.powerpoint.reader.ppt.record.document.DocumentContainer;
import com.lanrobex.office.powerpoint.reader.ppt.record.document.sound.SoundCollectionAtom;
import com.lanrobex.office.powerpoint.reader.ppt.record.document.sound.SoundCollectionContainer;
import com.lanrobex.office.powerpoint.reader.ppt.record.document.sound.SoundContainer;
import com.lanrobex.office.powerpoint.reader.ppt.record.document.sound.SoundFileNames;
import com.lanrobex.office.powerpoint.reader.ppt.record.exobject.ExOleObjStorage;
import com.lanrobex.office.powerpoint.reader.ppt.record.persist.CurrentUserAtom;
import com.lanrobex.office.powerpoint.reader.ppt.record.persist.PersistDirectoryAtom;
import com.lanrobex.office.powerpoint.reader.ppt.record.persist.PersistDirectoryEntry;
import com.lanrobex.office.powerpoint.reader.ppt.record.persist.UserEditAtom;
import com.lanrobex.office.powerpoint.reader.ppt.record.slide.HandoutContainer;
import com.lanrobex.office.powerpoint.reader.ppt.record.slide.NotesContainer;
import com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeTreeContainer;
import com.lanrobex.office.powerpoint.reader.ppt.record.slide.SlideContainer;
import com.lanrobex.office.powerpoint.reader.ppt.storage.stream.InvalidFormatException;
import com.lanrobex.office.util.ByteReader;
import com.lanrobex.office.powerpoint.util.ole.filesystem.OleFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Parse a PowerPoint (.ppt) binary file.
 */
public final class PowerPointParser {

	/**
	 * Maps each persist id (an Integer) to the byte offset of its record in the document stream;
	 * readPersistDirectory fills it and loadObjects reads it.
	 */
	private Map persistDirectory;
	/**
	 * Persist directory atoms in the order the edit chain is walked, newest first.
	 */
	private ArrayList userEdits;
	private SlideLoader recordWriter;
	private DocumentReader documentReader;
	private ExtractHost tempFiles;
	/**
	 * Absolute path of the last file that parse accepted; being static, it also makes other parser
	 * instances skip that path until reset.
	 */
	public static String lastPath = "";

	/**
	 * Clears the remembered path and the shared stream bytes so the next parse call reads its file
	 * again; System.gc only requests a collection.
	 */
	public static void reset(){
		lastPath = "";
		DocumentStreams.documentBytes = null;
		DocumentStreams.currentUserBytes = null;
		DocumentStreams.pictureBytes = null;
		System.gc();
	}
	public PowerPointParser() {
		persistDirectory = new HashMap();
		userEdits = new ArrayList();
	}

	/**
	 * Walks the user edit chain from the offset given by the current user atom. Each UserEditAtom
	 * gives its persist directory offset and the offset of the previous edit, and the loop ends
	 * when that offset is zero or negative or when the document stream is empty. A record's length
	 * is read from the 4-byte field 4 bytes past its start, plus 8 for the header, so an edit at
	 * offset 100 with length 28 spans bytes 100 to 135.
	 */
	private void readUserEdits(int offset)  {
		int offsetEditContainer;
		do {
			documentReader.checkCancelled();
			if (offset <= 0)
				return;
			byte[] documentBytes;
			if (DocumentStreams.documentBytes == null
					|| DocumentStreams.documentBytes.length <= 0)
				break;
			documentBytes = DocumentStreams.documentBytes;
			int offsetEditSize = 4 + offset;
			int recordLength = ByteReader.readInt(documentBytes, offsetEditSize);
			UserEditAtom documentCurrentUserEdit = new UserEditAtom(
					DocumentStreams.documentBytes, offset, 8 + recordLength);
			// Keyed by the edit's offset, so an edit the loader already holds is not added a
			// second time.
			Element userEditElement = new Element("/", "UserEditAtom", offset);
			if (!recordWriter.contains(userEditElement)) {
				RecordHolder userEditHolder = new RecordHolder(userEditElement);
				userEditHolder.setRecord(documentCurrentUserEdit);
				userEditHolder.setType(RecordType.UserEditAtom);
				recordWriter.add(userEditHolder);
			}
			offsetEditContainer = documentCurrentUserEdit.getPersistDirectoryOffset();
			int offsetEditLength = 4 + offsetEditContainer;
			int offsetPersistContainerLength = ByteReader
					.readInt(DocumentStreams.documentBytes, offsetEditLength);
			PersistDirectoryAtom perDir = new PersistDirectoryAtom(
					DocumentStreams.documentBytes, offsetEditContainer,
					8 + offsetPersistContainerLength);
			// The directory is appended even when the edit element was already present, so
			// readPersistDirectory sees every edit in the chain.
			userEdits.add(perDir);
			offset = documentCurrentUserEdit.getPreviousEditOffset();
		} while (true);
	}

	/**
	 * Builds persistDirectory by expanding each entry's run of count ids from startId; for
	 * example, startId 5 with count 3 gives ids 5, 6 and 7 the offsets at positions 0, 1 and 2.
	 */
	private void readPersistDirectory() {
		// user edits are stored newest first, so the first offset found for a
		// persist id is kept
		for (int editIndex = 0; editIndex != userEdits.size(); editIndex++) {
			PersistDirectoryEntry[] entries = ((PersistDirectoryAtom) userEdits
					.get(editIndex)).getEntries();
			for (int entryIndex = 0; entryIndex != entries.length; entryIndex++) {
				int count = entries[entryIndex].getCount();
				int startId = entries[entryIndex].getStartId();
				int[] offsets = entries[entryIndex].getOffsets();
				for (int k = 0; k != count; k++) {
					if (persistDirectory.get(startId + k) == null)
						persistDirectory.put(startId + k, offsets[k]);
				}
			}
		}
	}

	/**
	 * Creates the record at each persisted offset and dispatches on its type. The document
	 * container (1000) is registered once under a fixed name and also yields its embedded sounds.
	 * Main masters (1016), notes (1008), slides (1006) and handouts (4041) are wrapped in record
	 * holders keyed by persist id. OLE storage records (4113) that carry data get a temp file, and
	 * any other type is skipped. The order follows the HashMap's iteration, not the order of the
	 * persist ids.
	 */
	private void loadObjects() throws IOException {
		Iterator keys = persistDirectory.keySet().iterator();
		Integer.valueOf(0);
		Integer.valueOf(0);
		while (keys.hasNext()) {
			documentReader.checkCancelled();
			Integer persistId = (Integer) keys.next();
			Integer offset = (Integer) persistDirectory.get(persistId);
			Record record = Record.create(
					DocumentStreams.documentBytes, offset.intValue());
			if (1000 == record.getType()) {
				// This element carries no id, so only the first document container met is
				// registered, and any later one is skipped along with its sounds.
				Element documentElement = new Element("/", "DocumentContainer");
				if (!recordWriter.contains(documentElement)) {
					RecordHolder documentHolder = new RecordHolder(documentElement);
					DocumentContainer documentContainer = (DocumentContainer) record;
					documentHolder.setRecord(documentContainer);
					documentHolder.setType(RecordType.DocumentContainer);
					recordWriter.add(documentHolder);
					if (documentContainer != null) {
						SoundCollectionContainer soundCollection = documentContainer
								.getSoundCollection();
						if (soundCollection != null) {
							SoundCollectionAtom soundCollectionAtom = soundCollection
									.getSoundCollectionAtom();
							SoundContainer[] sounds = soundCollection.getSounds();
							if (soundCollectionAtom != null && sounds != null
									&& sounds.length > 0) {
								soundCollectionAtom.getSoundIdSeed();
								for (int s = 0; s != sounds.length; s++) {
									// The sound id is stored as text and parsed as a decimal
									// integer; a non-numeric id throws NumberFormatException out
									// of loadObjects.
									int soundId = Integer.parseInt(sounds[s]
											.getSoundIdAtom().getText());
									String soundName = sounds[s].getNameAtom()
											.getText();
									String extension = sounds[s]
											.getExtensionAtom().getText();
									byte[] soundData = sounds[s].getDataAtom()
											.getData();
									documentReader.checkCancelled();
									// Sounds with empty data get neither a file nor an element.
									// The file name joins the base name built from the sound's
									// name and extension with the sound id.
									if (soundData != null && soundData.length > 0) {
										File soundFile = tempFiles.createFile(
												"SoundObject",
												SoundFileNames.baseName(soundName, extension)
														+ String.valueOf(soundId),
												extension);
										Element soundElement = new Element("/",
												"Sound", soundId);
										if (!recordWriter.contains(soundElement)) {
											SoundElement sound = new SoundElement(
													soundElement);
											sound.writeFile(soundFile, soundData);
											sound.setData(soundData);
											recordWriter.add(sound);
										}
									}
								}
							}
						}
					}
				}
				continue;
			}
			// Set by whichever branch matches and added to the loader once after the chain; each
			// branch continues early if its element is already present.
			LoadableElement loadable;
			if (1016 == record.getType()) {
				Element element = new Element("/", "MainMasterContainer",
						persistId.intValue());
				if (recordWriter.contains(element))
					continue;
				RecordHolder holder = new RecordHolder(element);
				loadable = holder;
				holder.setRecord((ShapeTreeContainer) record);
				holder.setType(RecordType.MainMasterContainer);
			} else if (1008 == record.getType()) {
				Element element = new Element("/", "NotesContainer",
						persistId.intValue());
				if (recordWriter.contains(element))
					continue;
				RecordHolder holder = new RecordHolder(element);
				loadable = holder;
				holder.setRecord((NotesContainer) record);
				holder.setType(RecordType.NotesContainer);
			} else if (1006 == record.getType()) {
				Element element = new Element("/", "SlideContainer",
						persistId.intValue());
				if (recordWriter.contains(element))
					continue;
				RecordHolder holder = new RecordHolder(element);
				loadable = holder;
				holder.setRecord((SlideContainer) record);
				holder.setType(RecordType.SlideContainer);
			} else if (4041 == record.getType()) {
				Element element = new Element("/",
						"HandoutContainer", persistId.intValue());
				if (recordWriter.contains(element))
					continue;
				RecordHolder holder = new RecordHolder(element);
				loadable = holder;
				holder.setRecord((HandoutContainer) record);
				holder.setType(RecordType.HandoutContainer);
			} else if (4113 == record.getType()) {
				// OLE objects without data are skipped before any temp file is made. The file name
				// is ExtOleObj followed by the persist id, so id 12 gives ExtOleObj12 with
				// extension .obj.
				ExOleObjStorage oleRecord = (ExOleObjStorage) record;
				oleRecord.setPersistId(persistId.intValue());
				byte oleDataBytes[] = oleRecord.getData();
				documentReader.checkCancelled();
				if (oleDataBytes == null || oleDataBytes.length <= 0)
					continue;
				File files = tempFiles.createFile("ExternalOleObject", new StringBuilder().append("ExtOleObj").append(persistId).toString(), ".obj");
				Element oleElement = new Element(
						"/", "ExternalOleObject", persistId.intValue());
				if (recordWriter.contains(oleElement))
					continue;
				OleObjectElement oleObject = new OleObjectElement(oleElement);
				loadable = oleObject;
				oleObject.writeFile(files, oleDataBytes);
				oleObject.setData(oleDataBytes);
			} else {
				continue;
			}
			recordWriter.add(loadable);
		}
	}

	/**
	 * Scans the Pictures stream as a run of records, each an 8-byte header (type at offset 2, size
	 * at offset 4) followed by size bytes. The scan ends when no full header remains, when a size
	 * is negative or runs past the end of the stream, or at a type outside 61447 and 61464 to
	 * 61719.
	 */
	private void loadPictures() throws IOException {
		if (DocumentStreams.pictureBytes == null
				|| DocumentStreams.pictureBytes.length <= 0)
			return;
		int j = 0;
		do {
			if (j > DocumentStreams.pictureBytes.length - 8)
				return;
			documentReader.checkCancelled();
			int recType = ByteReader.readUShort(
					DocumentStreams.pictureBytes, j + 2);
			// stop at the first record that is not a picture record
			if (61447 == recType || 61464 <= recType && recType <= 61719) {
				int pictureSize = ByteReader.readInt(
						DocumentStreams.pictureBytes, j + 4);
				if (pictureSize < 0
						|| pictureSize > DocumentStreams.pictureBytes.length - j - 8)
					return;
				byte[] pictureData = new byte[pictureSize];
				System.arraycopy(DocumentStreams.pictureBytes, j + 4 + 4,
						pictureData, 0, pictureData.length);
				// The blip type is the offset from 61464, so 61464 maps to 0 and 61719 to 255; a
				// 61447 record yields -17, which is passed to Blip.create as is.
				int blipType = recType - 61464;
				Blip blip = Blip.create(blipType);
				blip.setData(pictureData);
				byte[] imageData = blip.getImageData();
				documentReader.checkCancelled();
				if (imageData != null && imageData.length > 0) {
					// The byte offset j both names the temp file and keys the element, e.g.
					// OliveArtPicture0 for the record at offset 0. A picture whose decoded image
					// data is empty is skipped, but the scan goes on.
					File file = tempFiles.createFile(
							"PersistPicture", new StringBuilder()
									.append("OliveArtPicture").append(j).toString(),
							Blip.getExtension(blipType));
					Element saveRecord = new Element("/", "OliveArtPicture", j);
					if (!recordWriter.contains(saveRecord)) {
						PictureElement picture = new PictureElement(saveRecord);
						picture.writeFile(file, imageData);
						picture.setData(imageData);
						picture.setExtension(Blip.getExtension(blipType));
						recordWriter.add(picture);
					}
				}
				// Moves past header and body: a 1000-byte picture at offset 0 moves j to 1008.
				j = j + 4 + 4 + pictureSize;
			} else{
				return;
			}
		} while (true);
	}

	/**
	 * Host for the temp files that sounds, OLE objects and pictures are written to; it must be set
	 * before parse.
	 */
	public final void setTempFiles(ExtractHost h) {
		tempFiles = h;
	}

	/**
	 * Its checkCancelled is called throughout parsing; it must be set before parse.
	 */
	public final void setDocumentReader(DocumentReader doc) {
		documentReader = doc;
	}

	/**
	 * Receives every holder and element the parse creates, and its contains check prevents
	 * duplicates; it must be set before parse.
	 */
	public final void setRecordWriter(SlideLoader loader) {
		recordWriter = loader;
	}

	/**
	 * This method will do the real work,which will parse PowerPoint file and
	 * add the result as record holders to the record writer
	 * {@link SlideLoader}.
	 * 
	 * @param file the PowerPoint file to parse
	 * @throws InvalidFormatException
	 * @throws IOException
	 */
	public final void parse(File file)
			throws InvalidFormatException, IOException {
		// If any collaborator is unset, parse returns without doing anything instead of failing.
		boolean flag = persistDirectory == null || userEdits == null
				|| recordWriter == null || documentReader == null
				|| tempFiles == null;
		if (!flag) {
			String docPathString = file.getAbsolutePath();
			// A repeat of the last accepted path returns at once. lastPath is updated before the
			// file is opened, so even a call that throws makes later calls with that path return
			// early until reset.
			if (docPathString.equals(lastPath))
				return;
			lastPath = docPathString;

			OleFileSystem fileSystem = new OleFileSystem(new File(docPathString));
			fileSystem.open();
			DocumentStreams.documentBytes = DocumentStreams
					.readStream(fileSystem, "PowerPoint Document");
			DocumentStreams.currentUserBytes = DocumentStreams
					.readStream(fileSystem, "Current User");
			DocumentStreams.pictureBytes = DocumentStreams.readStream(
					fileSystem, "Pictures");
			DocumentStreams.readStream(fileSystem,
					"\005SummaryInformation");
			DocumentStreams.readStream(fileSystem,
					"\005DocumentSummaryInformation");
			// All needed streams are already in memory, so the file system can be closed before
			// any record is parsed.
			fileSystem.close();
			documentReader.checkCancelled();
			byte[] currentUserBytes = DocumentStreams.currentUserBytes;
			CurrentUserAtom currentUserAtom;
			if (currentUserBytes != null
					&& currentUserBytes.length > 0) {
				// The atom's length comes from the 4-byte field at offset 4, and the 8-byte header
				// is added, as for the user edits.
				int recordLength = ByteReader.readInt(currentUserBytes, 0 + 4);
				currentUserAtom = new CurrentUserAtom(
						DocumentStreams.currentUserBytes, 0, recordLength + 8);
				Element currentUser = new Element("/", "CurrentUserAtom",
						0);
				if (!recordWriter.contains(currentUser)) {
					RecordHolder currentUserHolder = new RecordHolder(currentUser);
					currentUserHolder.setRecord(currentUserAtom);
					currentUserHolder.setType(RecordType.CurrentUserAtom);
					recordWriter.add(currentUserHolder);
				}
			} else {
				currentUserAtom = null;
			}
			// Without a current user stream the offset is 0 and readUserEdits adds no edits.
			readUserEdits(currentUserAtom != null ? currentUserAtom
					.getCurrentEditOffset() : 0);
			// The order matters: the directory needs the collected edits and loadObjects needs the
			// directory, while loadPictures uses only the pictures stream.
			readPersistDirectory();
			loadObjects();
			loadPictures();
		}
	}
}
