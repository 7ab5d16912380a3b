package media.isobmff;

import media.io.DataSource;
import media.isobmff.box.Box;
import media.isobmff.box.BoxHeader;

/**
 * Creates a {@link Box} from a {@link media.io.DataSource} and a {@link BoxHeader}.
 */
public interface BoxFactory {

    /**
     * Builds the box that header describes, reading its content from dataSource.
     */
    Box createBox(DataSource dataSource, BoxHeader header);
}
