/*
 * List item that draws a thumbnail for a schedule record. It uses the start rule's image when
 * unselected and the end rule's image when selected, each scaled to the cell and cached until the
 * cell size changes. It reports itself as never selected, forwards dispatches to the schedule's
 * root item and counts a click on each layout change.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageThumbnailItem extends MediaListItem {
	
	private ScheduleRecord schedule;
	private Image normalImage;
	private Image selectedImage;
	
	public ImageThumbnailItem(ScheduleRecord schedule)
	{
		super("");
		setEnabled(false);
		this.schedule = schedule;
	}

	protected void onLayoutChanged() {
		schedule.incrementClicked();
	}
	
	public boolean isSelected()
	{
		return false;
	}

	public void onDispatch(long dispatchType, long dispatchParam1, long dispatchParam2) {
		final DeferredHandler rootItem = schedule.getRootItem();
		if(rootItem != null)
		{
			rootItem.onDispatch(dispatchType, dispatchParam1, dispatchParam2);
		}
		
	}

	public void paint(Graphics g, int x, int y, int w, int h, boolean selected) {
		Image thumb = null;
		if(selected)
		{
			// Rescales only when nothing is cached or the requested size differs from the cached
			// image's size.
			if(null == selectedImage || selectedImage.getWidth() != w || selectedImage.getHeight() != h)
			{
				selectedImage = ImageUtils.loadItemImageScaled(schedule.getEndRule(), w, h);
			}
			thumb = selectedImage;
		}else
		{
			if(null == normalImage || normalImage.getWidth() != w || normalImage.getHeight() != h)
			{
				normalImage = ImageUtils.loadItemImageScaled(schedule.getStartRule(), w, h);
			}
			thumb = normalImage;
		}
		if(thumb != null)
		{
			g.drawImage(thumb, x, y, Graphics.TOP | Graphics.LEFT);
			// The border covers the right, bottom and left edges; the top edge is left undrawn.
			final int r = x+w-1;
			final int b = y+h-1;
			g.setColor(0xFF626262);
			g.drawLine(r, y, r, b);
			g.drawLine(r, b, x, b);
			g.drawLine(x, b, x, y);
		}
	}

	public boolean isInteractive() {
		return true;
	}

}
