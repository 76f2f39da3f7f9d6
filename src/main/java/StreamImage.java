/*
 * Declares a factory that takes a stream and a size, and an Image accessor; both return null.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class StreamImage {
	public static StreamImage fromStream(InputStream file, int width, int height) throws IOException {
		return null;
	}

	public Image getImage() {
		return null;
	}
}
