/*
 * Base record that holds a fixed type code; execute does nothing unless a subclass overrides it.
 */
package app.wmf.format.core;

public abstract class Record implements RecordCommand
{
    private int type;

    protected Record(int type)
    {
        this.type = type;
    }

    public final int getType()
    {
        return type;
    }

    public void execute(DeviceContext context) {

    }
}
