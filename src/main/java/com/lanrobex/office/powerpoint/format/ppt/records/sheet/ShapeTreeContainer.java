/*
 * Parses a container's child records once and sorts them through a chain of type tests.
 * Single-valued kinds go into fields, shape entries and slot records into lists, and several sheet
 * atom kinds into a children array. Two kinds are recognised by record type and instance instead
 * of by class, and then cast. The slot getters search the collected slots by slot type, and the
 * table getters return what the constructor found.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.sheet;

import com.lanrobex.office.powerpoint.format.ppt.records.atoms.LayoutAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetDisplayAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetExtensionAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetFormatAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetOptionsAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetPropertiesAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetSettingsAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.atoms.SheetStateAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.base.PlaceholderRecord;
import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.powerpoint.format.ppt.records.base.SheetContainer;
import com.lanrobex.office.powerpoint.format.ppt.records.data.options.OptionDataRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.data.text.TextRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.graphics.TransformRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.misc.SlotRecord;

import java.util.ArrayList;

public class ShapeTreeContainer extends SheetContainer{

	private ShapeEntry[] shapes;
	private SlotRecord[] slots;
	private ShapeEntry lastShape;
	private ShapeOptionsRecord props;
	private LayoutAtom layout;
	private TransformRecord transform;
	private TextRecord textRecord;
	private TableContainer table;
	private PlaceholderRecord slotB;
	private PlaceholderRecord slotA;
	private OptionDataRecord optionData;
	private Record[] children;
	
	public ShapeTreeContainer(byte[] data, int offset, int index){
		readHeader(data, offset);
		// Children start after the 8-byte header; the index argument is taken as the container's
		// total size.
		records = Record.parseRecords(data, offset + 8, index - 8);
		ArrayList<ShapeEntry> shapeList = new ArrayList<ShapeEntry>();
		ArrayList<SlotRecord> slotList = new ArrayList<SlotRecord>();
		ArrayList<Record> childList = new ArrayList<Record>();
		// The tests run in order and only the first match takes a record, so a record that fits
		// two tests lands only in the earlier one. Fields that hold a single record keep the last
		// match.
		for(int i = 0 ; i < records.length; i++){
			if(records[i] instanceof ShapeOptionsRecord){
				props = (ShapeOptionsRecord)records[i];
			}else if(records[i] instanceof ShapeEntry){
				shapeList.add((ShapeEntry)records[i]);
			}else if(records[i] instanceof SlotRecord){
				slotList.add((SlotRecord)records[i]);
			}else if(records[i] instanceof LayoutAtom){
				layout = (LayoutAtom)records[i];
			}else if(records[i] instanceof TransformRecord){
				transform = (TransformRecord)records[i];
			}else if(records[i].getInstance() == 0 && records[i].getType() == 4057){
				textRecord = (TextRecord)records[i];
			}else if(records[i] instanceof TableContainer){
				table = (TableContainer)records[i];
			}else if(records[i] instanceof PlaceholderRecord){
				PlaceholderRecord ph = (PlaceholderRecord)records[i];
				short type = ph.getInstance();
				// Instance 2 fills slotB and instance 3 fills slotA; other instances are ignored.
				switch(type){
				case 2:
					slotB = ph;
					break;
				case 3:
					slotA = ph;
					break;
				}
			}else if(records[i].getInstance() == 0 && records[i].getType() == 5000){
				optionData = (OptionDataRecord)records[i];
			}else if(records[i] instanceof SheetSettingsAtom){
				childList.add((SheetSettingsAtom)records[i]);
			}else if(records[i] instanceof SheetOptionsAtom){
				childList.add((SheetOptionsAtom)records[i]);
			}else if(records[i] instanceof SheetPropertiesAtom){
				childList.add((SheetPropertiesAtom)records[i]);
			}else if(records[i] instanceof SheetFormatAtom){
				childList.add((SheetFormatAtom)records[i]);
			}else if(records[i] instanceof LayoutAtom){
				childList.add((LayoutAtom)records[i]);
			}else if(records[i] instanceof SheetDisplayAtom){
				childList.add((SheetDisplayAtom)records[i]);
			}else if(records[i] instanceof SheetStateAtom){
				childList.add((SheetStateAtom)records[i]);
			}else if(records[i] instanceof SheetExtensionAtom){
				childList.add((SheetExtensionAtom)records[i]);
			}
			// This check runs for every record, whichever branch took it above. Because table is
			// set only once a TableContainer child has been seen, lastShape ends as the last
			// ShapeEntry after the first table. With no table, it stays null.
			if(table != null && records[i] instanceof ShapeEntry){
				lastShape = (ShapeEntry)records[i];
			}
		}
		this.shapes = shapeList.toArray(new ShapeEntry[shapeList.size()]);
		this.slots = slotList.toArray(new SlotRecord[slotList.size()]);
		children = childList.toArray(new Record[childList.size()]);
	}
	
	public static final int TYPE = 1016;

	public final SlotRecord[] getSlots() {
		return slots;
	}
	
	public final SlotRecord getTitleSlot(){
		// Returns the first slot whose type is 0, or null when none matches; the body and center
		// lookups do the same for types 1 and 4.
		for(int i = 0; i < slots.length; i++){
			if(slots[i].getSlotType() == 0){
				return slots[i];
			}
		}
		return null;
	}
	
	public final SlotRecord getBodySlot(){
		for(int i = 0; i < slots.length; i++){
			if(1 == slots[i].getSlotType()){
				return slots[i];
			}
		}
		return null;
	}

	public final SlotRecord getCenterSlot(){
		for(int i = 0; i < slots.length; i++){
			if(4 == slots[i].getSlotType()){
				return slots[i];
			}
		}
		return null;
	}
	

	public final TableContainer getTable() {
		return table;
	}
	
	public final ShapeEntry getLastShape(){
		return lastShape;
	}
}
