import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageThumbnailItem extends MediaListItem {
	
	private ScheduleRecord t;
	private Image normalImage;
	private Image selectedImage;
	
	public ImageThumbnailItem(ScheduleRecord t)
	{
		super("");
		setEnabled(false);
		this.t = t;
	}

	protected void onLayoutChanged() {
		t.incrementClicked();
	}
	
	public boolean isSelected()
	{
		return false;
	}

	public void onDispatch(long dispatchType, long dispatchParam1, long dispatchParam2) {
		final DeferredHandler dli = t.getRootItem();
		if(dli != null)
		{
			dli.onDispatch(dispatchType, dispatchParam1, dispatchParam2);
		}
		
	}

	public void paint(Graphics g, int x, int y, int w, int h, boolean selected) {
		Image thumb = null;
		if(selected)
		{
			if(null == selectedImage || selectedImage.getWidth() != w || selectedImage.getHeight() != h)
			{
				selectedImage = ImageUtils.loadItemImageScaled(t.getEndRule(), w, h);
			}
			thumb = selectedImage;
		}else
		{
			if(null == normalImage || normalImage.getWidth() != w || normalImage.getHeight() != h)
			{
				normalImage = ImageUtils.loadItemImageScaled(t.getStartRule(), w, h);
			}
			thumb = normalImage;
		}
		if(thumb != null)
		{
			g.drawImage(thumb, x, y, Graphics.TOP | Graphics.LEFT);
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
