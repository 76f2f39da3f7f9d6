/*
 * Decodes large baseline JPEG files into a reduced image with one pixel per 8x8 block, using only
 * the DC coefficient of each block; frames at or under a pixel limit go to the platform decoder
 * instead, and an EXIF thumbnail can be returned in place of decoding. All state lives in static
 * fields, so a busy flag lets only one decode run at a time and every path of decodeImage ends in
 * reset. decodeImage calls decodeJpeg, which walks the marker segments in decodeMarkers to collect
 * the frame, quantisation and Huffman tables and stops at the start of scan. decodeScan then
 * streams the entropy-coded data through a refillable buffer into decodeBlocks. Restart markers
 * make decodeBlocks return, so it resumes with fresh DC predictors, and when a scale factor
 * applies whole restart intervals are skipped to drop rows. The result may be doubled in size by
 * interpolation or resampled to a requested size.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ProgressiveJpegDecoder {
   /**
    * Maps the n-th coefficient in zigzag transmission order to its row-major position in the 8x8
    * block; readQuantTables uses it to store quantisers in natural order, so index 0 is the DC
    * quantiser that decodeBlocks reads.
    */
   private static final int[] ZIGZAG_ORDER = new int[]{0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};
   /**
    * Status shared by every stage: 0 means go on, 1 means a small image (from the frame header) or
    * a restart marker (during the scan), 2 end of image, 3 use the EXIF thumbnail; decodeImage
    * turns other values into an exception.
    */
   private static int errorCode = 0;
   /**
    * Value 1 records that a start-of-image marker was seen and value 2 that a frame header was
    * parsed; a repeat of either gives status 8.
    */
   private static int frameFlags = 0;
   private static int restartInterval;
   private static byte samplePrecision;
   private static char frameWidth;
   private static char frameHeight;
   private static byte[] componentIds = new byte[4];
   private static byte[] componentOrder = new byte[4];
   private static byte[] horizontalSampling = new byte[4];
   private static byte[] verticalSampling = new byte[4];
   private static byte[] tableSelectors = new byte[4];
   private static byte[] dcTableIndex = new byte[4];
   private static byte[] acTableIndex = new byte[4];
   private static byte spectralStart;
   private static byte spectralEnd;
   private static byte successiveHigh;
   private static byte successiveLow;
   private static byte scanComponentCount = 0;
   private static byte frameComponentCount = 0;
   private static int pendingBits = 0;
   private static int height;
   private static int width;
   private static byte scanCount = 0;
   private static byte componentLimit = 4;
   private static int[][] quantTables = new int[4][];
   private static InputStream input;
   private static byte[] buffer;
   private static int bufferPos;
   private static byte[] savedBuffer;
   private static int savedPos;
   private static int[] pixels;
   private static Image thumbnail;
   private static int outputOffset;
   private static boolean busy = false;
   /**
    * Frames whose two size fields multiply to at most this are left to Image.createImage rather
    * than decoded here.
    */
   private static int maxPixels = 307200;
   /**
    * Sampling byte of component 1: 0x21 ('!') puts the two luma blocks of an MCU side by side,
    * 0x12 one above the other; decodeBlocks lays out its output pixels to match.
    */
   private static char colorMode = '!';
   /**
    * Counts down the bytes not yet read from the file and caps each fillBuffer read.
    */
   public static int bytesRemaining = 0;
   /**
    * 0 means no target height; otherwise it sets the row skip factor in initDimensions and affects
    * the thumbnail choice in readThumbnail.
    */
   public static int requestedHeight = 0;
   public static int requestedWidth = 0;
   private static int bytesRead;
   /**
    * Swapped in for the input buffer when a restart marker is met, so the bit reader can finish
    * the current MCU from its zero bytes.
    */
   private static byte[] scratchBuffer = new byte[16];
   private static byte[] headerBytes = new byte[2];
   private static int[][] acTables = new int[4][];
   private static int[][] dcTables = new int[4][];
   /**
    * Huffman tables per scan component, filled in scan order by buildComponentTables; decodeBlocks
    * uses entries 0 to 2.
    */
   private static int[][] componentDcTables = new int[10][];
   private static int[][] componentAcTables = new int[10][];
   /**
    * Output positions and row limit that decodeBlocks saves through restoreState, so decoding
    * resumes at the same pixel after each restart interval.
    */
   private static int pixelPosA = 0;
   private static int pixelPosB = 0;
   private static int pixelLimit = 0;
   private static byte scanState = 0;
   private static int[][] componentTables = new int[4][];
   /**
    * Number of block rows that map to one output row when requestedHeight is set; it only takes
    * effect when restart intervals line up with output rows.
    */
   private static int scaleFactor = 1;

   /**
    * Returns an Image, or null when the file can't be opened, when createImage is false or when
    * the platform decoder fails; targetWidth and targetHeight of -1 keep the decoded size. A
    * throwable from decoding is rethrown after reset, so the busy flag is cleared.
    */
   public static Image decodeImage(FileAccessor file, int targetWidth, int targetHeight, boolean createImage) throws Exception {
      // All working state is static, so a second call while one is running is refused.
      if (busy) {
         throw new IllegalStateException("In use");
      }
      busy = true;
      requestedHeight = targetHeight;
      requestedWidth = targetWidth;

      try {
         input = file.openInputStream();
         bytesRemaining = (int)file.fileSize();
      } catch (Exception e) {
         reset();
         return null;
      }

      try {
         decodeJpeg();
      } catch (Throwable e) {
         reset();
         throw e;
      }
      // errorCode after parsing picks the path: 0 or 2 use the decoded pixels, 1 reopens the file
      // for the platform decoder, 3 uses the EXIF thumbnail.
      switch(errorCode) {
      case 0:
      case 2:
         break;
      case 1: {
         // Small images are left to the platform decoder
         Image image;
         try {
            // The first stream has already been read past the headers, so Image.createImage needs
            // a fresh one.
            input.close();
            input = file.openInputStream();
            image = Image.createImage(input);
         } catch (Exception e) {
            reset();
            return null;
         }

         if (targetWidth != -1 && targetHeight != -1) {
            try {
               // A resampling failure keeps the unscaled image.
               image = ImageUtils.resampleImage(image, targetWidth, targetHeight);
            } catch (Throwable e) {
            }
         }

         reset();
         System.gc();
         return image;
      }
      case 3:
         // reset zeroes width and height and drops pixels, so the thumbnail's own size is read
         // after it.
         reset();
         width = thumbnail.getWidth();
         height = thumbnail.getHeight();
         if (createImage) {
            return thumbnail;
         }

         pixels = new int[width * height];
         thumbnail.getRGB(pixels, 0, width, 0, 0, width, height);
         thumbnail = null;
         break;
      default: {
         int code = errorCode;
         reset();
         throw new Exception("Decoding error = " + code);
      }
      }

      if (createImage) {
         // Upsample once when the caller wants more pixels than were decoded or gave no size at
         // all, but only for results of at most 12288 pixels; e.g. a 100x80 block image (8000
         // pixels) with a 0x0 request becomes 199x159.
         if ((requestedWidth * requestedHeight > pixels.length || requestedWidth == 0 && requestedHeight == 0) && pixels.length <= 12288) {
            downsamplePixels(pixels, width, height);
         }

         Image result;
         if (targetWidth != -1 && targetHeight != -1) {
            result = ImageUtils.resampleRgb(pixels, width, height, targetWidth, targetHeight);
         } else {
            // processAlpha is false, so the zero alpha byte of each pixel is ignored.
            result = Image.createRGBImage(pixels, width, height, false);
         }

         reset();
         return result;
      }
      reset();
      return null;
   }

   /**
    * Results go into the static pixels, width and height, not into source: each dimension roughly
    * doubles, every source pixel lands on an even row and column, and the gaps get channel
    * averages of their neighbours.
    */
   public static void downsamplePixels(int[] source, int sourceWidth, int sourceHeight) {
      int newWidth = sourceWidth << 1;
      int newHeight = sourceHeight << 1;
      // The shifted size is always even, so the output is always 2n-1 wide and high; a 3x2 source
      // gives 5x3.
      if ((newWidth & 1) == 0) {
         --newWidth;
      }

      if ((newHeight & 1) == 0) {
         --newHeight;
      }

      int[] result = new int[newWidth * newHeight];
      int rowEnd = 0;

      // Spread each source row onto every other output row, averaging horizontal neighbours
      try {
         int src = 0;
         int dst = 0;

         while(src < source.length) {
            int current = source[src++];
            rowEnd += sourceWidth;

            while(src < rowEnd) {
               int previous = current;
               result[dst] = previous;
               current = source[src++];
               // Each channel is averaged on its own so sums can't spill into the next byte; the
               // alpha byte stays zero.
               result[dst + 1] = (previous >> 16 & 255) + (current >> 16 & 255) >> 1 << 16 | (previous >> 8 & 255) + (current >> 8 & 255) >> 1 << 8 | (previous & 255) + (current & 255) >> 1;
               dst += 2;
            }

            result[dst++] = current;
            // Leaves the odd row below empty for the second pass.
            dst += newWidth;
         }
      } catch (Throwable e) {
      }

      // Fill the rows in between with the average of the rows above and below
      int above = 0;
      int middle = above + newWidth;
      int below = middle + newWidth;

      try {
         // above and below walk two finished even rows and middle the odd row between them; over
         // one step of the for loop all three advance by two rows in total, landing on the next
         // triple.
         for(; below < result.length; below += newWidth) {
            int end = above + newWidth;
            while(above < end) {
               int upper = result[above++];
               int lower = result[below++];
               result[middle++] = (upper >> 16 & 255) + (lower >> 16 & 255) >> 1 << 16 | (upper >> 8 & 255) + (lower >> 8 & 255) >> 1 << 8 | (upper & 255) + (lower & 255) >> 1;
            }

            above += newWidth;
            middle += newWidth;
         }
      } catch (Throwable e) {
      }

      pixels = result;
      width = newWidth;
      height = newHeight;
   }

   /**
    * Clears the per-call output and the busy flag and closes the stream; frameFlags and the tables
    * are cleared by decodeJpeg instead.
    */
   public static void reset() {
      pixels = null;
      width = 0;
      height = 0;
      errorCode = 0;
      busy = false;
      if (input != null) {
         try {
            input.close();
         } catch (Throwable e) {
         }

         input = null;
      }

   }

   /**
    * Refills buffer with up to 65535 bytes and appends two 0xFF sentinels, so reaching the end of
    * data goes through the 0xFF path into readCodedByte, which recognises the sentinels by
    * position. Returns the first byte with bufferPos at 1, or -1 with errorCode 20 when the read
    * returns -1 or throws.
    */
   private static final byte fillBuffer() {
      errorCode = 0;
      bytesRead = -1;

      try {
         int length = bytesRemaining < 65535 ? bytesRemaining : 65535;
         bytesRead = input.read(buffer, 0, length);
         bytesRemaining -= bytesRead;
      } catch (IOException e) {
         bytesRead = -1;
      }

      if (bytesRead == -1) {
         errorCode = 20;
         return -1;
      } else {
         bufferPos = 0;
         buffer[bytesRead] = -1;
         buffer[bytesRead + 1] = -1;
         return buffer[bufferPos++];
      }
   }

   /**
    * Called after 0xFF and a nonzero byte were consumed, so the byte at bufferPos - 1 is the one
    * following 0xFF. Returns a data byte, 0 for a restart marker (after switching to
    * scratchBuffer), -39 at end of image, or -1.
    */
   private static final int readCodedByte() {
      int value = buffer[bufferPos - 1];
      // A second 0xFF here is either the sentinel pair or a real 0xFF that ended the data just
      // before the sentinels.
      if (value == -1) {
         // Both sentinels were consumed, so the 0xFF was not data: refill and return the new first
         // byte unless it is itself 0xFF, in which case the byte after it is examined.
         if (bufferPos == bytesRead + 2) {
            byte nextByte = fillBuffer();
            if (nextByte != -1) {
               return nextByte;
            }

            value = buffer[bufferPos++];
         } else {
            // Only the first sentinel was consumed: the data ended with a real 0xFF, and the byte
            // paired with it is the first byte of the next read.
            if (bufferPos != bytesRead + 1) {
               errorCode = 14;
               return -1;
            }

            value = fillBuffer();
         }
      }

      // Second-byte values: 0xD0 to 0xD7 are restart markers, 0xD9 end of image, and 0x00 the
      // stuffing after a data 0xFF whose pair crossed a refill.
      switch(value) {
      case -48:
      case -47:
      case -46:
      case -45:
      case -44:
      case -43:
      case -42:
      case -41:
         // The position just after the marker is saved; decodeBlocks finishes its MCU from the
         // scratch bytes and restoreState switches back.
         savedBuffer = buffer;
         savedPos = bufferPos;
         buffer = scratchBuffer;
         bufferPos = 0;
         errorCode = 1;
         value = 0;
         break;
      // End of image keeps the value and sets errorCode 2, which stops decodeBlocks and the loop
      // in decodeScan.
      case -39:
         errorCode = 2;
         break;
      case -36:
         errorCode = 14;
      default:
         errorCode = 14;
         value = -1;
         break;
      // 0xFF followed by 0x00 stands for the data byte 0xFF, which is -1 as a byte.
      case 0:
         value = -1;
         break;
      }

      return value;
   }

   /**
    * Returns 0 when the first two bytes are 0xFF 0xD8, 9 for anything else and 20 on a read
    * failure.
    */
   private static final int checkStartOfImage() {
      try {
         new DataInputStream(input).readFully(headerBytes, 0, 2);
         bytesRemaining -= 2;
         if (headerBytes[0] != -1 || headerBytes[1] != -40) {
            return 9;
         }
         return 0;
      } catch (IOException e) {
         return 20;
      }
   }

   /**
    * Handles a 0xD8 marker met in the marker loop: only the first one is accepted.
    */
   private static final int readJfifHeader() {
      if ((frameFlags & 1) != 0) {
         return 8;
      } else {
         frameFlags |= 1;
         return 0;
      }
   }

   /**
    * Fields in order are precision, two 16-bit sizes and the component count; in the JPEG frame
    * header the first size is the line count and the second the samples per line, which is why
    * initDimensions takes the output width from frameHeight.
    */
   private static final int readFrameHeader() {
      int length = readSegment(false);
      if ((frameFlags & 2) != 0) {
         return 8;
      } else {
         samplePrecision = buffer[bufferPos++];
         frameWidth = (char)(buffer[bufferPos++] << 8 | buffer[bufferPos++] & 255);
         frameHeight = (char)(buffer[bufferPos++] << 8 | buffer[bufferPos++] & 255);
         frameComponentCount = buffer[bufferPos++];
         length -= 6;
         if (frameWidth > 0 && frameHeight > 0 && frameComponentCount > 0 && frameComponentCount <= 4) {
            // Status 1 ends the marker loop with errorCode 1 and sends the file to the platform
            // decoder; e.g. 600x500 = 300000 is at most 307200.
            if (frameWidth * frameHeight <= maxPixels) {
               return 1;
            } else if (length != frameComponentCount * 3) {
               return 24;
            } else {
               for(byte component = 0; component < frameComponentCount; ++component) {
                  componentOrder[component] = component;
                  componentIds[component] = buffer[bufferPos++];
                  char sampling = (char)(buffer[bufferPos++] & 255);
                  // Component 1 must use 0x21 or 0x12 sampling and every other component 0x11, the
                  // layout of two luma blocks per MCU that decodeBlocks assumes.
                  if (componentIds[component] == 1) {
                     colorMode = sampling;
                     if (sampling != '!' && sampling != '\u0012') {
                        return 23;
                     }
                  } else if (sampling != '\u0011') {
                     return 23;
                  }

                  horizontalSampling[component] = (byte)(sampling >> 4 & 15);
                  verticalSampling[component] = (byte)(sampling & 15);
                  tableSelectors[component] = buffer[bufferPos++];
               }

               frameFlags |= 2;
               return 0;
            }
         } else {
            return 10;
         }
      }
   }

   /**
    * Needs a parsed frame (status 12 otherwise). The payload must be 4 bytes plus 2 per component,
    * e.g. 10 for three components. Table selectors are stored at the frame position of the
    * matching component id, and an id not in the frame gives 13.
    */
   private static final int readScanHeader() {
      if ((frameFlags & 2) == 0) {
         return 12;
      } else {
         int length = readSegment(false);
         scanComponentCount = buffer[bufferPos++];
         if (length == scanComponentCount * 2 + 4 && scanComponentCount >= 1 && scanComponentCount <= 4) {
            for(int index = 0; index < scanComponentCount; ++index) {
               int componentId = buffer[bufferPos++] & 255;
               int tables = buffer[bufferPos++] & 255;
               int component;

               for(component = 0; component < frameComponentCount; ++component) {
                  if (componentId == componentIds[component]) {
                     dcTableIndex[component] = (byte)(tables >> 4 & 15);
                     acTableIndex[component] = (byte)(tables & 15);
                     break;
                  }
               }

               if (component == frameComponentCount) {
                  return 13;
               }
            }

            spectralStart = buffer[bufferPos++];
            spectralEnd = buffer[bufferPos++];
            int approximation = buffer[bufferPos++] & 255;
            successiveHigh = (byte)(approximation >> 4 & 15);
            successiveLow = (byte)(approximation & 15);
            pendingBits = 0;
            ++scanCount;
            return 0;
         } else {
            return 26;
         }
      }
   }

   /**
    * Each table takes 65 bytes: a precision/id byte and 64 8-bit quantisers in zigzag order. Only
    * 8-bit tables (21 otherwise) with ids 0 to 3 (18 otherwise) are accepted, and the segment must
    * hold whole tables (22 otherwise).
    */
   private static final int readQuantTables() {
      int remaining = readSegment(false);
      int[] table = null;

      for(; remaining > 0; remaining -= 65) {
         int info = buffer[bufferPos++] & 255;
         int precision = info >> 4;
         int tableId = info & 15;
         if (precision != 0) {
            return 21;
         }

         if (tableId >= 4) {
            return 18;
         }

         // A table array is allocated only while the slot is empty; decodeJpeg empties every slot
         // after each image.
         if (quantTables[tableId] == null) {
            table = new int[64];
            quantTables[tableId] = table;
         }

         for(int index = 0; index < 64; ++index) {
            table[ZIGZAG_ORDER[index]] = buffer[bufferPos++] & 255;
         }
      }

      if (remaining != 0) {
         return 22;
      } else {
         return 0;
      }
   }

   /**
    * The payload must be exactly the 2-byte interval, counted in MCUs; status 27 otherwise.
    */
   private static final int readRestartInterval() {
      if (readSegment(false) != 2) {
         return 27;
      } else {
         restartInterval = buffer[bufferPos++] << 8 | buffer[bufferPos++] & 255;
         return 0;
      }
   }

   /**
    * Parses an APP1 segment as EXIF. Status 3, which makes decodeImage return the thumbnail, comes
    * when the thumbnail is taller than 64 pixels or a requested height is under three times its
    * height; e.g. a 48-pixel thumbnail serves a request of 120 (120/48 = 2) but not 160 (160/48 =
    * 3). An exception while building it falls back to a full decode.
    */
   private static final int readThumbnail() {
      int length = readSegmentData();
      ExifReader exif = ExifReader.fromBytes(buffer, 0, length);
      if (exif != null) {
         try {
            thumbnail = exif.createThumbnail(-1, -1);
            if ((thumbnail == null || requestedHeight == 0 || requestedHeight / thumbnail.getHeight() >= 3) && thumbnail.getHeight() <= 64) {
               return 0;
            }

            return 3;
         } catch (Exception e) {
            return 0;
         }
      }

      return 0;
   }

   /**
    * Returns the second of the next two bytes as a signed value, e.g. 0xC0 comes back as -64; a
    * first byte other than 0xFF sets errorCode 14 but the second byte is still returned.
    */
   private static final int readMarker() {
      try {
         new DataInputStream(input).readFully(headerBytes, 0, 2);
         bytesRemaining -= 2;
         if (headerBytes[0] != -1) {
            errorCode = 14;
         }

         return headerBytes[1];
      } catch (IOException e) {
         errorCode = 20;
         return 0;
      }
   }

   /**
    * The big-endian length field counts its own two bytes, so length - 2 payload bytes go into a
    * new buffer read from bufferPos 0; e.g. a field of 0x0011 reads 15 bytes. Returns -1 with
    * errorCode 20 on a read failure.
    */
   private static final int readSegment(boolean skip) {
      try {
         new DataInputStream(input).readFully(headerBytes, 0, 2);
         int length = (headerBytes[0] << 8 & '\uff00' | headerBytes[1] & 255) - 2;
         buffer = new byte[length];
         bufferPos = 0;
         new DataInputStream(input).readFully(buffer, 0, length);
         bytesRemaining -= length + 2;
         return length;
      } catch (IOException e) {
         errorCode = 20;
         return -1;
      }
   }

   /**
    * Same as readSegment, but the buffer has two spare bytes after the payload.
    */
   private static final int readSegmentData() {
      try {
         new DataInputStream(input).readFully(headerBytes, 0, 2);
         int length = (headerBytes[0] << 8 & '\uff00' | headerBytes[1] & 255) - 2;
         buffer = new byte[length + 2];
         bufferPos = 0;
         new DataInputStream(input).readFully(buffer, 0, length);
         bytesRemaining -= length + 2;
         return length;
      } catch (IOException e) {
         errorCode = 20;
         return -1;
      }
   }

   /**
    * Reads markers up to the start of scan, switching on the signed second byte. Only baseline
    * frames (0xC0) are parsed; other frame types and 0xCC give 15, restart, DNL, TEM and
    * end-of-image markers give 14, APPn and comment segments other than APP1 are skipped, and
    * unknown markers give 19. Returns 2 without setting errorCode once a scan header parses.
    */
   private static final int decodeMarkers() {
      int status = 0;
      if ((frameFlags & 1) == 0) {
         status = checkStartOfImage();
      }

      while(status == 0) {
         switch(readMarker()) {
         case -64:
            status = readFrameHeader();
            break;
         case -63:
         case -62:
         case -61:
         case -59:
         case -58:
         case -57:
         case -56:
         case -55:
         case -54:
         case -53:
         case -51:
         case -50:
         case -49:
            status = 15;
            break;
         case -60:
            status = readHuffmanTables();
            break;
         case -52:
            status = 15;
            break;
         case -48:
         case -47:
         case -46:
         case -45:
         case -44:
         case -43:
         case -42:
         case -41:
         case -36:
         case 1:
            status = 14;
            break;
         case -40:
            status = readJfifHeader();
            break;
         case -39:
            status = 14;
            break;
         case -38:
            status = readScanHeader();
            if (status == 0) {
               return 2;
            }
            break;
         case -37:
            status = readQuantTables();
            break;
         case -35:
            status = readRestartInterval();
            break;
         case -32:
         case -30:
         case -29:
         case -28:
         case -27:
         case -26:
         case -25:
         case -24:
         case -23:
         case -22:
         case -21:
         case -20:
         case -19:
         case -18:
         case -17:
            readSegment(true);
            status = 0;
            break;
         case -31:
            status = readThumbnail();
            break;
         case -2:
            readSegment(true);
            status = 0;
            break;
         default:
            status = 19;
            break;
         }
      }

      if (status != 0) {
         errorCode = status;
      }

      return status;
   }

   /**
    * Resolves each scan component's selectors into parsed Huffman tables, so decodeBlocks can
    * switch tables by position alone.
    */
   private static final void buildComponentTables() {
      for(int component = 0; component < scanComponentCount; ++component) {
         componentDcTables[component] = dcTables[dcTableIndex[component]];
         componentAcTables[component] = acTables[acTableIndex[component]];
      }

   }

   private static final int readHuffmanTables() {
      int remaining = readSegment(false);
      int[] counts = new int[17];

      while(remaining > 0) {
         int tableInfo = buffer[bufferPos++];
         counts[0] = 0;
         int total = 0;

         for(int length = 1; length <= 16; ++length) {
            total += buffer[bufferPos++] & 255;
            counts[length] = total;
         }

         remaining -= 17;
         // More than 256 symbols, or more than the bytes left in the segment, gives status 16.
         if (total > 256 || total > remaining) {
            return 16;
         }

         int[] table;
         // Bit 4 of the info byte marks an AC table. The first 256 entries are indexed by the next
         // 8 bits; DC tables have room for one more 256-entry block and AC tables for seven.
         if ((tableInfo & 16) != 0) {
            table = new int[2048];
         } else {
            table = new int[512];
         }

         int fillEnd = 0;
         int position = 0;
         int codeIndex = 0;
         int subTable = 1;
         int blockBase = 0;

         // Entries hold the code length in the high bits and the symbol in the low byte;
         // codes longer than 8 bits point to a second-level block
         for(int pass = 0; pass < 16; pass += 8) {
            for(int length = 1 + pass; length < 9 + pass; ++length) {
               int span = 256 >> length - pass;

               while(codeIndex < counts[length]) {
                  int entry = length << 16 | buffer[bufferPos++] & 255;
                  ++codeIndex;
                  fillEnd += span;

                  for(; position < fillEnd; ++position) {
                     table[position] = entry;
                  }

                  if (position == blockBase + 256) {
                     blockBase += 256;
                  }
               }
            }

            // Entries still free after the codes of up to 8 bits are prefixes of longer codes;
            // each gets the index of its own second-level block (block number shifted by 8), which
            // is below 65536 because its length field is 0. The second pass fills those blocks
            // from entry 256 on, a 9-bit code taking 128 entries.
            if (position < 256) {
               while(position < 256) {
                  table[position] = subTable << 8;
                  ++position;
                  ++subTable;
               }

               fillEnd = position;
               blockBase += 256;
            }
         }

         remaining -= total;

         try {
            if ((tableInfo & 16) != 0) {
               // The low bits of the info byte are the table id; an id outside 0 to 3 throws and
               // gives status 17.
               tableInfo -= 16;
               acTables[tableInfo] = table;
               continue;
            }

            dcTables[tableInfo] = table;
         } catch (Exception e) {
            return 17;
         }
      }

      return 0;
   }

   /**
    * Switches back to the saved input buffer and stores the output positions for the next call.
    */
   private static final void restoreState(int pixelPos, int pixelPos2, int pixelLimit) {
      buffer = savedBuffer;
      bufferPos = savedPos;
      pixelPosA = pixelPos;
      pixelPosB = pixelPos2;
      ProgressiveJpegDecoder.pixelLimit = pixelLimit;
   }

   /**
    * Decodes the scan keeping only the DC coefficient of each block, so every 8x8 block
    * becomes one RGB pixel. Returns at a restart marker or on an error.
    */
   private static final void decodeBlocks() {
      // bits holds the stream left-aligned so bits 23 to 16 are the next 8 to look up; bitCount
      // counts valid bits past those 8 at a lookup and all valid bits once a code is consumed.
      // Every local, the DC predictors included, starts at zero on each call, which is the reset a
      // restart interval needs.
      int bits = 0;
      int bitCount = 0;
      int dcY = 0;
      int dcCb = 0;
      int dcCr = 0;
      int luma0 = 0;
      int luma1 = 0;
      int chromaBlue = 0;
      // Index 0 of each quantisation table is the DC quantiser, since readQuantTables stores them
      // in natural order.
      int dcQuantY = quantTables[tableSelectors[0]][0];
      int dcQuantCb = quantTables[tableSelectors[1]][0];
      int dcQuantCr = quantTables[tableSelectors[2]][0];
      int[] dcTable = componentDcTables[0];
      int[] acTable = componentAcTables[0];
      int[] out = pixels;
      // Set when a restart marker turns up mid-MCU; the MCU is then finished from scratchBuffer
      // and the method returns after writing its pixels.
      int stopAfterBlock = 0;
      int block = 0;
      int pos = pixelPosA;
      int pos2 = pixelPosB;
      int limit = pixelLimit;

      while(true) {
         // At least 8 spare bits are present, so they become the lookup window without reading a
         // byte.
         if (bitCount >= 8) {
            bitCount -= 8;
         } else {
            int nextByte = buffer[bufferPos++];
            // 0xFF followed by 0x00 is a stuffed data byte and is used as read; any other follower
            // is a marker or the sentinels.
            if (nextByte == -1 && buffer[bufferPos++] != 0) {
               nextByte = readCodedByte();
               if (errorCode != 0) {
                  if (errorCode != 1) {
                     return;
                  }

                  // At an MCU boundary nothing is pending, so the position is saved and decodeScan
                  // calls again for the next interval.
                  if (block == 0) {
                     restoreState(pos, pos2, limit);
                     return;
                  }

                  stopAfterBlock = 1;
               }
            }

            // Places the new byte right after the valid bits.
            bits |= (nextByte & 255) << 16 - bitCount;
         }

         // An entry of 65536 or more is a code of at most 8 bits with its length above bit 16;
         // anything less is the base of a second-level block.
         int code = dcTable[(bits & 16777215) >> 16];
         int shifted;
         int available;
         if (code < 65536) {
            // Long code: move the window up one byte, append another byte and index the
            // second-level block with the next 8 bits; shifting by codeLength - 8 then drops the
            // code and realigns the rest at bit 23.
            int wide = bits << 8;
            int nextByte = buffer[bufferPos++];
            if (nextByte == -1 && buffer[bufferPos++] != 0) {
               nextByte = readCodedByte();
               if (errorCode != 0) {
                  if (errorCode != 1) {
                     return;
                  }

                  if (block == 0) {
                     restoreState(pos, pos2, limit);
                     return;
                  }

                  stopAfterBlock = 1;
               }
            }

            int merged = wide | (nextByte & 255) << 16 - bitCount;
            code = dcTable[code + ((merged & 16777215) >> 16)];
            int codeLength = code >> 16;
            shifted = merged << codeLength - 8;
            available = bitCount + (16 - codeLength);
         } else {
            int codeLength = code >> 16;
            shifted = bits << codeLength;
            available = bitCount + (8 - codeLength);
         }

         // The DC symbol is the bit size of the difference; bytes are appended until that many
         // bits are valid.
         int size = code & 255;
         for(; size > available; available += 8) {
            int nextByte = buffer[bufferPos++];
            if (nextByte == -1 && buffer[bufferPos++] != 0) {
               nextByte = readCodedByte();
               if (errorCode != 0) {
                  if (errorCode != 1) {
                     return;
                  }

                  if (block == 0) {
                     restoreState(pos, pos2, limit);
                     return;
                  }

                  stopAfterBlock = 1;
               }
            }

            shifted |= (nextByte & 255) << 16 - available;
         }

         // Takes the top size bits and sign-extends them: with size 3, bits 010 give 2, below 4,
         // so 2 - 8 + 1 = -5, while 110 stays 6; size 0 gives 0.
         int diff = (shifted & 16777215) >> 24 - size;
         if (diff < 1 << size - 1) {
            diff += (-1 << size) + 1;
         }

         bitCount = available - size;
         bits = shifted << size;
         int dcDiff = diff;

         // AC coefficients are read only to skip over them
         for(int coefficient = 1; coefficient < 64; ++coefficient) {
            if (bitCount >= 8) {
               bitCount -= 8;
            } else {
               int nextByte = buffer[bufferPos++];
               if (nextByte == -1 && buffer[bufferPos++] != 0) {
                  nextByte = readCodedByte();
                  if (errorCode != 0) {
                     if (errorCode != 1) {
                        return;
                     }

                     if (block == 0) {
                        restoreState(pos, pos2, limit);
                        return;
                     }

                     stopAfterBlock = 1;
                  }
               }

               bits |= (nextByte & 255) << 16 - bitCount;
            }

            int acCode = acTable[(bits & 16777215) >> 16];
            if (acCode < 65536) {
               int wide = bits << 8;
               int nextByte = buffer[bufferPos++];
               if (nextByte == -1 && buffer[bufferPos++] != 0) {
                  nextByte = readCodedByte();
                  if (errorCode != 0) {
                     if (errorCode != 1) {
                        return;
                     }

                     if (block == 0) {
                        restoreState(pos, pos2, limit);
                        return;
                     }

                     stopAfterBlock = 1;
                  }
               }

               int merged = wide | (nextByte & 255) << 16 - bitCount;
               acCode = acTable[acCode + ((merged & 16777215) >> 16)];
               int codeLength = acCode >> 16;
               bits = merged << codeLength - 8;
               bitCount += 16 - codeLength;
            } else {
               int codeLength = acCode >> 16;
               bits <<= codeLength;
               bitCount += 8 - codeLength;
            }

            int symbol = acCode & 255;
            int run = symbol >> 4;
            int acSize = symbol & 15;
            if (acSize != 0) {
               coefficient += run;
               for(; acSize > bitCount; bitCount += 8) {
                  int nextByte = buffer[bufferPos++];
                  if (nextByte == -1 && buffer[bufferPos++] != 0) {
                     nextByte = readCodedByte();
                     if (errorCode != 0) {
                        if (errorCode != 1) {
                           return;
                        }

                        if (block == 0) {
                           restoreState(pos, pos2, limit);
                           return;
                        }

                        stopAfterBlock = 1;
                     }
                  }

                  bits |= (nextByte & 255) << 16 - bitCount;
               }

               bitCount -= acSize;
               bits <<= acSize;
            } else {
               if (run != 15) {
                  break;
               }

               coefficient += 15;
            }
         }

         // An MCU's blocks come as luma, luma, Cb, Cr; the tables are switched after a block so
         // the next one is decoded with its component's tables.
         switch(block) {
         case 0:
            dcY += dcDiff;
            // The dequantised DC coefficient is eight times the block mean, so >> 3 gives the mean
            // sample and + 128 undoes the level shift; e.g. dcY 10 with quantiser 16 gives 148.
            luma0 = (dcY * dcQuantY >> 3) + 128;
            break;
         case 1:
            dcY += dcDiff;
            luma1 = (dcY * dcQuantY >> 3) + 128;
            dcTable = componentDcTables[1];
            acTable = componentAcTables[1];
            break;
         case 2:
            dcCb += dcDiff;
            chromaBlue = dcCb * dcQuantCb >> 3;
            dcTable = componentDcTables[2];
            acTable = componentAcTables[2];
            break;
         default: {
            dcCr += dcDiff;
            int chromaRed = dcCr * dcQuantCr >> 3;
            // Fixed-point YCbCr to RGB with 16 fraction bits: 116130, 22554, 46802 and 91881 are
            // 1.772, 0.344, 0.714 and 1.402 times 65536. Both luma values of the MCU share this
            // chroma.
            int blueOffset = 116130 * chromaBlue >> 16;
            int greenOffset = 22554 * chromaBlue + 46802 * chromaRed >> 16;
            int redOffset = 91881 * chromaRed >> 16;
            int blue = luma0 + blueOffset;
            if (blue < 0) {
               blue = 0;
            } else if (blue > 255) {
               blue = 255;
            }

            int green = luma0 - greenOffset;
            if (green < 0) {
               green = 0;
            } else if (green > 255) {
               green = 255;
            }

            int red = luma0 + redOffset;
            if (red < 0) {
               red = 0;
            } else if (red > 255) {
               red = 255;
            }

            out[pos++] = red << 16 | green << 8 | blue;
            int blue2 = luma1 + blueOffset;
            if (blue2 < 0) {
               blue2 = 0;
            } else if (blue2 > 255) {
               blue2 = 255;
            }

            int green2 = luma1 - greenOffset;
            if (green2 < 0) {
               green2 = 0;
            } else if (green2 > 255) {
               green2 = 255;
            }

            int red2 = luma1 + redOffset;
            if (red2 < 0) {
               red2 = 0;
            } else if (red2 > 255) {
               red2 = 255;
            }

            if (colorMode == '\u0012') {
               // Second luma block lies below the first one
               out[pos2++] = red2 << 16 | green2 << 8 | blue2;
               // When the upper row is full, both positions jump one row so the next MCU starts a
               // new pair of rows; e.g. with width 100, pos goes from 100 to 200 and pos2 from 200
               // to 300, the new limit.
               if (pos == limit) {
                  pos += width;
                  pos2 += width;
                  limit = pos2;
               }
            } else {
               out[pos++] = red2 << 16 | green2 << 8 | blue2;
            }

            // Back to the luma tables for the next MCU.
            block = 0;
            dcTable = componentDcTables[0];
            acTable = componentAcTables[0];
            if (stopAfterBlock == 0) {
               continue;
            }

            restoreState(pos, pos2, limit);
            return;
         }
         }

         ++block;
      }
   }

   /**
    * Copies each frame component's quantisation table into componentTables while scanState is 0.
    */
   private static final void selectComponentTables() {
      for(byte component = 0; component < frameComponentCount; ++component) {
         int[] table = quantTables[tableSelectors[component]];
         switch(scanState) {
         case 0:
            componentTables[component] = table;
            break;
         default:
            break;
         }
      }

   }

   /**
    * One output pixel per 8x8 block, each size field shifted right by 3. With a requested height,
    * scaleFactor is the integer ratio, and rows are cut only when the restart interval is width /
    * 2 MCUs, one output row in the 0x21 layout, so decodeScan can skip whole intervals; e.g. 301
    * block rows for a request of 100 give factor 3 and 101 rows.
    */
   private static final byte initDimensions() {
      width = (char)(frameHeight >> 3);
      height = (char)(frameWidth >> 3);
      scaleFactor = 1;
      if (requestedHeight != 0) {
         scaleFactor = height / requestedHeight;
      }

      if (scaleFactor > 1 && restartInterval == width >> 1) {
         int fullHeight = height;
         height /= scaleFactor;
         if (height * scaleFactor < fullHeight) {
            ++height;
         }
      }

      pixels = new int[width * height];
      outputOffset = 0;
      return 0;
   }

   /**
    * Runs after the marker loop stopped at the start of scan, with the input stream at the
    * entropy-coded data.
    */
   private static final void decodeScan() {
      initDimensions();
      scanState = 0;
      buildComponentTables();
      selectComponentTables();
      // Room for 65535 data bytes plus the two sentinels fillBuffer appends.
      buffer = new byte[65537];
      fillBuffer();
      if (errorCode == 0) {
         // fillBuffer already moved past the first byte; rewinding lets decodeBlocks read it.
         bufferPos = 0;
         pixelPosA = 0;
         // pixelPosB starts one row down for the 0x12 layout, and the first row ends at width.
         pixelPosB = width;
         pixelLimit = width;
         // decodeBlocks returns with errorCode 1 at each restart marker and the loop goes on; any
         // other code ends it. In the scaled path each decoded interval is followed by scaleFactor
         // - 1 skipped ones.
         if (scaleFactor > 1 && restartInterval == width >> 1) {
            do {
               decodeBlocks();
               skipRestartIntervals(scaleFactor - 1);
            } while(errorCode == 1);

         } else {
            do {
               decodeBlocks();
            } while(errorCode == 1);

         }
      }
   }

   /**
    * Scans raw bytes for 0xFF without decoding. Stuffed 0xFF 0x00 pairs are passed over, a refill
    * at the sentinels continues the search, a restart marker counts one interval after restoring
    * the buffer that readCodedByte swapped for scratchBuffer, and any other code, such as end of
    * image, returns with errorCode set.
    */
   private static final void skipRestartIntervals(int count) {
      int left = count;

      while(left != 0) {
         // Stops at the latest on the 0xFF sentinels after the data.
         while(buffer[bufferPos++] != -1) {
         }

         if (buffer[bufferPos++] != 0) {
            readCodedByte();
            if (errorCode == 0) {
               continue;
            }

            if (errorCode != 1) {
               return;
            }

            buffer = savedBuffer;
            bufferPos = savedPos;
            --left;
         }
      }

   }

   private static final void decodeJpeg() {
      // Cleared so the start-of-image check runs for each file.
      frameFlags = 0;
      buffer = null;
      bufferPos = 0;
      decodeMarkers();
      // errorCode is still 0 here only when decodeMarkers stopped at a start of scan; every other
      // exit sets it to the nonzero status.
      if (errorCode == 0) {
         decodeScan();
      }

      buffer = null;

      // Emptying the slots makes the next image allocate fresh quantisation arrays instead of
      // reusing this image's tables.
      for(int index = 0; index < 4; ++index) {
         quantTables[index] = null;
         acTables[index] = null;
         dcTables[index] = null;
      }

   }
}
