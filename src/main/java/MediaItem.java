/*
 * Typed view over a stored record of type 1383 with 13 slots. They hold id, title, artist,
 * availability, duration, two slots with no getter, track ids kept as strings, provider id, an
 * image file, a date counter, rating and genre. One constructor creates a new record with default
 * values; the other wraps an existing one. Static helpers search the session store for this record
 * type by the provider id slot, and score orders items by duration, then by title.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class MediaItem extends BaseRecord implements Scorer
{
    
	public MediaItem(final long owner)
    {
        	// Elements are added in slot order 0 to 12, matching getSlotCount, and the getters
        	// read them by these positions.
        	putElement(new NaturalValue(0L,0L));
        	putElement(new StringProperty(1L,""));
        	putElement(new StringProperty(2L,""));
        	putElement(new StringProperty(3L,""));
        	putElement(new NaturalValue(4L,0L));
        	putElement(new NaturalValue(5L,0L));
        	putElement(new NaturalValue(6L,0L));
        	
        	putElement(new ArrayProperty(7L, 2L, new Vector()));
        	
        	putElement(new NaturalValue(8L,0L));
        	putElement(new FilePointer(9L));
        	putElement(new DateValue(10L,0L));
        	putElement(new NaturalValue(11L,0L));
        	putElement(new StringProperty(12L,""));
        	
        	initialize(-1L,owner);
    }
	public MediaItem(CogObject record)
	{
		// Wraps the record as it is. No defaults are added, so it must already hold the slots the
		// getters read.
		this.recordSet = record;
	}
    protected long getRecordType()
    {
        	return 1383L;
    }

    protected long getClassVersion() {
        return 4L;
    }

    protected int getSlotCount() {
        return 13;
    }

    protected long getInitialState() {
        return CogObject.DEFAULT_STATE;
    }
    
    public long getId()
    {
        	return getLong(0);
    }
    public String getTitle()
    {
        	return getString(1);
    }
    public String getArtist()
    {
        	return getString(2);
    }
    public String getAvailability()
    {
        	return getString(3);
    }
    public long getDuration()
    {
        	return getLong(4);
    }
    public long[] getTrackIds()
    {
        	Vector v = ((ArrayProperty)this.recordSet.getProperty(7L)).getElements();
        	long[] ids = new long[v.size()];
        	int index = 0;
        	for(int j=0;j<v.size();j++)
        	{
        		final StringProperty value = (StringProperty)v.elementAt(j);
        		// Each entry is parsed as a decimal long, and a non-numeric entry throws
        		// NumberFormatException.
        		ids[index++] = Long.parseLong(value.getValue());
        	}
        	return ids;
        	
    }
    public long getProviderId()
    {
        	return getLong(8);
    }
    public Image getImage()
    {
        	FilePointer fpi = getFileEntry(9);
        	if(null == fpi) return null;
        	Image i = ImageUtils.loadItemImage(fpi);
        	if(null == i) return null;
        	return i;
    }
    
    public boolean isFavorite()
    {
        	return getCounter(10) == 0L;
    }
    
    public void markFavorite()
    {
        	setCounter(10,1L);
    }
    public long getRating()
    {
        	return getLong(11);
    }
    public String getGenre()
    {
        	return getString(12);
    }
	public int score(Object other) {
		MediaItem item=(MediaItem)other;
		// A positive result means this item is longer, e.g. 300 against 200 returns 100. Equal
		// durations fall back to title order.
		final long ret = getDuration()-item.getDuration();
		if(ret != 0L) return (int)ret;
		return getTitle().compareTo(item.getTitle());
	}

    public static boolean exists(long groupId)
    {
    		// Slot 8 is the slot getProviderId reads, so groupId is matched against the provider
    		// id.
    		MatchCriterion criterion = MatchCriterion.forLong(8, groupId);
        	return SessionManager.getInstance().hasMatchingObject(1383L, criterion);
    }
    
    public static CogObject[] findByGroup(long groupId)
    {
    		MatchCriterion criterion = MatchCriterion.forLong(8, groupId);
        	return SessionManager.getInstance().findObjects(1383L, criterion);
    }
}
