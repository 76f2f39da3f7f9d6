/*
 * Static helpers for a MIDP client that scale, resample, rotate, load and cache images, format
 * dates, sizes and durations, and draw text. Loading goes from loadImage or loadImageDecoded
 * through a file connection to a decoder picked by SessionManager.getDeviceType(), with
 * Image.createImage as the fallback. The cache path pairs saveImage, which writes serializeImage's
 * bytes through FileCacheUtil, with loadCachedImage, which reads the same layout back and checks
 * its key digest and length. The fonts and the translucent row buffer are built once in the static
 * block and shared by the drawing helpers. The shared JPEG decoder is only used inside methods
 * synchronized on the class lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageUtils  {
    
    public static int backgroundColor = 0xFF969696;
    
    public static int unsetIndex;
    public static int unsetSize;
    
    /**************** FONTS *****************/
    public static Font smallPlainFont,smallBoldFont, mediumPlainFont, mediumBoldFont, largeBoldFont, largePlainFont; 
    public static boolean enabled = true;

    /**
     * One row of 120 translucent white ARGB pixels that drawBuffer tiles horizontally; the fill in
     * the static block must run before any drawBuffer call.
     */
    private static int[] transparentPixels = new int[120];
    
     static {
         // Both sentinels are set to -1 here rather than at declaration, so their values hold once
         // the class is loaded.
         unsetIndex = -1;
         unsetSize = -1;
         
         // All six fonts use the proportional face and differ only in size and style; they are
         // fetched once and shared by every caller.
         smallPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
         mediumPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
         largePlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
         
         /**************** UTILITIES *******************/
         
   
         for (int idx = 0; idx < transparentPixels.length; idx++) {
             // Alpha byte 0x77 with processAlpha true in drawBuffer makes each pixel a partly
             // transparent white overlay.
             transparentPixels[idx] = 0x77FFFFFF;
         }
    }

    /**
     * Utility to rotate an image
     * 
     * @param src image to rotate
     * @param angle a Sprite transform constant
     * @return an image with the content of the original rotated
     */
    public static Image rotateImage(Image src, int angle) {
        if(src == null) {
            return null;
        }
        Graphics gr = null;
        Image image;
        
        // Only the drawRegion path needs a target with swapped width and height for quarter turns;
        // on device type 1 this allocation is replaced by the createImage call below.
        if ((angle == Sprite.TRANS_ROT90 || angle == Sprite.TRANS_ROT270) && SessionManager.getDeviceType() != 1) {
            image = Image.createImage(src.getHeight(), src.getWidth());
        }else {
            image = Image.createImage(src.getWidth(), src.getHeight());

        }
        // Device type 1 builds the rotated image directly with the transform form of
        // Image.createImage, so the result is immutable and sized by the platform.
        if ((angle == Sprite.TRANS_ROT90 || angle == Sprite.TRANS_ROT270) && SessionManager.getDeviceType() == 1 ) {
            image = Image.createImage(src,0,0,src.getWidth(),src.getHeight(),angle);
        } else {
            // Drawing onto a mutable image gives an opaque result, so any transparency in src is
            // lost on this path.
            gr = image.getGraphics();
            // Anchoring at LEFT|TOP with offset 0,0 puts the transformed region at the top-left
            // corner, so it exactly covers the swapped-size target for 90 and 270 degrees.
            gr.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), angle, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        return image;
    }

    // Layout: key digest, width, height, then the ARGB pixels
    static public byte[] serializeImage(Image image,long keyDigest) throws IOException {
        ByteArrayOutputStream baos = null;
        DataOutputStream output=null;

        try{
            final int width, height;
            width = image.getWidth();
            height = image.getHeight();

            baos = new ByteArrayOutputStream();
            output = new DataOutputStream(baos);
            output.writeLong(keyDigest);

            output.writeInt(width);
            output.writeInt(height);

            final int[] colors = new int[width * height];

            // A scanlength equal to width packs the rows with no gaps, so pixel (x, y) lands at
            // index y*width + x and is written in that order.
            image.getRGB(colors, 0, width, 0, 0, width, height);

            final int length = colors.length;
            for (int i = 0; i < length; i++) {
                output.writeInt(colors[i]);
            }

            output.flush();
            // The bytes are taken after the flush, so the buffered ints are all in the array
            // before the streams close.
            final byte toSave[] = baos.toByteArray();
            output.close();
            baos.close();
        output = null;
        return toSave;
        }catch(IOException e) {
            throw e;
        }finally{
            output = null;
            baos = null;
        }

    }
    /**
     * Returns the same instance when the image already fits both limits; otherwise fitWithin
     * rescales it keeping the aspect ratio, so the result never exceeds maxWidth or maxHight.
     */
    public static Image shrinkToFit(Image image,int maxWidth,int maxHight) {
        if (image == null) {
            return null;
        }
        if (image.getHeight() > maxHight || image.getWidth() > maxWidth) {
            return fitWithin(image,maxWidth,maxHight);
        }else{
            return image;
        }
    }
    public static Image fitToScreen(Image image){
        int w = image.getWidth();
        int h = image.getHeight();

        // The scaled width is computed from the height-scaling helper and the scaled height from
        // the width-scaling helper, and resizeImage then stretches to exactly that size.
        return resizeImage(image, DeviceInfo.scaleHeight(w), DeviceInfo.scaleWidth(h), true);
    }
    public static Image fitWithin(Image src, int maxWidth, int maxHight) {
        int w = src.getWidth();
        int h = src.getHeight();

        // Cross-multiplying compares the aspect ratios without division: for 400x300 into 200x200,
        // 200*300=60000 < 200*400=80000, so width limits and the result is 200 x 150.
        if (maxWidth* h < maxHight* w ) {
            // Integer division truncates the derived side, and the result can be larger than src
            // when the limits are larger, because fitWithin does not check for enlargement.
            return resizeImage(src, maxWidth, maxWidth * h / w, true);
        } else {
            return resizeImage(src, maxHight * w / h, maxHight, true);
        }
    }
    public static Image scaleImage(Image img, int w, int h) {
        return resizeImage(img, w, h, true);
    }
    /**
     * Nearest-source mapping takes destination x to source x*w1/w and y to y*h1/h; for example 100
     * to 50 wide maps x=10 to source column 20.
     */
    public static Image resizeImage(Image img, int w, int h, boolean highQuality) {
        if (img == null) {
            return null;
        }
        final int h1 = img.getHeight();
        final int w1 = img.getWidth();

        // Equal dimensions return the same instance with no copy, so callers must not assume they
        // receive a new image.
        if (w1 == w && h1 == h) {
            return img;
        }
        final int dst[] = new int[w * h];
        final int src[] = new int[h1 * w1];
        img.getRGB(src, 0, w1, 0, 0, w1, h1);
        if (!highQuality) {
            // Simple pixel replication
            for (int y = 0; y < h; y++) {
                final int srcRowOffset = (w1) * (y * h1 / h);
                final int dstRowOffset = y * w;
                for (int x = 0; x < w; x++) {
                    dst[dstRowOffset + x] = src[srcRowOffset + x * w1 / w];
                }
            }
        } else {
            // Smoothed resize: each visible pixel becomes the average of its four neighbours
            for (int y = 0; y < h; y++) {
                final int dstRowOffset = y * w;
                for (int x = 0; x < w; x++) {
                    final int w1x = x * w1 / w;
                    final int w1y = y * h1 / h;
                    final int pixel = src[w1y * w1 + w1x];
                    // The arithmetic shift is zero only when the alpha byte is zero, so fully
                    // transparent pixels are copied as they are and keep their transparency.
                    if (pixel >> 24 == 0) {
                        dst[dstRowOffset + x] = pixel;
                    } else {
                        int sum_r = 0, sum_g = 0, sum_b = 0;
                        // These flags clamp the neighbour offsets at the image border: on an edge
                        // the missing neighbour offset becomes zero, so the centre pixel is read
                        // in its place.
                        boolean orz = w1y < h1 - 1,orx = w1x < w1 - 1 ,dry= w1y > 0,drx= w1x > 0;
                        final int pixDown = src[(w1y + (orz ? 1 : 0)) * w1 + w1x];
                        sum_r += pixDown >>> 16 & 0xff;
                        sum_g += pixDown >>> 8 & 0xff;
                        sum_b += pixDown & 0xff;
                        final int pixUp = src[(w1y - (dry ? 1 : 0)) * w1 + w1x];
                        sum_r += pixUp >>> 16 & 0xff;
                        sum_g += pixUp >>> 8 & 0xff;
                        sum_b += pixUp & 0xff;
                        final int pixRight = src[w1y * w1 + w1x + (orx ? 1 : 0)];
                        sum_r += pixRight >>> 16 & 0xff;
                        sum_g += pixRight >>> 8 & 0xff;
                        sum_b += pixRight >>> 0 & 0xff;
                        final int pixLeft = src[w1y * w1 + w1x - (drx ? 1 : 0)];
                        sum_r += pixLeft >>> 16 & 0xff;
                        sum_g += pixLeft >>> 8 & 0xff;
                        sum_b += pixLeft >>> 0 & 0xff;
                        // Each sum holds four channel values, so shifting right by 2 divides by
                        // four; the centre pixel is not part of the average, and the output alpha
                        // is forced to fully opaque.
                        dst[dstRowOffset + x] = 0xff000000 | (sum_r >> 2) << 16 | (sum_g >> 2) << 8 | (sum_b >> 2);
                    }
                }
            }
        }

        // processAlpha is true so the transparent pixels copied above stay transparent in the new
        // image.
        final Image newImage = Image.createRGBImage(dst, w, h, true);
        return newImage;
    }

    /******************************/
    public static final synchronized Image resampleImage(Image source,int width, int height) {
        if (source == null) {
            return null;
        }
        Image image = null;
        int dX,dY;
        int sourceHeight =  source.getHeight();
        int sourceWidth =  source.getWidth();
        if (sourceWidth != width || sourceHeight != height) {
            // Only images of at most 320*240 = 76800 pixels take the int-array path, which needs a
            // second buffer of the source size.
            if (sourceHeight * sourceWidth <= (320 * 240)) {
                int array[] = null;
                try{
                    array = new int[sourceWidth * sourceHeight];
                    source.getRGB(array, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
                    image = ImageUtils.resampleRgb(array, sourceWidth, sourceHeight, width, height);
                }catch(Throwable e){
                    array = null;
                    System.gc();
                }
            }

            // Large image or out of memory: copy pixel by pixel
            if(image == null){
                image = Image.createImage(width, height);
                final Graphics g = image.getGraphics();
                // Steps are 16.16 fixed point: for a 200-pixel source drawn 100 wide, dX is 2<<16
                // and the first column samples source x 1, then 3, 5 and so on, starting half a
                // step in so samples fall near source pixel centres.
                dX = (sourceWidth << 16) / width;
                dY = (sourceHeight << 16) / height;
                int scaledX = dX / 2;
                int scaledY = dY / 2;
                final int initialX = dX / 2;
                for (int h1 = 0; h1 < height; h1++) {
                    final int srcHeight = scaledY >> 16;
                    for (int w1 = 0; w1 < width; w1++) {
                        final int srcWidth = scaledX >> 16;
                        // Copying one 1x1 region per destination pixel needs no pixel array, at
                        // the cost of width*height draw calls.
                        g.drawRegion(source, srcWidth, srcHeight, 1, 1, Sprite.TRANS_NONE, w1, h1, Graphics.TOP | Graphics.LEFT);
                        scaledX += dX;
                    }
                    // Each row restarts at the half-step offset, while the vertical position keeps
                    // accumulating.
                    scaledX = initialX;
                    scaledY += dY;
                }
                source = null;
                System.gc();
            }
        } else {
            return source;
        }

        return image;
    }
    
    /**
     * Uses the same half-step 16.16 nearest-sample scheme as resampleImage, over an int array laid
     * out row by row with width sourceWidth.
     */
    public static final synchronized Image resampleRgb(int source[], int sourceWidth, int sourceHeight,int w1, int h1) {
        final Image image;

        if (source == null) {
            return null;
        }
        int h = sourceHeight;
        int w = sourceWidth;
        if (w != w1 || h != h1) {

            final int dX = (w << 16) / w1;
            final int dY = (h << 16) / h1;
            final int[] dst;
            int scaledX = dX / 2;
            int scaledY = dY / 2;
            final int initialX = dX / 2;
            int px = w1;
            int imglen = px * h1;

            // When both dimensions shrink, the caller's array is overwritten in place as the
            // destination, so its contents must not be relied on after the call.
            if (w1 < w && h1 < h) {
                dst = source;    // Shrinking: the source buffer is reused
            } else {
                dst = new int[imglen];
            }
            try { // Resample image
                int offset = 0;
                // offset walks the destination linearly; each inner loop fills one destination row
                // of w1 pixels from one source row chosen by scaledY.
                while (offset < imglen) {
                    final int rowOffset = w * (scaledY >> 16);
                    final int stopOffset = offset + px;
                    while (offset < stopOffset) {
                        dst[offset++] = source[rowOffset + (scaledX >> 16)];
                        scaledX += dX;
                    }
                    scaledX = initialX;
                    scaledY += dY;
                }
            } catch (Throwable e) { // Finish doing image if low memory exception occurred
            }
            // processAlpha is false here, so every pixel of the resampled image is treated as
            // opaque.
            image = Image.createRGBImage(dst, w1, h1, false);    // Create image
            return image;
        }
        // With matching sizes the array is wrapped directly, so source must hold at least w1*h1
        // values.
        return Image.createRGBImage(source, w1, h1, false);
    }

    /**
     * Returns a time in milliseconds, or -1 when nothing could be read; for JPEG names it prefers
     * the EXIF timestamp.
     */
    public static final long getCachedImageTime(String id){
        FileAccessor fc = null;
        // Only these suffixes are treated as JPEG and routed to EXIF reading.
        boolean isJpg = id.endsWith("jpg") || id.endsWith("JPG") || id.endsWith("JPEG");
        long time = -1;
        try{
            fc = (FileAccessor) ConnectionFactory.openConnection(id, Connector.READ);
            
            if(isJpg){
                time = ExifReader.readDateTimeFrom(fc);
                // A zero from the EXIF reader is treated as no timestamp, and the file's
                // modification time is used instead.
                if(time == 0){
                    time = fc.lastModified();
                }
            }else{
                time = fc.lastModified();
            }
        }catch(Exception e){
            // The fallback only applies to device types 2 and 17 and only to JPEG names;
            // everywhere else a failure returns -1.
            if((SessionManager.getDeviceType() == 2 ||
                SessionManager.getDeviceType() == 17 ) && isJpg){
                // Fall back to the timestamp stored with the cached thumbnail
                String file = FileCacheUtil.replaceExtension(id,".cpg");
                int offset = file.lastIndexOf('/');
                // Inserts a cogthumb directory before the file name, for example ".../dir/x.cpg"
                // becomes ".../dir/cogthumb/x.cpg".
                id = file.substring(0,offset+1)+"cogthumb/"+file.substring(offset+1);
                time = readStoredTimestamp(id);
            }
        }finally{
            // The connection is closed on every path, and errors while closing are ignored.
            if (fc != null) {
                try{
                    fc.close();
                }catch(Exception ex){}
            }
            fc = null;
        }
        return time;
    }

    /**
     * Reads the first eight bytes of the file as a big-endian long; any failure to open or read
     * returns -1.
     */
    public static long readStoredTimestamp(String path){
        DataInputStream dis = null;
        FileAccessor fc = null;
        try{
            fc = (FileAccessor) ConnectionFactory.openConnection(path, Connector.READ);
            dis = fc.openDataInputStream();
            long timestamp = dis.readLong();
            dis.close();
            dis = null;
            fc.close();
            fc = null;
            return timestamp;
        }catch(Exception e){
            try{
                if(fc != null){
                    fc.close();
                }
            }catch(Exception ex){}

            dis = null;
            return -1;
        }
    }

    /**
     * Reads the serializeImage layout back; a digest of -1 skips validation, and any other value
     * must match the stored key.
     */
    public static Image loadCachedImage(String imageName,long digest,int width,int height) {
        byte imageData[] = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis=null;
        try{
            imageData = FileCacheUtil.readBytes(imageName);
            if(imageData != null){

                bais = new ByteArrayInputStream(imageData);
                dis = new DataInputStream(bais);
                long kdigest;
                kdigest = dis.readLong();
                int	w = dis.readInt();
                int h = dis.readInt();

                // Header is 8 bytes of digest plus two 4-byte ints, giving 16, then 4 bytes per
                // pixel; a 10x10 entry must be exactly 416 bytes, and a mismatch deletes the cache
                // entry.
                if(digest != -1 && (kdigest != digest || imageData.length != ((w*h)<<2)+16)){
                    bais.close();
                    dis.close();
                    bais = null;
                    dis = null;
                    FileCacheUtil.deleteCacheEntry(imageName);
                    return null;
                }
                int[] raw = new int[w * h];
                for (int index = 0; index < w * h; index++) {
                    raw[index] = dis.readInt();
                }
                dis.close();
                dis = null;
                bais = null;
                imageData = null;

                // processAlpha is false, so cached images come back opaque even if the original
                // had transparency.
                return Image.createRGBImage(raw, w, h, false);
        }

        }catch (Exception e) {
        }
        return null;
    }

    public static Image loadItemImage(FilePointer item) {
        String path =  item.getPath()+item.getName();
        // -1 for both limits is passed on as the size hint, so whatever sizing the decoder applies
        // is left to that call.
        Image image = loadImageDecoded(path, -1, -1);
        return image;
    }

    public static Image loadItemImageScaled(FilePointer item, int width, int height) {
        String path =  item.getPath()+item.getName();
        Image image = loadImageDecoded(path, width, height);
        if (image != null) {
            // resizeImage stretches to exactly width x height without keeping the aspect ratio,
            // and returns the image unchanged if the decoder already produced that size.
            image = resizeImage(image, width, height, true);
        }
        return image;
    }
    /**
     * A single decoder instance shared by all callers; loadImageByMode only uses it while holding
     * the class lock.
     */
    private static JpegDecoder decoder = new JpegDecoder();

     public static synchronized Image loadImageByMode(String id,int width,int height){
         FileAccessor fc = null;
         InputStream is = null;
         try{
            fc = (FileAccessor) ConnectionFactory.openConnection(id, Connector.READ);
            // Device type 10 uses the shared JpegDecoder; all other types use the progressive
            // decoder with the target size.
            if(SessionManager.getDeviceType() != 10){
                return ProgressiveJpegDecoder.decodeImage(fc, width, height, true);
            }else{
                    return ImageUtils.decoder.decodeSource(fc, width, height,null);
            }
        }catch(Throwable e){
            // These two failure types end the attempt with null, and every other Throwable falls
            // back to the platform decoder on a fresh stream.
            if(e instanceof IllegalStateException){
                return null;
            }
            if(e instanceof UnsupportedEncodingException){
                return null;
            }
         try {
            is = fc.openInputStream();
            return Image.createImage(is);
        } catch (Exception ex1) {
            return null;
        }

         }finally{
            // The finally block runs after the return value is computed, so the stream and
            // connection are closed on every path, including successful decodes.
            if(is != null){
                try{
                    is.close();
                }catch(IOException ex){}
                is = null;
            }
            if(fc != null){
                try{
                fc.close();
                }catch(IOException ex){}
                fc = null;
            }
         }
    }
    /**
     * Device type 10 decodes within maxWidth and maxHeight; other types decode at full size and
     * ignore the limits.
     */
    public static final synchronized Image decodeNativeImage(InputStream is,int maxWidth,int maxHeight){
		Image image = null;
		 try {
            if(SessionManager.getDeviceType() == 10) {
                image = StreamImage.fromStream(is,maxWidth,maxHeight).getImage();
            }else {
                 image = Image.createImage(is);
            }
           
        } catch (Exception ex1) {
            // image is only assigned after a call returns normally, so a decode failure returns
            // null here.
            return image;
        } finally {
            // The caller's stream is always closed here, whether decoding succeeded or not; a
            // close failure is logged but does not change the result.
            if(is != null) {
                try{
                    is.close();
                }catch(IOException ex){
                    SessionManager.getLogger().logError(ImageUtils.class, "readNativeImage()", ex);
                }
                is = null;
            }
		}
		return image;
	}
    public static final synchronized Image loadImageDecoded(String id,int maxWidth,int maxHeight) {
       
        
        // On device type 10, a StreamImage decode within the given bounds is tried first; if it
        // throws, its stream and connection are closed and the code below reopens the file.
        if(SessionManager.getDeviceType() != 1 &&  SessionManager.getDeviceType() == 10 ) {
            InputStream is = null;
            FileAccessor fc = null;

            try {
                fc = (FileAccessor) ConnectionFactory.openConnection(id, Connector.READ);
                is = fc.openInputStream();
                return StreamImage.fromStream(is, maxWidth, maxHeight).getImage();
            }catch (Exception ex){
                
            }finally{

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
                    is = null;
                }
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException ex) {
                    }
                    fc = null;
                }
            }
            
        }
           InputStream is = null;
            FileAccessor fc = null;

            try {
                fc = (FileAccessor) ConnectionFactory.openConnection(id, Connector.READ);
                is = fc.openInputStream();
                // The platform decoder ignores maxWidth and maxHeight, so this path returns the
                // image at its full size.
                return Image.createImage(is);
            }catch (Exception ex){
                return null;
            }finally{

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
                    is = null;
                }
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException ex) {
                    }
                    fc = null;
                }
        }
        

    }

    public static final synchronized Image loadSmoothImage(String id, int width, int height) {
        return loadImage(id, width, height, true);
    }

    /**
     * Returns null on any failure; smoothing false lets an embedded EXIF thumbnail of the
     * requested size be used before a full decode.
     */
    public static final synchronized Image loadImage(String id, int width, int height, boolean smoothing) {
        
        if(SessionManager.getDeviceType() == 1){
            // strip the "file:///" prefix
            return ImageLoader.loadImage(id.substring(8), width, height);
        }else if (SessionManager.getDeviceType() == 13) {
            // Device type 13 goes straight to loadImageByMode with no thumbnail attempt; device
            // type 1 is handled by ImageLoader with the file URL prefix removed.
            return loadImageByMode(id,width,height);
        }
        FileAccessor fc = null;
        InputStream is = null;
        ExifReader reader = null;
        try {  
            fc = (FileAccessor) ConnectionFactory.openConnection(id, Connector.READ);
            if(!smoothing){
                is = fc.openInputStream();
                // The reader is released on both outcomes before continuing, and the finally block
                // releases it again only if an exception left it set.
                reader = ExifReader.fromStream(is);
                if(reader != null){
                       Image itemImage;
                        if((itemImage= reader.createThumbnail(width,height))!=null){
                            reader.release();
                            reader = null;
                            return itemImage;
                        }else{
                            reader.release();
                            reader = null;
                        }
                }
            reader = null;
            is.close();
            }
            // Both branches call the same method, so every remaining device type is decoded by
            // loadImageByMode; this connection stays open while that method opens its own.
            if (SessionManager.getDeviceType() == 10 || SessionManager.getDeviceType() == 5) {
                return loadImageByMode(id,width,height);
            }else {
                return loadImageByMode(id,width,height);
            }
        } catch (Exception ex) {
            return null;
        } finally {
            if (reader != null) {
                reader.release();
                reader = null;
            }
            if(is != null){
                try {
                    is.close();
                } catch (IOException ex) {
                }
                is = null;
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException ex) {
                }
                fc = null;
            }
            // A collection is requested after every load handled by this method, successful or
            // not.
            System.gc();
        }
    }

    public static void saveImage(Image image,String id,long key) throws IOException {
        final String name = id;
        final byte sdvData[] = serializeImage(image,key);
        try{
            // A null result from the cache writer is turned into an IOException, so callers can
            // rely on an exception whenever the data was not stored.
            if(FileCacheUtil.writeData(sdvData, name) == null){
                throw new IOException("Couldn't save file");
            }
        }finally{
            image = null;
            id = null;
        }
    }

   static public String truncateText(String teStr,Font font, int width,boolean append) {
      // Nothing changes unless append is true and the text is wider than width.
      if (font.stringWidth(teStr) > width && append==true) {
         int textEnd = teStr.length(); // Start at end
         int dotsLength = font.stringWidth("..");
         final int teasingWidth = width - dotsLength;
         // Characters are removed from the end one at a time until the text fits width minus the
         // width of "..", so the text plus ".." fits within width.
         while (font.stringWidth(teStr) > teasingWidth) {
            textEnd--; // Tease characters off one by one
            teStr = teStr.substring(0, textEnd);
         }
         teStr = teStr + "..";
      }
      return (teStr);
   }
   /**
    * Keeps suffix whole and shortens only teStr, so the result always ends with suffix, for
    * example a name shortened to "longna.." + ".jpg".
    */
   static public String truncateTextWithSuffix(String teStr,String suffix,Font font, int width) {
      if (font.stringWidth(teStr+suffix) > width ) {
         int textEnd = teStr.length(); // Start at end
         // The budget subtracts the width of ".." and the suffix together, so the shortened text,
         // the dots and the suffix fit in width.
         int dotsLength = font.stringWidth(".." + suffix);
         final int teasingWidth = width - dotsLength;
         while (font.stringWidth(teStr) > teasingWidth) {
            textEnd--; // Tease characters off one by one
            teStr = teStr.substring(0, textEnd);
         }
         teStr = teStr + "..";
      }
      return (teStr)+suffix;
   }
