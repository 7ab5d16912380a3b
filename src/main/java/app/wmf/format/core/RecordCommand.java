package app.wmf.format.core;

/**
 * One drawing command of a metafile, run against a device context.
 */
public interface RecordCommand {
    void execute(DeviceContext context);
}
