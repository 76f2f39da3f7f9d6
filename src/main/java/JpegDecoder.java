/*
 * Decodes a baseline, three-component JPEG from a stream into an RGB Image, optionally shrunk by
 * whole-number factors to fit a requested size. decode sets up buffered input and parseStream
 * walks the markers. Table segments fill static Huffman and quantization tables; after the frame
 * and scan headers, each MCU is Huffman-decoded, dequantized, run through a fixed-point IDCT into
 * per-component planes and converted to ARGB pixels. All state is held in static fields, so each
 * call resets and overwrites what the previous one left. A JFIF RGB thumbnail or an Exif embedded
 * JPEG thumbnail, when found, becomes the output, and the main image is not read.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class JpegDecoder{
	/**
	 * Maps a zigzag-order coefficient position to its row-major index in an 8x8 block, filled from
	 * the two tables below; position 3 is row 2, column 0, so index 16.
	 */
	private static final int[] zigzagIndex = new int[64];
	
	private static final int[] zigzagCol = { 0, 1, 0, 0, 1, 2, 3, 2, 1, 0, 0, 1,
			2, 3, 4, 5, 4, 3, 2, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1,
			0, 1, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4,
			5, 6, 7, 7, 6, 7 };
	private static final int[] zigzagRow = { 0, 0, 1, 2, 1, 0, 0, 1, 2, 3, 4, 3,
			2, 1, 0, 0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1, 0, 0, 1, 2, 3, 4, 5, 6,
			7, 7, 6, 5, 4, 3, 2, 1, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 4, 5, 6, 7,
			7, 6, 5, 6, 7, 7 };
	static {
		for (int i = 0; i < 64; i++) {
			zigzagIndex[i] = zigzagRow[i] * 8 + zigzagCol[i];
		}
	}

	// Fixed-point scaling constants for the IDCT (multiplied by 128).
	private static final int cosPi16 = (int) (128 * Math.cos(Math.PI / 16));// 125
	private static final int sinPi16 = (int) (128 * Math.sin(Math.PI / 16));// 24
	private static final int cosPi8 = (int) (128 * Math.cos(Math.PI / 8));// 118
	private static final int sinPi8 = (int) (128 * Math.sin(Math.PI / 8));// 48
	private static final int cos3Pi16 = (int) (128 * Math.cos(3 * Math.PI / 16));// 106
	private static final int sin3Pi16 = (int) (128 * Math.sin(3 * Math.PI / 16));// 71
	private static final int invSqrt2Scale = (int) (128 / Math.sqrt(2));// 90

	/**
	 * Output size in pixels; -1 from the caller means full size, and allocatePixels clamps both
	 * values to the image size.
	 */
	private static int outWidth;
	private static int outHeight;
	/**
	 * Whole-number step from source to output pixels; only source pixels at multiples of it are
	 * kept.
	 */
	private static int xScale;
	private static int yScale;

	// Per-component (Y, Cb, Cr) decoded state:
	private static final int componentIds[] = new int[3];
	/**
	 * Block width and height per component in pixels: the sampling factor times 8, which is also
	 * the size of that component's plane for one MCU.
	 */
	private static final int blockWidths[] = new int[3];
	private static final int blockHeights[] = new int[3];
	private static final int quantTableIds[] = new int[3];
	private static final int dcTableIds[] = new int[3];
	private static final int acTableIds[] = new int[3];
	/**
	 * One MCU's decoded samples per component, indexed [row][column], rewritten for every MCU and
	 * read by convertMcuToRgb before the next one.
	 */
	private static int componentPlanes[][][] = new int[3][][];
	/**
	 * Running DC value per component; reset by the scan header and at each restart marker.
	 */
	private static final int dcPredictors[] = new int[3];
	/**
	 * Number of MCUs between restart markers; 0 means there are none.
	 */
	private static int restartInterval;
	/**
	 * Plane that decodeBlock writes into, set by decodeMcu for each component.
	 */
	private static int[][] currentPlane;

	// Coefficient and IDCT working buffers for the current 8x8 block.
	private static final int[] blockCoeffs = new int[64];
	private static final int[] dequantBlock = new int[64];
	private static final int[] idctWorkspace = new int[64];

	/**
	 * Scratch for one table's 16 code-length counts, counted down to zero while its symbols are
	 * read.
	 */
	private static final byte[] codeLengthCounts = new byte[16];
	/**
	 * Staging area for the symbols of the table being read, copied into a right-sized array
	 * afterwards.
	 */
	private static final byte[] huffmanSymbols = new byte[512];
	
	/**
	 * Current table views: readHuffmanTables points them at the table it builds, and decodeMcu at
	 * the DC table for a component. For code length i+1, minCodes[i] is the first code,
	 * maxCodes[i] the last (one less than the first when there are none) and valueOffsets[i] the
	 * index of its first symbol.
	 */
	private static int valueOffsets[];
	private static int minCodes[];
	private static int maxCodes[];
	private static byte dcValues[];
	private static final int[] dcLumValueOffsets = new int[16];
	private static final int[] dcLumMinCodes = new int[16];
	private static final int[] dcLumMaxCodes = new int[16];
	private static byte dcLumValues[];
	private static final int[] dcChromaValueOffsets = new int[16];
	private static final int[] dcChromaMinCodes = new int[16];
	private static final int[] dcChromaMaxCodes = new int[16];
	private static byte dcChromaValues[];
	/**
	 * AC counterparts of the current table views, pointed at by decodeMcu and read by
	 * readAcSymbol.
	 */
	private static int acValueOffsets[];
	private static int acMinCodes[];
	private static int acMaxCodes[];
	private static byte acValues[];
	private static final int[] acLumValueOffsets = new int[16];
	private static final int[] acLumMinCodes = new int[16];
	private static final int[] acLumMaxCodes = new int[16];
	private static byte acLumValues[];
	private static final int[] acChromaValueOffsets = new int[16];
	private static final int[] acChromaMinCodes = new int[16];
	private static final int[] acChromaMaxCodes = new int[16];
	private static byte acChromaValues[];
	/**
	 * Quantization table in use; both tables keep the zigzag order they were read in.
	 */
	private static byte quantTable[];
	private static final byte[] lumQuantTable = new byte[64];
	private static final byte[] chromaQuantTable = new byte[64];

	private static int width;
	private static int height;
	/**
	 * MCU size in pixels: the largest block height and width over all components.
	 */
	private static int maxBlockHeight;
	private static int maxBlockWidth;
	/**
	 * Set once a thumbnail has filled pixels; it stops further marker parsing and the EOI check.
	 */
	private static boolean thumbnailDecoded;
	private static int pixels[];
	private static ValueListener listener;
	private static InputStream input;

	private static byte readBuffer[];
	private static int bytesInBuffer;
	private static int bufferPos;
	/**
	 * Unread bits left in the current byte, counted from the high bit; it is 8 right after each
	 * advance.
	 */
	private static int bitsLeft;
	/**
	 * 0x4d4d (MM) reads shorts and ints big-endian and any other value little-endian; the Exif
	 * TIFF header can switch it.
	 */
	private static int byteOrder;

	/**
	 * During entropy-coded data, advanceByte drops a 0x00 that follows 0xFF.
	 */
	private static boolean skipStuffing;
	/**
	 * True while the current byte is 0xFF.
	 */
	private static boolean atMarker;
	/**
	 * Total bytes from all earlier buffer loads, added to bufferPos to get a stream position.
	 */
	private static int streamOffset;

	/**
	 * Opens the source's stream and decodes it; decode closes the stream.
	 */
	public Image decodeSource(FileAccessor source, int displayWidth, int displayHeight, ValueListener listener) throws IOException {return decode(source.openInputStream(), displayWidth, displayHeight, listener);}// decodeSource
	
	/**
	 * Wraps the pixel array as an opaque image of the output size; the alpha byte is ignored.
	 */
	private Image toImage() {
		return Image.createRGBImage(pixels, outWidth, outHeight, false);
	}// toImage

	/**
	 * Decodes the JPEG data from the given input stream.
	 * 
	 * @param input the source
	 * @param displayWidth output width, or -1 for the image width (no more is given)
	 * @param displayHeight output height, or -1 for the image height (no more is given)
	 * @param listener receives progress and decoding time, may be null
	 */
	public Image decode(InputStream input, int displayWidth, int displayHeight, ValueListener listener) throws IOException {
		// Kept in a static field so that decodeBlocks can report row progress.
		JpegDecoder.listener = listener;
		final long startTime=System.currentTimeMillis();
		try {
			setInput(input, 0x1000);
			
			outWidth = displayWidth;
			outHeight = displayHeight;

			// Must be cleared before parsing, because readLeadingMarkers, readAppMarker and
			// parseStream all stop early while it is set.
			thumbnailDecoded = false;
			parseStream();
		} finally {
			// The stream is closed even when parsing throws; in that case no time is reported and
			// no image is returned.
			try {input.close();} catch (IOException ex) {ex.printStackTrace();}// try
		}// finally
		
		// Elapsed milliseconds for the whole decode, including the thumbnail path.
		if (JpegDecoder.listener != null) 
			JpegDecoder.listener.setLongValue(System.currentTimeMillis()-startTime);
		
		return toImage();
	}// decode

	/**
	 * Requires SOI, then readLeadingMarkers decodes the whole frame. readExifHeader also re-enters
	 * this method for an embedded thumbnail, so the stream must then sit on that thumbnail's SOI.
	 */
	private void parseStream() throws IOException {
		byte marker;
		marker = readMarker();
		if (marker != (byte) 0xD8)
			throw new IOException("Missing SOI");// start of image

		readLeadingMarkers();
		if (!thumbnailDecoded) {
			// Drops any unused bits of the last scan byte so that the EOI marker is read from a
			// byte boundary.
			alignToByte();
			marker = readMarker();
			if (marker != (byte) 0xD9)
				throw new IOException("Missing EOI");//end of image
		}// non-thumbnail decoding
	}// parseStream

	/**
	 * Clamps the output size and derives integer scale factors, which round down. For width 640
	 * with 300 requested, xScale is 2, so the output is 300 wide and source columns from 600 on
	 * fall outside it. Must run after the frame header or JFIF thumbnail has set width and height.
	 */
	private void allocatePixels() throws IOException {
		if (outWidth == -1 || outWidth > width) 
			outWidth = width;
		if (outHeight == -1 || outHeight > height) 
			outHeight = height;
		xScale = width / outWidth;
		yScale = height / outHeight;

		if (width % outWidth != 0);
		if (height % outHeight != 0);

		pixels = new int[outWidth * outHeight];
	}// allocatePixels
	
	/**
	 * Handles segments up to the first SOF marker, then requires SOF0, reads the frame header and
	 * passes control to readScanMarkers, which decodes the data. Returns early once a thumbnail
	 * has been decoded inside an APP segment.
	 */
	private void readLeadingMarkers() throws IOException {
		byte marker = 0;
		boolean sofCondition = false;
		while (!sofCondition) {
			marker = readMarker();
			switch (marker) {
			case (byte) 0xC0: // SOF0 (Baseline DCT)
			case (byte) 0xC1: // SOF1 (Extended sequential)
			case (byte) 0xC2: // SOF2 (Progressive DCT - not supported, rejected after the loop)
			case (byte) 0xC3: // SOF3 (Lossless)
			case (byte) 0xC5: // SOF5
			case (byte) 0xC6: // SOF6
			case (byte) 0xC7: // SOF7
			case (byte) 0xC9: // SOF9
			case (byte) 0xCA: // SOF10
			case (byte) 0xCB: // SOF11
			case (byte) 0xCD: // SOF13
			case (byte) 0xCE: // SOF14
			case (byte) 0xCF: // SOF15
				sofCondition = true;
				break;
			case (byte) 0xC4: // Define Huffman Table(s)
				readHuffmanTables();
				break;
			case (byte) 0xDB: // Define quantization Table(s)
				readQuantTables();
				break;

			case (byte) 0xE0: // JFIF APP marker segment
				readAppMarker("JFIF");
				break;

			case (byte) 0xE1: // APP1 - EXIF chunk, may contain an embedded JPEG thumbnail.
				// TIFF header: byte order (II or MM), 0x002A, offset of IFD0 (4)
				// IFD: fields:nn [(field, type(2), count(4), offset)*] nextOffset(4) the last one is offset to IFD1
				readAppMarker("Exif");
				break;

			case (byte) 0xE2: // APP2
			case (byte) 0xE3: // APP3
			case (byte) 0xE4: // APP4
			case (byte) 0xE5: // APP5
			case (byte) 0xE6: // APP6
			case (byte) 0xE7: // APP7
			case (byte) 0xE8: // APP8
			case (byte) 0xE9: // APP9
			case (byte) 0xEA: // APP10
			case (byte) 0xEB: // APP11
			case (byte) 0xEC: // APP12
			case (byte) 0xED: // APP13
			case (byte) 0xEF: // APP15
				readAppMarker("");
				break;

			case (byte) 0xEE: // Adobe APP marker segment
				readAppMarker("Adobe");
				break;

			case (byte) 0xFE: // Comment
				skipSegment();
				break;
				
			default:
				throw new IOException("Unsupported marker " + Integer.toHexString(marker));
			}// switch
			if (thumbnailDecoded) return;
		}// while
		// Every SOF type ends the loop, but only baseline is decoded.
		if (marker != (byte) 0xC0)
			throw new IOException("Unsupported JPEG encoding");// only Baseline DCT supported

		readFrameHeader();
		readScanMarkers();
	}// readLeadingMarkers

	/**
	 * Reads SOF0: precision, size, then for each component its id, sampling factors and
	 * quantization table id. With three components the length must be 17. For 4:2:0 data, Y gets
	 * 16x16 blocks and planes, Cb and Cr get 8x8, and the MCU is 16x16.
	 */
	private void readFrameHeader() throws IOException {
		int length = readShort();
		int precision = readByte();
		if (precision != 8)
			throw new IOException("Unsupported precision");
		height = readShort();
		width = readShort();
		byte componentQty = readByte();
		if (length != 8 + componentQty * 3)
			throw new IOException("Invalid frame header length");
		if (componentQty != 3)
			throw new IOException("Unsupported number of components.");
		maxBlockWidth = 0;
		maxBlockHeight = 0;
		int id;
		for (int component = 0; component < 3; component++) {
			id = readByte();
			componentIds[component] = id;
			// Nibbles are read in pairs so that the byte is used up before the next readByte,
			// which ignores bitsLeft.
			blockWidths[component] = readNibble() * 8; // horizontal sampling factor
			if (blockWidths[component] > maxBlockWidth)
				maxBlockWidth = blockWidths[component];
			blockHeights[component] = readNibble() * 8;
			if (blockHeights[component] > maxBlockHeight)
				maxBlockHeight = blockHeights[component];
			quantTableIds[component] = readByte();
			componentPlanes[component] = new int[blockHeights[component]][blockWidths[component]];
		}// for
	}// readFrameHeader

	/**
	 * Accepts table, restart-interval, APP and comment segments between the frame header and SOS,
	 * then reads the scan header and starts decoding. restartInterval is reset first so that a
	 * value from an earlier image does not carry over.
	 */
	private void readScanMarkers() throws IOException {

		restartInterval = 0;
		boolean dataCondition = false;// set once the start-of-scan marker is read
		byte marker;
		while (!dataCondition) {
			marker = readMarker();
			switch (marker) {
			case (byte) 0xDA: // Start of scan
				dataCondition = true;
				break;
				
			case (byte) 0xC4: // Define Huffman Table(s)
				readHuffmanTables();
				break;
				
			case (byte) 0xDB: // Define quantization Table(s)
				readQuantTables();
				break;
				
			case (byte) 0xDD: // Define Restart Interval
				readRestartInterval();
				break;
				
			case (byte) 0xE0: // JFIF APP marker segment
			case (byte) 0xE1: // Exif APP marker segment
			case (byte) 0xE2: // APP2
			case (byte) 0xE3: // APP3
			case (byte) 0xE4: // APP4
			case (byte) 0xE5: // APP5
			case (byte) 0xE6: // APP6
			case (byte) 0xE7: // APP7
			case (byte) 0xE8: // APP8
			case (byte) 0xE9: // APP9
			case (byte) 0xEA: // APP10
			case (byte) 0xEB: // APP11
			case (byte) 0xEC: // APP12
			case (byte) 0xED: // APP13
			case (byte) 0xEE: // Adobe APP marker segment
			case (byte) 0xEF: // APP15
				readAppMarker("");
				break;
				
			case (byte) 0xFE: // Comment
				skipSegment();
				break;
				
			default:
				throw new IOException("Unsupported marker " + Integer.toHexString(marker));
			}
		}

		readScanHeader();
		allocatePixels();
		decodeBlocks();
	}// readScanMarkers

	/**
	 * Maps each scan component selector to the frame's component index by id and records its DC
	 * and AC table ids. The last three bytes must describe a full-spectrum baseline scan:
	 * coefficients 0 to 63 with no successive approximation.
	 */
	private void readScanHeader() throws IOException {
		int length = readShort();
		int componentCount = readByte();
		if (length != 6 + 2 * componentCount)
			throw new IOException("Invalid scan header length");
		if (componentCount != 3)
			throw new IOException("Unsupported number of components");

		int id;
		int index;
		for (int component = 0; component < 3; component++) {
			id = readByte();
			index = 0;
			while (componentIds[index] != id)
				index++;
			dcTableIds[index] = readNibble();
			acTableIds[index] = readNibble();
			// A new scan starts every DC prediction from 0.
			dcPredictors[index] = 0;
		}// for
		if (readByte() != 0x00)
			throw new IOException("Unsupported start of predictor selection");
		if (readByte() != (byte) 0x3F)
			throw new IOException("Unsupported end of predictor selection");
		if (readByte() != 0x00)
			throw new IOException("Unsupported approximation bit");
	}// readScanHeader

	/**
	 * Reads one or more 65-byte tables from a DQT segment: a precision/id byte, then 64 8-bit
	 * values in zigzag order. Id 0 fills the luminance table and any other id fills the chroma
	 * table.
	 */
	private void readQuantTables() throws IOException {
		int len = readShort() - 2;
		int prec;
		while (len > 0) {
			prec = readNibble();
			if (prec != 0)
				throw new IOException("Unsupported precision " + prec);
			int id = readNibble();
			if (id == 0)
				quantTable = lumQuantTable;
			else
				quantTable = chromaQuantTable;
			for (int i = 0; i < 64; i++)
				quantTable[i] = readByte();
			len -= 1 + 64;
		}
	}// readQuantTables

	/**
	 * Reads one or more tables from a DHT segment; class nibble 0 means DC and any other value AC,
	 * while id 0 selects luminance and any other id chroma. The 16 counts give canonical codes.
	 * For example, counts 0, 2, 3 for lengths 1 to 3 give no 1-bit codes (maxCodes[0] = -1), 2-bit
	 * codes 00 and 01, and 3-bit codes 100 to 110.
	 */
	private void readHuffmanTables() throws IOException {
		int length = readShort();
		int len = length - 2;
		int id;
		int item;
		while (len > 0) {
			item = readNibble();
			id = readNibble();
			if (item == 0) {
				if (id == 0) {
					valueOffsets = dcLumValueOffsets;
					minCodes = dcLumMinCodes;
					maxCodes = dcLumMaxCodes;
				} else {
					valueOffsets = dcChromaValueOffsets;
					minCodes = dcChromaMinCodes;
					maxCodes = dcChromaMaxCodes;
				}
			} else { // ac
				if (id == 0) {
					valueOffsets = acLumValueOffsets;
					minCodes = acLumMinCodes;
					maxCodes = acLumMaxCodes;
				} else {
					valueOffsets = acChromaValueOffsets;
					minCodes = acChromaMinCodes;
					maxCodes = acChromaMaxCodes;
				}
			}
			for (int i = 0; i < 16; i++)
				codeLengthCounts[i] = readByte();
			// len falls by the 17 header bytes plus the symbol count of each table until the
			// segment is used up.
			len -= 17;
			int currOffset = 0;
			int code = 0;
			for (int i = 0; i < 16; i++) {
				valueOffsets[i] = currOffset;
				minCodes[i] = code;
				while (codeLengthCounts[i] > 0) {
					code++;
					huffmanSymbols[currOffset++] = readByte();
					codeLengthCounts[i]--;
				}
				maxCodes[i] = code - 1;
				// Moving to the next length appends a 0 bit to the next unused code.
				code <<= 1;
			}

			if (item == 0) {
				if (id == 0) {
					dcLumValues = new byte[currOffset];
					System.arraycopy(huffmanSymbols, 0, dcLumValues, 0, currOffset);
				} else {
					dcChromaValues = new byte[currOffset];
					System.arraycopy(huffmanSymbols, 0, dcChromaValues, 0, currOffset);
				}
			} else { // ac
				if (id == 0) {
					acLumValues = new byte[currOffset];
					System.arraycopy(huffmanSymbols, 0, acLumValues, 0, currOffset);
				} else {
					acChromaValues = new byte[currOffset];
					System.arraycopy(huffmanSymbols, 0, acChromaValues, 0, currOffset);
				}
			}
			len -= currOffset;
		}// while
	}// readHuffmanTables

	/**
	 * DRI segment: a fixed length of 4, then the interval in MCUs.
	 */
	private void readRestartInterval() throws IOException {
		if (readShort() != 4)
			throw new IOException("Invalid restart interval definition length.");
		restartInterval = readShort();
	}// readRestartInterval

	/**
	 * The 2-byte length counts itself, so 2 fewer bytes remain to be skipped.
	 */
	private void skipSegment() throws IOException {
		int length = readShort();
		for (length -= 2; length > 0; length--)
			readByte();
	}// skipSegment

	/**
	 * Reads as many bytes as prefix has, provided the segment is longer, and calls the matching
	 * header parser when they equal it. Each parser returns the bytes it used so the rest can be
	 * skipped. An empty prefix matches but selects no parser, so that segment is skipped whole.
	 */
	private void readAppMarker(String prefix) throws IOException {
		int length = readShort() - 2;
		byte[] id = new byte[prefix.length()];
		if (length > id.length) {
			for (int i = 0; i < id.length; i++)
				id[i] = readByte();
			length -= id.length;
		}
		if (new String(id).equals(prefix)) {
			if ("JFIF".equals(prefix))
				length -= readJfifHeader();
			else if ("Exif".equals(prefix))
				length -= readExifHeader();
			else if ("Adobe".equals(prefix))
				length -= readAdobeHeader();
		}

		// After a thumbnail the decode is over, so the rest of the segment is left unread.
		if (!thumbnailDecoded)
			for (; length > 0; length--)
				readByte();
	}// readAppMarker

	/**
	 * Consumes one byte and a 16-bit value; unless that value is 17 or 18, it returns the 3 bytes
	 * used. Otherwise it reads one byte, two shorts, then the thumbnail width and height. If both
	 * are nonzero, it reads that many RGB triples straight into pixels. The return counts
	 * 1+2+1+2+2+1+1 = 10 header bytes plus 3 per thumbnail pixel.
	 */
	private int readJfifHeader() throws IOException {
		readByte();
		int len = readShort();
		if (len != 17 && len != 18)
			return 3;
		readByte();
		readShort();
		readShort();
		width = readByte() & 0xff;
		height = readByte() & 0xff;
		if (width > 0 && height > 0) {// read thumbnail as the image
			allocatePixels();
			byte red;
			byte green;
			byte blue;
			for (int i = 0; i < pixels.length; i++) {
				red = readByte();
				green = readByte();
				blue = readByte();
				pixels[i] = (0xff << 24) | ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff);
			}
			thumbnailDecoded = true;
		}
		return 10 + width * height * 3;
	}// readJfifHeader

	/**
	 * Follows TIFF offsets forward to an embedded JPEG thumbnail and decodes it. Offsets are added
	 * to startPos, taken before the two bytes after the Exif prefix. The first readThumbnailOffset
	 * call, on IFD0, normally yields the next IFD's offset; the second, on that IFD, yields the
	 * value of tag 0x201. A negative distance means the target lies behind the read position,
	 * which a forward-only reader cannot reach, so the chain stops. Returns the bytes consumed.
	 */
	private int readExifHeader() throws IOException {
		long startPos = getStreamPosition();
		readByte();
		readByte();
		int exifOffset = readTiffHeader();
		long wantPos = startPos + exifOffset;
		long needSkip = wantPos - getStreamPosition();
		if (needSkip >= 0) {
			while (needSkip > 0) {
				readByte();
				needSkip--;
			}
			wantPos = startPos + readThumbnailOffset();
			needSkip = wantPos - getStreamPosition();
			if (needSkip >= 0) {
				while (needSkip > 0) {
					readByte();
					needSkip--;
				}
				wantPos = startPos + readThumbnailOffset();
				needSkip = wantPos - getStreamPosition();
				if (needSkip >= 0) {
					while (needSkip > 0) {
						readByte();
						needSkip--;
					}
					// The thumbnail's own markers are big-endian whatever order the TIFF header
					// set.
					setByteOrder(0x4d4d); // Big endian, MSB first
					parseStream();
					thumbnailDecoded = true;
				}// needSkip >= 0
			}// needSkip >= 0
		}// needSkip >= 0
		// Leaves the reader big-endian for the outer JPEG, even if the chain stopped early.
		setByteOrder(0x4d4d);// restore big-endian order
		return (int) (getStreamPosition() - startPos);
	}// readExifHeader

	/**
	 * Reads the TIFF byte-order mark and switches the reader to it for the following fields. Then
	 * checks the 0x002A identifier and returns the IFD0 offset.
	 */
	private int readTiffHeader() throws IOException {
		int byteOrder = readShort();
		if (byteOrder != 0x4949 && byteOrder != 0x4d4d)
			throw new IOException("Invalid byte order");
		setByteOrder(byteOrder);
		if (readShort() != 0x002A)
			throw new IOException("Invalid identifier in TIFF header");
		return readInt();
	}// readTiffHeader

	/**
	 * Scans one IFD of 12-byte entries: tag, type, count and a 4-byte value. Returns the value of
	 * the first 0x201 entry and leaves the rest of the IFD unread; otherwise, after all entries,
	 * returns the 4-byte offset of the next IFD.
	 */
	private int readThumbnailOffset() throws IOException {
		int fieldCount = readShort();
		int offset = 0;
		for (int i = 0; i < fieldCount; i++) {
			offset = readShort();// 0x201 is the thumbnail IFD field tag
			readShort();// type and count
			readInt();
			if (offset == 0x201) {
				return readInt();// the thumbnail is here
			}
			// Skips the value field of an entry that is not wanted.
			readByte();
			readByte();
			readByte();
			readByte();
		}// for each field
		return readInt();// not read in the loop: return the next IFD offset
	}// readThumbnailOffset

	/**
	 * Consumes nothing, so readAppMarker skips the whole Adobe segment body after its prefix.
	 */
	private int readAdobeHeader() {
		return 0;
	}// readAdobeHeader

	/**
	 * Decodes MCUs in raster order and converts each to pixels at once, since the component planes
	 * hold only one MCU. Row and column counts round up: at full size, height 100 with 16-pixel
	 * MCUs gives 7 rows, and convertMcuToRgb drops the 12 rows past the image.
	 */
	private void decodeBlocks() throws IOException {
		setSkipStuffing(true);
		// -1 when there is no interval, so the countdown never hits 0. With an interval N, it
		// reaches 0 after N MCUs, and a restart marker is read before the next MCU.
		int restart = restartInterval != 0 ? restartInterval : -1;
		int maxRow = (height + maxBlockHeight - 1) / maxBlockHeight; // a part block at the edge is decoded whole
		int maxCol = (width + maxBlockWidth - 1) / maxBlockWidth;
		for (int row = 0; row < maxRow; row++) {
			for (int col = 0; col < maxCol; col++) {
				if (restart == 0) {
					handleRestart();
					restart = restartInterval;
				}

				decodeMcu(row, col);
				restart--;
				convertMcuToRgb(row, col);
			}
			if (listener != null) listener.setIntValue(100 * row / maxRow);
		}
		// Turned off so that the EOI marker is read as plain bytes.
		setSkipStuffing(false);
	}// decodeBlocks

	/**
	 * Discards leftover bits, requires an RST0-RST7 marker and restarts DC prediction. Masking
	 * with 0xD8 maps 0xD0-0xD7 to 0xD0.
	 */
	private void handleRestart() throws IOException {
		alignToByte();
		byte marker = readMarker();
		if ((marker & 0xD8) != 0xD0)
			throw new IOException("Missing RST");
		for (int component = 0; component < 3; component++)
			dcPredictors[component] = 0;
	}// handleRestart

	/**
	 * Points the shared table fields at each component's DC, AC and quantization tables, then
	 * decodes its blocks into its plane row by row, 8 pixels at a time. The DC prediction travels
	 * through blockCoeffs[0]: it is loaded before the first block, updated by each block and saved
	 * after the last. In a 2x2-block luma MCU, the four DC differences therefore add up in raster
	 * order.
	 */
	private void decodeMcu(int row, int col) throws IOException {
		for (int component = 0; component < 3; component++) {
			if (dcTableIds[component] == 0) {
				valueOffsets = dcLumValueOffsets;
				minCodes = dcLumMinCodes;
				maxCodes = dcLumMaxCodes;
				dcValues = dcLumValues;
			} else {
				valueOffsets = dcChromaValueOffsets;
				minCodes = dcChromaMinCodes;
				maxCodes = dcChromaMaxCodes;
				dcValues = dcChromaValues;
			}

			if (acTableIds[component] == 0) {
				acValueOffsets = acLumValueOffsets;
				acMinCodes = acLumMinCodes;
				acMaxCodes = acLumMaxCodes;
				acValues = acLumValues;
			} else {
				acValueOffsets = acChromaValueOffsets;
				acMinCodes = acChromaMinCodes;
				acMaxCodes = acChromaMaxCodes;
				acValues = acChromaValues;
			}

			if (quantTableIds[component] == 0)
				quantTable = lumQuantTable;
			else
				quantTable = chromaQuantTable;

			blockCoeffs[0] = dcPredictors[component];
			currentPlane = componentPlanes[component];
			for (int i = 0; i < blockHeights[component]; i += 8)
				for (int j = 0; j < blockWidths[component]; j += 8)
					decodeBlock(i, j);
			dcPredictors[component] = blockCoeffs[0];
		}
	}// decodeMcu

	/**
	 * Decodes one 8x8 block at (row, col) of currentPlane: the DC difference, the AC run-lengths,
	 * dequantization into natural order, then a row pass and a column pass of the IDCT.
	 */
	private void decodeBlock(int row, int col) throws IOException {
		byte coefficient = 1;
		int symbol0;
		symbol0 = readDcSymbol();
		// Adds the decoded difference to the prediction left in blockCoeffs[0].
		blockCoeffs[0] += receiveAndExtend(symbol0);

		// Clearing starts at 1 so that the DC value survives.
		for (int index = coefficient; index < blockCoeffs.length; index++)
			blockCoeffs[index] = 0;

		int symbol;
		int r;
		int s;
		while (coefficient < 64) {
			symbol = readAcSymbol();
			// The symbol's high nibble is the run of zeros and its low nibble the bit size of the
			// next value.
			r = (symbol & 0xf0) >> 4;
			s = symbol & 0xf;
			if (s == 0) {
				// Size 0 with a run below 15 ends the block; run 15 adds 15 here and 1 below,
				// skipping 16 positions.
				if (r < 15)
					break;// EOB
				coefficient += 15;// ZRL: 16 zeros
			} else {
				coefficient += r;
				blockCoeffs[coefficient] = receiveAndExtend(s);
			}
			coefficient++;
		}// while not done and coefficient < 64

		// Coefficients and table are both in zigzag order, so they pair by index, and each product
		// goes to its natural position.
		for (int index = 0; index < blockCoeffs.length; index++)
			dequantBlock[zigzagIndex[index]] = blockCoeffs[index] * (quantTable[index] & 0xff);

		// Fixed-point 8-point IDCT: even part from inputs 0, 2, 4, 6; odd part from 1, 3, 5, 7.
		int offset;
		// For each row, the constants and shifts bring every term to a scale of 2^21, so >> 22
		// removes that scale and halves the sum, which is the 1/2 factor of an 8-point IDCT.
		// Results round toward negative infinity.
		for (offset = 0; offset < 64; offset += 8) {
			int in0 = dequantBlock[offset + 0] * invSqrt2Scale;
			int in4 = dequantBlock[offset + 4] * invSqrt2Scale;
			int in2 = dequantBlock[offset + 2] << 7;
			int in6 = dequantBlock[offset + 6] << 7;
			int diff17 = (dequantBlock[offset + 1] - dequantBlock[offset + 7]) * invSqrt2Scale;
			int in5 = dequantBlock[offset + 5] << 7;
			int sum17 = (dequantBlock[offset + 1] + dequantBlock[offset + 7]) * invSqrt2Scale;
			int in3 = dequantBlock[offset + 3] << 7;
			int even0 = (in0 + in4) << 7;
			int even1 = (in0 - in4) << 7;
			int even2 = in2 * sinPi8 - in6 * cosPi8;
			int even3 = in2 * cosPi8 + in6 * sinPi8;
			int odd0 = (diff17 + in5) << 7;
			int odd1 = (diff17 - in5) << 7;
			int odd2 = (sum17 - in3) << 7;
			int odd3 = (sum17 + in3) << 7;
			int stage0 = (even0 + even3) << 7;
			int stage1 = (even1 + even2) << 7;
			int stage2 = (even1 - even2) << 7;
			int stage3 = (even0 - even3) << 7;
			int rot0 = odd0 * cos3Pi16 - odd3 * sin3Pi16;
			int rot1 = odd2 * cosPi16 - odd1 * sinPi16;
			int rot2 = odd2 * sinPi16 + odd1 * cosPi16;
			int rot3 = odd0 * sin3Pi16 + odd3 * cos3Pi16;
			idctWorkspace[0 + offset] = (stage0 + rot3) >> 22;
			idctWorkspace[1 + offset] = (stage1 + rot2) >> 22;
			idctWorkspace[2 + offset] = (stage2 + rot1) >> 22;
			idctWorkspace[3 + offset] = (stage3 + rot0) >> 22;
			idctWorkspace[4 + offset] = (stage3 - rot0) >> 22;
			idctWorkspace[5 + offset] = (stage2 - rot1) >> 22;
			idctWorkspace[6 + offset] = (stage1 - rot2) >> 22;
			idctWorkspace[7 + offset] = (stage0 - rot3) >> 22;
		}// for each row

		// Same butterfly down each column, writing samples centred on 0. A lone dequantized DC of
		// 64 gives 22 across row 0 of the workspace, then 7 in every pixel, against an exact value
		// of 8.
		for (offset = 0; offset < 8; offset++) {
			int in0 = idctWorkspace[0 + offset] * invSqrt2Scale;
			int in4 = idctWorkspace[32 + offset] * invSqrt2Scale;
			int in2 = idctWorkspace[16 + offset] << 7;
			int in6 = idctWorkspace[48 + offset] << 7;
			int diff17 = (idctWorkspace[8 + offset] - idctWorkspace[56 + offset]) * invSqrt2Scale;
			int in5 = idctWorkspace[40 + offset] << 7;
			int sum17 = (idctWorkspace[8 + offset] + idctWorkspace[56 + offset]) * invSqrt2Scale;
			int in3 = idctWorkspace[24 + offset] << 7;
			int even0 = (in0 + in4) << 7;
			int even1 = (in0 - in4) << 7;
			int even2 = in2 * sinPi8 - in6 * cosPi8;
			int even3 = in2 * cosPi8 + in6 * sinPi8;
			int odd0 = (diff17 + in5) << 7;
			int odd1 = (diff17 - in5) << 7;
			int odd2 = (sum17 - in3) << 7;
			int odd3 = (sum17 + in3) << 7;
			int stage0 = (even0 + even3) << 7;
			int stage1 = (even1 + even2) << 7;
			int stage2 = (even1 - even2) << 7;
			int stage3 = (even0 - even3) << 7;
			int rot0 = odd0 * cos3Pi16 - odd3 * sin3Pi16;
			int rot1 = odd2 * cosPi16 - odd1 * sinPi16;
			int rot2 = odd2 * sinPi16 + odd1 * cosPi16;
			int rot3 = odd0 * sin3Pi16 + odd3 * cos3Pi16;
			int planeCol = col + offset;
			currentPlane[row + 0][planeCol] = (stage0 + rot3) >> 22;
			currentPlane[row + 1][planeCol] = (stage1 + rot2) >> 22;
			currentPlane[row + 2][planeCol] = (stage2 + rot1) >> 22;
			currentPlane[row + 3][planeCol] = (stage3 + rot0) >> 22;
			currentPlane[row + 4][planeCol] = (stage3 - rot0) >> 22;
			currentPlane[row + 5][planeCol] = (stage2 - rot1) >> 22;
			currentPlane[row + 6][planeCol] = (stage1 - rot2) >> 22;
			currentPlane[row + 7][planeCol] = (stage0 - rot3) >> 22;
		}// for each column.
	}// decodeBlock

	/**
	 * Reads one bit, then keeps appending bits while the code is above the largest code of its
	 * length; the code's offset from minCodes picks the symbol. With the example table in
	 * readHuffmanTables, bits 0 then 1 stop at length 2 with code 1, giving the second symbol.
	 */
	private int readDcSymbol() throws IOException {
		int code;
		int length;

		bitsLeft--;
		code = (readBuffer[bufferPos] >> bitsLeft) & 1;
		if (bitsLeft == 0)
			advanceByte();

		length = 0;
		while (code > maxCodes[length]) {
			length++;
			bitsLeft--;
			code = (code << 1) | ((readBuffer[bufferPos] >> bitsLeft) & 1);
			if (bitsLeft == 0)
				advanceByte();
		}
		return dcValues[valueOffsets[length] + code - minCodes[length]];
	}// readDcSymbol

	/**
	 * Same walk as readDcSymbol, over the AC table fields.
	 */
	private int readAcSymbol() throws IOException {
		int code;
		int length;

		bitsLeft--;
		code = (readBuffer[bufferPos] >> bitsLeft) & 1;
		if (bitsLeft == 0)
			advanceByte();

		length = 0;
		while (code > acMaxCodes[length]) {
			length++;
			bitsLeft--;
			code = (code << 1) | ((readBuffer[bufferPos] >> bitsLeft) & 1);
			if (bitsLeft == 0)
				advanceByte();
		}
		return acValues[acValueOffsets[length] + code - acMinCodes[length]];
	}// readAcSymbol

	/**
	 * Reads size bits and turns them into a signed value: a leading 1 keeps the bits as they are,
	 * and a leading 0 means negative. Bits 101 give 5. Bits 010 go -2, -3, -6, then +1 to -5,
	 * which is 2 - 7. Size 0 reads nothing and returns 0.
	 */
	private int receiveAndExtend(int size) throws IOException {
		int value = 0;
		if (size != 0) {
			bitsLeft--;
			int bit = (readBuffer[bufferPos] >> bitsLeft) & 1;
			if (bitsLeft == 0)
				advanceByte();
			value = bit == 0 ? -2 : 1;
			while (size-- > 1) {
				bitsLeft--;
				value = (value << 1) | ((readBuffer[bufferPos] >> bitsLeft) & 1);
				if (bitsLeft == 0)
					advanceByte();
			}
			if (bit == 0)
				value++;
		}
		return value;
	}// receiveAndExtend

	/**
	 * Writes one MCU's pixels, keeping only source pixels on multiples of xScale and yScale that
	 * land inside the output. Each component's plane is sampled by scaling the pixel offset, so
	 * with 4:2:0 the pixel at (5, 11) reads Y[5][11] and chroma [2][5].
	 */
	private void convertMcuToRgb(int componentRow, int componentCol) {
		int red;
		int green;
		int blue;
		int y;
		int x;
		int blockY;
		int blockX;
		int u;
		int v;
		int u2u;
		int v2g;
		int u2b;
		int v2r;
		int lum;

		for (int row = 0; row < maxBlockHeight; row++) {
			y = componentRow * maxBlockHeight + row;
			if (y % yScale != 0)
				continue;
			y /= yScale;
			if (y >= outHeight)
				continue;
			for (int col = 0; col < maxBlockWidth; col++) {
				x = componentCol * maxBlockWidth + col;
				if (x % xScale != 0)
					continue;
				x /= xScale;
				if (x >= outWidth)
					continue;
				blockY = row * blockHeights[0] / maxBlockHeight;
				blockX = col * blockWidths[0] / maxBlockWidth;
				u = componentPlanes[1][row * blockHeights[1] / maxBlockHeight][col * blockWidths[1] / maxBlockWidth];
				v = componentPlanes[2][row * blockHeights[2] / maxBlockHeight][col * blockWidths[2] / maxBlockWidth];

				// Samples are centred on 0, so +112 undoes both the +128 centring and the 16
				// offset of studio-range luma. 298/256 (about 1.164) scales luma, and 408, 208,
				// 100 and 516 (each /256) weigh the chroma. Component 1 feeds blue and green, and
				// component 2 feeds red and green.
				lum = (componentPlanes[0][blockY][blockX] + 112) * 298;
				u2b = 516 * u;
				u2u = 100 * u;
				v2g = 208 * v;
				v2r = 408 * v;

				red = (lum + v2r) >> 8;
				if (red < 0)
					red = 0;
				else if (red > 255)
					red = 255;
				green = (lum - u2u - v2g) >> 8;
				if (green < 0)
					green = 0;
				else if (green > 255)
					green = 255;
				blue = (lum + u2b) >> 8;
				if (blue < 0)
					blue = 0;
				else if (blue > 255)
					blue = 255;

				pixels[(y * outWidth) + x] = (0xff << 24) | (red << 16) | (green << 8) | blue;
			}// for col
		}// for row
	}// convertMcuToRgb

	/**
	 * Reads 0xFF and the code byte only when the current byte is 0xFF. Otherwise it consumes
	 * nothing and returns 0, which every caller rejects.
	 */
	private byte readMarker() throws IOException {
		byte marker = 0x00;
		if (isAtMarker()) {
			readByte(); // Should read 0xFF
			marker = readByte(); // Actual marker code
		}
		return marker;
	}// readMarker

	/**
	 * Resets the reader for a new stream. With bufferPos at -1, advanceByte's step to 0 equals the
	 * empty buffer count, so the first fillBuffer runs and the reader lands on byte 0.
	 */
	public void setInput(InputStream input, int bufferSize) throws IOException {
		JpegDecoder.input = input;
		readBuffer = new byte[bufferSize];
		bytesInBuffer = 0;
		byteOrder = 0x4d4d; // JPEG files are big-endian.
		skipStuffing = false;
		bufferPos = -1;
		advanceByte(); // Initialize buffer state by reading the first byte.
	}// setInput

	private void setByteOrder(int byteOrder) {
		JpegDecoder.byteOrder = byteOrder;
	}// setByteOrder

	private void setSkipStuffing(boolean skipStuffing) {
		JpegDecoder.skipStuffing = skipStuffing;
	}// setSkipStuffing

	/**
	 * Takes the high nibble first, then the low one, which completes the byte and advances.
	 */
	private int readNibble() throws IOException {
		bitsLeft -= 4;
		int nibble = (readBuffer[bufferPos] >> bitsLeft) & 0xf;
		if (bitsLeft == 0)
			advanceByte();
		return nibble;
	}// readNibble

	/// /////////////////////// Buffered input methods ///////////////////////

	private boolean isAtMarker() {
		return atMarker;
	}// isAtMarker

	/**
	 * Returns the current byte and advances; it ignores bitsLeft, so bit or nibble reads must end
	 * on a byte boundary first.
	 */
	private byte readByte() throws IOException {
		byte result = readBuffer[bufferPos];
		advanceByte();
		return result;
	}// readByte

	/**
	 * Follows byteOrder, which the TIFF header may change while Exif fields are read.
	 */
	private int readShort() throws IOException {
		int result = 0;
		if (byteOrder == 0x4D4D) { // big-endian (MSB first)
			result = readBuffer[bufferPos] << 8;
			advanceByte();
			result |= readBuffer[bufferPos] & 0xFF;
			advanceByte();
		} else {
			// little-endian (LSB first)
			result = readBuffer[bufferPos] & 0xFF;
			advanceByte();
			result |= readBuffer[bufferPos] << 8;
			advanceByte();
		}// little endian
		return result;
	}// readShort

	private int readInt() throws IOException {
		int result = 0;
		if (byteOrder == 0x4D4D) { // big-endian (MSB first)
			result = readBuffer[bufferPos] << 24;
			advanceByte();
			result |= (readBuffer[bufferPos] & 0xFF) << 16;
			advanceByte();
			result |= (readBuffer[bufferPos] & 0xFF) << 8;
			advanceByte();
			result |= readBuffer[bufferPos] & 0xFF;
			advanceByte();
		} else {// little-endian (LSB first)
			result = readBuffer[bufferPos] & 0xFF;
			advanceByte();
			result |= (readBuffer[bufferPos] & 0xFF) << 8;
			advanceByte();
			result |= (readBuffer[bufferPos] & 0xFF) << 16;
			advanceByte();
			result |= (readBuffer[bufferPos] << 24);
			advanceByte();
		}// little endian
		return result;
	}// readInt

	/**
	 * Moves on only if some bits of the current byte were used; bitsLeft of 8 means the byte is
	 * untouched.
	 */
	private void alignToByte() throws IOException {
		if (bitsLeft != 8)
			advanceByte();
	}// alignToByte

	/**
	 * Offset of the current byte; only differences between positions are used, in readExifHeader.
	 */
	private long getStreamPosition() {
		return streamOffset + bufferPos;
	}// getStreamPosition

	/**
	 * Steps to the next byte, refilling when the buffer is used up. atMarker still describes the
	 * previous byte here, so with skipStuffing on, a 0x00 right after 0xFF is skipped and the
	 * following byte is used. Every advance resets bitsLeft to 8 and recomputes atMarker.
	 */
	private void advanceByte() throws IOException {
		bufferPos++;
		if (bufferPos == bytesInBuffer) {
			fillBuffer();
		}

		if (atMarker && readBuffer[bufferPos] == 0x00 && skipStuffing) {
			// Skip stuffed byte
			bufferPos++;
			if (bufferPos == bytesInBuffer) {
				fillBuffer();
			}
		}

		atMarker = (readBuffer[bufferPos] == (byte) 0xFF);
		bitsLeft = 8;
	}// advanceByte

	/**
	 * Adds the old count to streamOffset, then loads the next chunk at the start of the buffer.
	 * With a null stream, the whole buffer counts as loaded without reading.
	 */
	private void fillBuffer() throws IOException {
		streamOffset += bytesInBuffer;
		if (input == null)
			bytesInBuffer = readBuffer.length;
		else
			bytesInBuffer = input.read(readBuffer);
		bufferPos = 0;
	}// fillBuffer

}// JpegDecoder
