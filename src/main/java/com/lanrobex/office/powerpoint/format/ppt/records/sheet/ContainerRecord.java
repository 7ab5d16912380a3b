/*
 * Parses a container's child records and picks out placeholder children by instance value 0, 1 and
 * 2, plus any TextAnchorRecord child. When several children match the same field, the last one in
 * order wins, because each later match overwrites it.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.sheet;

import com.lanrobex.office.powerpoint.format.ppt.records.base.PlaceholderRecord;
import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;

public class ContainerRecord extends RecordContainer{

	private PlaceholderRecord titleRef;
	private PlaceholderRecord bodyRef;
	private PlaceholderRecord headerRef;
	private TextAnchorRecord dataRecord;
	
	public ContainerRecord(byte[] data, int offset, int index) {
		readHeader(data, offset);
		int currOffset = offset + 8;
		// The index argument is used as the container's total size; minus the 8-byte header, it
		// bounds the span of child records.
		int restSize = index - 8;
		this.records = Record.parseRecords(data, currOffset, restSize);
		for(int i = 0 ; i < records.length; i++){
			if(records[i] instanceof PlaceholderRecord){
				PlaceholderRecord ph = (PlaceholderRecord)records[i];
				short placeHolder = ph.getInstance();
				switch(placeHolder){
				case 0:
					headerRef = ph;
					break;
				case 1:
					bodyRef = ph;
					break;
				case 2:
					titleRef = ph;
					break;
				}
			}else if(records[i] instanceof TextAnchorRecord){
				dataRecord = (TextAnchorRecord) records[i];
			}
		}
		
	}

	public static final int TYPE = 12000;
}
