package com.lanrobex.office;

import java.io.File;
import java.io.IOException;

/**
 * Given by the application that opens a presentation: where the pictures, sounds and objects read
 * from the file are written, and what is released once the presentation is closed.
 */
public interface ExtractHost {
	/**
	 * A new file in the folder named by kind, with the name and extension (".png"...) given.
	 */
	File createFile(String kind, String name, String extension) throws IOException;

	void close();
}
