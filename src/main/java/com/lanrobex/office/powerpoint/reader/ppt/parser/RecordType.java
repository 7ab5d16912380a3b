package com.lanrobex.office.powerpoint.reader.ppt.parser;

/**
 * What a record holder holds.
 */
public enum RecordType {
	CurrentUserAtom, UserEditAtom, DocumentContainer, MainMasterContainer, SlideContainer, NotesContainer, HandoutContainer
}