/******************************************/
   public static String formatRelativeDate(long timeStamp){
       StringBuffer teasedText = new StringBuffer();
       Date date = new Date(timeStamp);
       // The calendar is set to UTC, so the hour and minute printed are UTC, not local time.
       Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
       Date now=cal.getTime();
       // cal is moved to the formatted timestamp after now has been captured, so appendTime and
       // appendDate read the timestamp's fields.
       cal.setTime(date);
       long daysspent = now.getTime() / (24 * 60 * 60 * 1000) - date.getTime() / (24 * 60 * 60 * 1000);
       if(daysspent == 0){
            teasedText.append(ShoZu.strings.getString("date.today"));
            teasedText.append(" ");
            appendTime(teasedText,cal);
       }else if (daysspent == 1) {
            teasedText.append(ShoZu.strings.getString("date.yesterday"));
            teasedText.append(" ");
            appendTime(teasedText,cal);
       }else{
            appendTime(teasedText,cal);
            teasedText.append(" ");
            appendDate(teasedText,cal);
        }
        return teasedText.toString();
   }
   /**
    * Same rules as formatRelativeDate, using the comment-specific labels for today and yesterday.
    */
   public static String formatCommentDate(long timeStamp){
       StringBuffer teasedText = new StringBuffer();
       Date date = new Date(timeStamp);
       Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
       Date now=cal.getTime();
       cal.setTime(date);
       long daysspent = now.getTime() / (24 * 60 * 60 * 1000) - date.getTime() / (24 * 60 * 60 * 1000);
       if(daysspent == 0){
            teasedText.append(ShoZu.strings.getString("comments.date.today"));
            teasedText.append(" ");
            appendTime(teasedText,cal);
       }else if (daysspent == 1) {
            teasedText.append(ShoZu.strings.getString("comments.date.yesterday"));
            teasedText.append(" ");
            appendTime(teasedText,cal);
       }else{
            appendTime(teasedText,cal);
            teasedText.append(" ");
            appendDate(teasedText,cal);
        }
        return teasedText.toString();
   }

   /**
    * Expects "prefix-rest", where rest splits on spaces into exactly six tokens: weekday, month
    * name, day, HH:MM:SS, zone id and year; the result is "prefix - " plus formatRelativeDate of
    * that time.
    */
   public static String parseHttpDate(String httpDate){
       
       String teasedText = "";
       
       if (null != httpDate) {
          
             teasedText = httpDate.substring(0, httpDate.indexOf('-'));
             httpDate = httpDate.substring(httpDate.indexOf('-') + 1, httpDate.length());
             Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
             String[] splittedDate = TextUtils.split(httpDate, ' ');
             // With any other token count only the text before the first '-' is returned.
             if (splittedDate.length == 6) {
                cal.set(Calendar.DAY_OF_WEEK, weekdayIndex(splittedDate[0]));
                cal.set(Calendar.MONTH, monthIndex(splittedDate[1]));
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(splittedDate[2]));
                String[] splittedTime = TextUtils.split(splittedDate[3], ':');
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splittedTime[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(splittedTime[1]));
                cal.set(Calendar.SECOND, Integer.parseInt(splittedTime[2]));
                // The zone is set after the fields, and the year is set last, before the calendar
                // converts the fields to a time.
                cal.setTimeZone(TimeZone.getTimeZone(splittedDate[4]));
                cal.set(Calendar.YEAR, Integer.parseInt(splittedDate[5]));
             
                teasedText = teasedText+" - "+formatRelativeDate(cal.getTime().getTime());
             }
       }
       return teasedText;
   }
   /**
    * Returns the zero-based value Calendar.MONTH expects; any text that matches none of the names,
    * including null, gives 11.
    */
   public static int monthIndex(String month){
       if ("JAN".equalsIgnoreCase(month)) {
           return 0;
        }else if ("FEB".equalsIgnoreCase(month)) {
           return 1;
        }else if ("MAR".equalsIgnoreCase(month)) {
           return 2;
        }else if ("APR".equalsIgnoreCase(month)) {
           return 3;
        }else if ("MAY".equalsIgnoreCase(month)) {
           return 4;
        }else if ("JUN".equalsIgnoreCase(month)) {
           return 5;
        }else if ("JUL".equalsIgnoreCase(month)) {
           return 6;
        }else if ("AUG".equalsIgnoreCase(month)) {
           return 7;
        }else if ("SEP".equalsIgnoreCase(month)) {
           return 8;
        }else if ("OCT".equalsIgnoreCase(month)) {
           return 9;
        }else if ("NOV".equalsIgnoreCase(month)) {
           return 10;
        } else {
           return 11;
        }
   }
   /**
    * Returns Calendar's day-of-week numbering, Sunday 1 through Saturday 7; unmatched text gives
    * 7.
    */
   public static int weekdayIndex(String weekday){
       if ("Sun".equalsIgnoreCase(weekday)) {
           return 1;
        }else if ("Mon".equalsIgnoreCase(weekday)) {
           return 2;
        }else if ("Tue".equalsIgnoreCase(weekday)) {
           return 3;
        }else if ("Wed".equalsIgnoreCase(weekday)) {
           return 4;
        }else if ("Thu".equalsIgnoreCase(weekday)) {
           return 5;
        }else if ("Fri".equalsIgnoreCase(weekday)) {
           return 6;
        } else {
           return 7;
        }
   }
   /**
    * Hour is unpadded and minute is padded to two digits, for example 9:05.
    */
   private static void appendTime(StringBuffer teasedText,Calendar cal){
        teasedText.append((cal.get(Calendar.HOUR_OF_DAY)));
        teasedText.append(":");
        if (cal.get(Calendar.MINUTE) < 10)
            teasedText.append("0");
        teasedText.append(cal.get(Calendar.MINUTE));
   }
   private static void appendDate(StringBuffer teasedText,Calendar cal){
       // The "US" setting orders month before day; any other value gives day/month/year, and MONTH
       // is zero-based, hence the +1.
       if ("US".equalsIgnoreCase(SessionManager.settings.getToken())) {
            teasedText.append(cal.get(Calendar.MONTH)+1);
            teasedText.append("/");
            teasedText.append(cal.get(Calendar.DAY_OF_MONTH));
            teasedText.append("/");
        } else {
            teasedText.append(cal.get(Calendar.DAY_OF_MONTH));
            teasedText.append("/");
            teasedText.append(cal.get(Calendar.MONTH)+1);
            teasedText.append("/");
        }
        teasedText.append(cal.get(Calendar.YEAR));
   }

    public static void drawTruncatedText(Graphics g,String text,int x,int y,int width,Font font,int color,int aligment){
        g.setFont(font);
        g.setColor(color);
        // TextUtils.ellipsize shortens the text to width before drawing, with the alignment anchor
        // passed through.
        g.drawString(TextUtils.ellipsize(text, font, width), x, y, aligment);
    }
    
    public static void drawSeparator(Graphics g,Rect rect){
        g.setColor(0xFF626262);
            // The line lies one pixel above rect and spans exactly its width, from rect.x to
            // rect.x+rect.width-1.
            g.drawLine(rect.x, rect.y-1, rect.x+rect.width-1, rect.y-1);
    }
    public static final void drawBuffer(Graphics g,int x,int y,int width,int height){
        // On that model, outside the emulator, the graphics translation is added to x and y by
        // hand before drawRGB is called.
        if(DeviceInfo.isSonyEricssonModel() && !DeviceInfo.isEmulator()){
            x+=g.getTranslateX();
            y+=g.getTranslateY();
        }
        // Tiles in 120-pixel chunks, for example width 300 draws 120, 120 then 60; a scanlength of
        // 0 repeats the same row for every line of height.
        for (int dx = 0; dx < width; dx += transparentPixels.length) {
            g.drawRGB(transparentPixels, 0, 0, x + dx, y, Math.min(transparentPixels.length, width - dx), height, true);
        }
    }
  public static void drawTextBlocks(Graphics g,ValueHolder[] items, Font font,int x,int y, int realWidth,int itemHeight,int fgColour, int fgsColour, int bkColour,int alignment,int underline,boolean selected) {
     drawTextBlocksCount(g,items,items.length,font,x,y,realWidth,itemHeight,fgColour,fgsColour,bkColour,alignment,underline,selected);
  }
  /**
   * Draws the first count rows, each from a ValueHolder's words, stepping down by itemHeight;
   * count must not exceed items.length.
   */
  public static void drawTextBlocksCount(Graphics g,ValueHolder[] items,int count, Font font,int x,int y, int realWidth,int itemHeight,int fgColour, int fgsColour, int bkColour,int alignment,int underline,boolean selected) {
     int dy = y;
     int dx =x;

     final int stop = count;

     for (int i = 0; i < stop; i++) {
        final String[] strings = items[i].items;

        final int spaceWidth;

        // alignment 1: words spread over the full width
        if (alignment == 1 ) {
            // For justified rows the holder's count is taken as the width already used by the
            // words, and the leftover space is shared between the gaps.
            int stringWidth =  items[i].count;
            int back = realWidth - stringWidth;
            if(strings.length > 1){
                if(items[i].enabled){
                    spaceWidth = font.charWidth(' ');
                }else{
                    // For example realWidth 100, count 70 and four words give gaps of 30/3 = 10
                    // pixels; an enabled holder keeps normal spacing.
                    spaceWidth = back/(strings.length-1);
                }
            }else{
                spaceWidth = 0;
            }
        } else {
            spaceWidth = font.charWidth(' ');
        }

        int totalStringsWidth = 0;

        for (int j = 0; j < strings.length; j++) {
           totalStringsWidth += font.stringWidth(strings[j]);
           if (j < (strings.length - 1)) {
              totalStringsWidth += spaceWidth;
           }
        }

        // alignment 2: right, 3: centered
        if (alignment == 2) {
           // dx is only reassigned for right and centred alignment; otherwise it stays at x for
           // every row.
           dx = x + realWidth - totalStringsWidth;
        } else if (alignment == 3) {
           dx = x + (realWidth - totalStringsWidth) / 2;
        }
        if (selected) {
             g.setColor(bkColour);
             // The highlight covers only the drawn text width at font height, not the whole
             // realWidth.
             g.fillRect(dx, dy, totalStringsWidth, font.getHeight());
             g.setColor(fgsColour);
         } else {
             g.setColor(fgColour);
         }
        
        int sx = dx;

        for (int j = 0; j < strings.length; j++) {

           g.setFont(font);

           g.drawString(strings[j], sx, dy,
               Graphics.TOP | Graphics.LEFT);

           sx += font.stringWidth(strings[j]);

           if (j < (strings.length - 1)) {
              sx += spaceWidth;
           }
        }

        // The underline is drawn one pixel below the baseline in the background colour, and only
        // for rows that are not selected.
        if (underline == 4) {
           if (!selected) {
               g.setColor(bkColour);
               g.drawLine(dx, dy + font.getBaselinePosition() + 1,
                dx + totalStringsWidth, dy + font.getBaselinePosition() + 1);
           }
        }
        dy += itemHeight;
     }
  }
  /**
   * Load an image resource
   * @param resource
   * @return the image, or null if it could not be loaded
   */
  public static Image loadImageSafe(String resource ){
      Image bg = null;
      try{
      // Any Throwable from the application loader, including errors, triggers a retry with the
      // plain resource loader; if that also fails the error is logged and null returned.
      bg = ShoZu.loadImage(resource);
      }catch(Throwable e){
           try {
               bg = Image.createImage(resource);
           } catch (Exception ex) {
               SessionManager.getLogger().logError(ImageUtils.class, "makeImage("+resource+")", ex);
           }
      }
      return bg;
  }
  public static String formatSize(long value){
      // Below 512*1024 the size is shown as whole kilobytes by integer division, for example
      // 300000 gives 292KB; larger values use a float division that keeps one decimal place.
      return value<512*1024
              ?value/1024+"KB"
              : value/104448/10f+"MB";
  }
  public static String formatDuration(long duration){
      // Short durations round up to the next multiple of ten seconds, so 25 gives 30s and 30 gives
      // 40s; from 60 on, whole minutes are shown, for example 150 gives 2 min.
      return duration<60
              ?((duration/10)+1)*10+"s"
              : duration/60+" min";
  }

  public static Image fitWithOrientation(Image src,int maxWidth,int maxHeight,ProfileItem item){
        int orient=-1;
        if(item!=null){
            // The orientation is read from the first comma-separated "r=" token; with no item or
            // no such token it stays -1 and no rotation is applied.
            String parts[] = TextUtils.split(item.getUploads(), ',');
            for(int i=0;i<parts.length;i++){
                if(parts[i].startsWith("r=")){
                    orient = Integer.parseInt(parts[i].substring(2));
                    break;
                }
            }
        }
        int w = src.getWidth();
        int h = src.getHeight();

        // For quarter turns the fit is computed on the swapped dimensions, because the image will
        // be rotated after scaling.
        if(orient==1 || orient ==3){
            w = src.getHeight();
            h = src.getWidth();
        }
        int offsetx = 0, offsety = 0;
        int tar_w,tar_h;
        if (w * maxHeight > h * maxWidth ) {
            tar_w = maxWidth;
            tar_h = tar_w*h/w;
        } else {
            tar_h = maxHeight;
            tar_w = tar_h*w/h;
        }

        // The target is swapped back so src is scaled in its own orientation; for example 400x300
        // with r=1 into 240x320 scales to 320x240, then rotates to 240x320.
        if(orient==1 || orient ==3){
            int swap=tar_w;
            tar_w = tar_h;
            tar_h = swap;
        }
        Image img = scaleImage(src, tar_w, tar_h);

        // Orientation 1 rotates by 90 degrees, 2 by 180 and 3 by 270, each through rotateImage and
        // its device-specific handling.
        if(orient==1){
            img = ImageUtils.rotateImage(img, Sprite.TRANS_ROT90);
        }else if(orient==2){
            img = ImageUtils.rotateImage(img, Sprite.TRANS_ROT180);
        }else if(orient==3){
            img = ImageUtils.rotateImage(img, Sprite.TRANS_ROT270);
        }
        return img;
    }

}
