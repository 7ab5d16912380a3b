package media.isobmff.box;

/**
 * A box of an ISO base media file, made by a BoxFactory from its header.
 */
public interface Box {

    BoxHeader getHeader();
}
