/*
 * Offers a static image loader that returns null for any path, width and height.
 */
import javax.microedition.lcdui.Image;

public class ImageLoader {

    public static Image loadImage(String path, int width, int height) {
        return null;
    }

}
