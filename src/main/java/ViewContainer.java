import java.util.Vector;

public class ViewContainer
  extends BaseRecord
{
  protected long getInitialState()
  {
    return 2L;
  }

  public long getRecordType()
  {
    return 2048L;
  }

  protected long getClassVersion()
  {
    return CogObject.VIEW_VERSION;
  }

  protected int getSlotCount()
  {
    return 4;
  }

  public ViewContainer(long ownerId, long groupId)
  {
    // Four elements, matching getSlotCount: slot 1 holds an empty array property, and slots 0, 2
    // and 3 hold zero.
    putElement(new NaturalValue(0L, 0L));
    putElement(new ArrayProperty(1L, 2L, new Vector()));
    putElement(new NaturalValue(2L, 0L));
    putElement(new NaturalValue(3L, 0L));
    // initialize runs only after every slot is filled.
    initialize(ownerId, groupId);
  }

  public ViewContainer(long groupId)
  {
    // -1 is the owner when none is given.
    this(-1L, groupId);
  }
}
