/*
 * Parses the EXIF block of a JPEG, taken either from a stream or from a byte range, to get the
 * capture time and the embedded thumbnail. For a stream, the APP1 segment is found first and its
 * payload is copied into data. parseExifData then checks the Exif header, reads the TIFF byte
 * order and walks IFD0, the Exif IFD and IFD1 in that order, recording offsets relative to
 * tiffBase. All the readers share the pos/end cursor and advance it. Static fields keep the file
 * offset of the last date found, so readDateTimeFrom can jump straight to it in later files until
 * reset clears it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Image;

public class ExifReader
{
    private static Calendar calendar;

    /**
     * Bytes being parsed; every read is bounded by end, not by the array length.
     */
    private byte data[];
    /**
     * Read cursor into data. Each read helper moves it, and the IFD walkers set it directly.
     */
    private int pos;
    private int end;
    /**
     * Index in data where the TIFF header starts; every IFD offset and value offset read from an
     * entry is relative to it.
     */
    private int tiffBase;
    private int ifd0Offset;
    private int ifd1Offset;
    private int exifIfdOffset;
    /**
     * 0 for the little-endian II byte order, 1 for MM; selects how readShort and readInt assemble
     * bytes.
     */
    private int bigEndian;
    private int dateTimeOffset;
    private int dateTimeCount;
    private int dateTimeOriginalOffset;
    private int dateTimeOriginalCount;
    private int compression;
    private int xResolutionOffset;
    private int yResolutionOffset;
    /**
     * Relative to tiffBase. It is -1 when no thumbnail was found, and a thumbnailLength of 0 means
     * the thumbnail runs to end.
     */
    private int thumbnailOffset;
    private int thumbnailLength;
    private int resolutionUnitOffset;

    /**
     * Fields of the entry last decoded by readEntry, overwritten on each call.
     */
    private int tag;
    private int type;
    private int count;
    private int valueOrOffset;
    /**
     * Set by the constructors from the parse result; fromStream and fromBytes return null when it
     * is false.
     */
    public boolean valid;

    // file offset of the APP1 payload found by the last stream parse
    private static int app1DataOffset;
    // file offset of the date string found by the last parse, reused to read it directly
    private static int dateTimeFileOffset;
    /**
     * Shared 20-byte scratch buffer for the fixed-width EXIF date string with its terminating
     * byte, used by getDateTime and readDateTimeFrom.
     */
    private static byte dateTimeBuffer[] = new byte[20];

    /**
     * Reads two bytes at pos in the current byte order and advances pos by 2. Returns -1 without
     * moving when fewer than two bytes remain. For example, bytes 2A 00 give 0x002A little-endian
     * and 0x2A00 big-endian.
     */
    private final int readShort()
    {
        int result = 0;

        if (pos < 0 || pos + 2 > end)
        {
            return -1;
        }

        if (bigEndian == 0)
        {
            result = (((((int)data[pos++]) & 0x000000FF)) |
                      ((((int)data[pos++]) << 8) & 0x0000FF00));
        }
        else
        {
            result = (((((int)data[pos++]) << 8) & 0x0000FF00) |
                      ((((int)data[pos++])) & 0x000000FF));
        }

        return result;
    }

    /**
     * Reads four bytes like readShort. A stored value with its top bit set also comes out
     * negative, so callers that test for a negative result reject it like a short read.
     */
    private final int readInt()
    {
        int result = 0;

        if (pos < 0 || pos + 4 > end)
        {
            return -1;
        }

        if (bigEndian == 0)
        {
            result = (((((int)data[pos++])) & 0x000000FF) |
                      ((((int)data[pos++]) << 8) & 0x0000FF00) |
                      ((((int)data[pos++]) << 16) & 0x00FF0000) |
                      ((((int)data[pos++]) << 24) & 0xFF000000));
        }
        else
        {
            result = ((((int)data[pos++]) << 24) & 0xFF000000) |
                     ((((int)data[pos++]) << 16) & 0x00FF0000) |
                     ((((int)data[pos++]) << 8) & 0x0000FF00) |
                     ((((int)data[pos++])) & 0x000000FF);
        }

        return result;
    }

    /**
     * Decodes one 12-byte IFD entry (tag, type, count, value-or-offset) into the shared entry
     * fields. Returns false at the first field that reads negative, leaving pos partly advanced.
     */
    private final boolean readEntry()
    {
        tag = readShort();

        if (tag < 0)
        {
            return false;
        }

        type = readShort();

        if (type < 0)
        {
            return false;
        }

        count = readInt();

        if (count < 0)
        {
            return false;
        }

        valueOrOffset = readInt();

        if (valueOrOffset < 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Reads the byte-order mark, the 42 check value and the IFD0 offset. Both mark bytes are
     * equal, so the mark reads the same before bigEndian is known. On a bad mark or check value,
     * pos is moved to end so that later reads fail.
     */
    private final boolean readTiffHeader()
    {
        if (pos + 2 > end)
        {
            return false;
        }

        int byteOrder = ((((int)data[pos++]) << 8) & 0x0000FF00) |
                 ((((int)data[pos++])) & 0x000000FF);

        if (byteOrder == 0x4949)
        {
            bigEndian = 0;
        }
        else
        {
            if (byteOrder == 0x4D4D)
            {
                bigEndian = 1;
            }
            else
            {
                pos = end;
                return false;
            }
        }

        if (readShort() != 0x002A)
        {
            pos = end;
            return false;
        }

        ifd0Offset = readInt();

        if (ifd0Offset < 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Walks IFD0, keeping the DateTime offset and the Exif IFD pointer, then reads the IFD1 offset
     * that follows the entries. A failed entry-count read gives -1, so the loop runs zero times.
     */
    private final boolean readIfd0()
    {
        pos = tiffBase + ifd0Offset;
        int endPos = readShort();

        if (count < 0)
        {
            return false;
        }

        for (int i = 0; i < endPos; ++i)
        {
            if (!readEntry())
            {
                return false;
            }

            switch (tag)
            {
                case 0x0132:
                {
                    // The date string is longer than four bytes, so the value word holds its
                    // offset from tiffBase.
                    dateTimeOffset = valueOrOffset;
                    dateTimeCount = count;
                    break;
                }

                case 0x8769:
                {
                    exifIfdOffset = valueOrOffset;
                    // Skips the remaining 12-byte entries so pos lands on the next-IFD offset. For
                    // example, with 5 entries and the pointer at index 1, 3 entries (36 bytes) are
                    // skipped. Entries after the pointer are never examined.
                    pos += (endPos - 1 - i) * 12;
                    i = endPos;
                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        // 0 means there is no IFD1, which readIfd1 handles by scanning for an embedded JPEG.
        ifd1Offset = readInt();

        if (ifd1Offset == -1)
        {
            return false;
        }

        return true;
    }

    /**
     * Reads the thumbnail tags from IFD1. Without an IFD1, it searches forward from the current
     * pos for the FF D8 start marker, so it relies on where the earlier walks left pos.
     */
    private boolean readIfd1()
    {
        if (ifd1Offset == 0)
        {
            while (pos < end)
            {
                // -1 and -40 are the signed bytes 0xFF and 0xD8. A 0xFF that is not followed by
                // 0xD8 is stepped over together with the next byte.
                if (data[pos] == -1)
                {
                    ++pos;
                    if (pos < end)
                    {
                        if (data[pos] == -40)
                        {
                            break;
                        }
                    }
                }
                ++pos;
            }

            if (pos < end)
            {
                compression = 0x0001;
                // pos points at the 0xD8, so pos - 1 is the 0xFF. A length of 0 tells
                // createThumbnail to take everything up to end.
                thumbnailOffset = pos - 1 - tiffBase;
                thumbnailLength = 0;
                return true;
            }
            else
            {
                // Finding no thumbnail makes readIfd1, and therefore the whole parse, fail.
                thumbnailOffset = -1;
                return false;
            }

        }

        pos = tiffBase + ifd1Offset;
        int endPos = readShort();

        if (count < 0)
        {
            return false;
        }

        for (int i = 0; i < endPos; ++i)
        {
            if (!readEntry())
            {
                return false;
            }

            switch (tag)
            {
                case 0x0103:
                {
                    compression = valueOrOffset;
                    break;
                }

                case 0x011A:
                {
                    xResolutionOffset = valueOrOffset;
                    break;
                }

                case 0x011B:
                {
                    yResolutionOffset = valueOrOffset;
                    break;
                }

                case 0x0201:
                {
                    thumbnailOffset = valueOrOffset;
                    break;
                }

                case 0x0202:
                {
                    thumbnailLength = valueOrOffset;
                    break;
                }

                case 0x0128:
                {
                    resolutionUnitOffset = valueOrOffset;
                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        // The two bytes after the entries must be zero, or the parse fails.
        final int data = readShort();

        if (data != 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Walks the Exif IFD for the original capture time. A zero pointer means IFD0 had no Exif IFD,
     * which is accepted.
     */
    private boolean readExifIfd()
    {
        if (exifIfdOffset == 0)
        {
            return true;
        }

        pos = tiffBase + exifIfdOffset;
        int endPos = readShort();

        if (count < 0)
        {
            return false;
        }

        for (int i = 0; i < endPos; ++i)
        {
            if (!readEntry())
            {
                return false;
            }

            switch (tag)
            {
                case 0x9003:
                {
                    dateTimeOriginalOffset = valueOrOffset;
                    dateTimeOriginalCount = count;
                    // Same skip as in readIfd0: stops at the original-date tag and jumps past the
                    // last entry.
                    pos += (endPos - 1 - i) * 12;
                    i = endPos;
                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        final int data = readShort();

        if (data != 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Requires the stream to start with FF D8, then steps over segments until marker E1 and copies
     * its payload into data. Returns the payload's file offset, or -1 on error. Example: SOI, then
     * an APP0 with length field 16, then APP1 gives 2 + 4 + 14 + 4 = 24.
     */
    private final int findApp1Segment(InputStream srcStream)
    {
        if (srcStream == null)
        {
            return -1;
        }

        int hdrBytesRead = 2;
        byte t[] = new byte[2];
        DataInputStream in = new DataInputStream(srcStream);

        try
        {
            if (srcStream.read() != 0xFF)
            {
                return -1;
            }

            if (srcStream.read() != 0xD8)
            {
                return -1;
            }

            int length;
            int marker = 0;

            for (; ; )
            {
                if (srcStream.read() != 0xFF)
                {
                    return -1;
                }

                marker = srcStream.read();
                in.readFully(t, 0, 2);
                // The big-endian length field counts its own two bytes, hence the - 2.
                length = (((((int)t[0]) << 8) & 0x0000FF00) | ((((int)t[1])) & 0x000000FF)) - 2;
                hdrBytesRead += 4;

                if (length < 0)
                {
                    return -1;
                }

                if (marker == 0xE1)
                {
                    break;
                }

                hdrBytesRead += length;
                in.skipBytes(length);

                // Only markers in the E0–FF range may come before APP1; any other segment ends the
                // search with -1.
                if ((marker & 0xE0) != 0xE0)
                {
                    return -1;
                }
            }

            // Two spare bytes beyond end let createThumbnail append an end marker to a thumbnail
            // that lacks one.
            data = new byte[length + 2];
            in.readFully(this.data, 0, length);
            pos = 0;
            end = length;
            return hdrBytesRead;
        }
        catch (IOException ioEx)
        {
            return -1;
        }
    }

    /**
     * Points the cursor at the range, which must begin with the Exif header, and parses it.
     */
    private boolean loadFromBytes(byte data[], int start, int end)
    {
        this.data = data;
        this.pos = start;
        this.end = end;
        return parseExifData();
    }

    /**
     * getDateTime and createThumbnail read data, so call this only after them.
     */
    public void release()
    {
        data = null;
    }

    /**
     * Converts the digits at 0-3, 5-6, 8-9, 11-12, 14-15 and 17-18 to milliseconds in the default
     * time zone. Only index 4 is checked for a colon. Returns 0 on failure; index 4 is read
     * outside the try, so an array shorter than 5 throws.
     */
    public static long parseDateTime(byte[] exifString)
    {
        if (exifString[4] != ':')
        {
            return 0;
        }

        try
        {
            Calendar cal = Calendar.getInstance();
            int year = 1000 * (exifString[0] - '0') + 100 * (exifString[1] - '0') + 10 * (exifString[2] - '0') + (exifString[3] - '0');
            cal.set(Calendar.YEAR, year);
            // Calendar months start at 0, so the digits 0 and 7 give 6.
            int mon = 10 * (exifString[5] - '0') + (exifString[6] - '0') - 1;
            cal.set(Calendar.MONTH, mon);
            int day = 10 * (exifString[8] - '0') + (exifString[9] - '0');
            cal.set(Calendar.DATE, day);
            int hours = 10 * (exifString[11] - '0') + (exifString[12] - '0');
            cal.set(Calendar.HOUR_OF_DAY, hours);
            int mins = 10 * (exifString[14] - '0') + (exifString[15] - '0');
            cal.set(Calendar.MINUTE, mins);
            int secs = 10 * (exifString[17] - '0') + (exifString[18] - '0');
            cal.set(Calendar.SECOND, secs);
            cal.set(Calendar.MILLISECOND, 0);

            long q = cal.getTime().getTime();
            return q;
        }
        catch (Throwable tEx)
        {
            return 0;
        }
    }

    /**
     * Clears the remembered offsets so the next readDateTimeFrom does a full parse, and creates a
     * fresh Calendar for the static field.
     */
    public static void reset()
    {
        app1DataOffset = 0;
        dateTimeFileOffset = 0;
        ExifReader.calendar = Calendar.getInstance();
    }

    /**
     * First tries reading 20 bytes at the offset remembered from an earlier file, which assumes
     * the same layout. If that gives 0, it reopens the file and parses it fully, and getDateTime
     * records the new offset. Returns 0 when no date is found; I/O errors propagate.
     */
    public static long readDateTimeFrom(FileAccessor file) throws Exception
    {
        ExifReader exifReader = null;
        InputStream inputStream = file.openInputStream();
        long dateTime = 0;

        if (dateTimeFileOffset == 0)
        {
            exifReader = fromStream(inputStream);

            if (null != exifReader)
            {
                dateTime = exifReader.getDateTime();
            }
        }
        else
        {
            inputStream.skip(dateTimeFileOffset);
            new DataInputStream(inputStream).readFully(dateTimeBuffer, 0, 20);
            dateTime = parseDateTime(dateTimeBuffer);

            if (dateTime == 0)
            {
                inputStream.close();

                //reopen the stream
                inputStream = file.openInputStream();

                exifReader = fromStream(inputStream);

                if (null != exifReader)
                {
                    dateTime = exifReader.getDateTime();
                }
            }
        }

        inputStream.close();
        inputStream = null;
        exifReader = null;
        return dateTime;
    }

    /**
     * Returns null rather than an instance whose parse failed.
     */
    public static ExifReader fromStream(final InputStream srcStream)
    {
        ExifReader exif = new ExifReader(srcStream);

        if (!exif.valid)
        {
            //error found
            exif = null;
        }

        return exif;
    }

    public static ExifReader fromBytes(byte[] data, int pos, int end)
    {
        ExifReader exif = new ExifReader(data, pos, end);

        if (!exif.valid)
        {
            exif = null;
        }

        return exif;
    }

    /**
     * Overwrites the static app1DataOffset on every call, including with -1 when no APP1 is found.
     */
    private ExifReader(InputStream srcStream)
    {
        tiffBase = 0;
        ifd0Offset = 0;
        ifd1Offset = 0;
        exifIfdOffset = 0;
        bigEndian = 0;
        valid = false;
        app1DataOffset = findApp1Segment(srcStream);

        if (app1DataOffset > 0)
        {
            valid = this.loadFromBytes(data, pos, end);
        }
    }

    /**
     * Keeps the caller's array as data without touching the static offsets; createThumbnail may
     * write into that array.
     */
    private ExifReader(byte[] data, int pos, int end)
    {
        tiffBase = 0;
        ifd0Offset = 0;
        ifd1Offset = 0;
        exifIfdOffset = 0;
        bigEndian = 0;
        final boolean success = loadFromBytes(data, pos, end);
        valid = success;
    }

    /**
     * Prefers the Exif IFD's original date over the IFD0 date and returns 0 if neither is present
     * or in range. As a side effect, it stores the date's file offset.
     */
    public long getDateTime()
    {
        if (dateTimeOriginalOffset != 0)
        {
            // Keeps the 20-byte copy inside end. For example, with end 1000 and tiffBase 6 the
            // highest allowed offset is 974, which copies data[980..999].
            if (dateTimeOriginalOffset < 0 || dateTimeOriginalOffset > end - tiffBase - 20)
            {
                return 0;
            }

            pos = tiffBase + dateTimeOriginalOffset;
            // Adding the payload's file offset turns the index in data into a position in the
            // file.
            dateTimeFileOffset = pos + app1DataOffset;
        }
        else
        {
            if (dateTimeOffset == 0)
            {
                return 0;
            }

            if (dateTimeOffset < 0 || dateTimeOffset > end - tiffBase - 20)
            {
                return 0;
            }

            pos = tiffBase + dateTimeOffset;
            dateTimeFileOffset = pos + app1DataOffset;
        }

        System.arraycopy(data, pos, dateTimeBuffer, 0, 20);
        return parseDateTime(dateTimeBuffer);
    }

    /**
     * Extracts the jpeg thumbnail and returns it as an image.
     * The width and height are not used for scaling.
     *
     * @param thumbWidth int
     * @param thumbHeight int
     * @return Image
     * @throws Exception if the image cannot be created
     */
    public Image createThumbnail(int thumbWidth, int thumbHeight) throws Exception
    {
        // At least the two start-marker bytes must lie between the offset and end.
        if (thumbnailOffset < 0 || thumbnailOffset > end - tiffBase - 2)
        {
            throw new IllegalArgumentException("thumbnail offset out of range");
        }

        pos = tiffBase + thumbnailOffset;

        // A length of 0 comes from readIfd1's marker scan and means up to end.
        if (thumbnailLength == 0)
        {
            thumbnailLength = end - pos;
        }

        if (thumbnailLength < 2 || thumbnailLength > end - pos)
        {
            throw new IllegalArgumentException("thumbnail length out of range");
        }

        if ((data[pos] == -1) && (data[pos + 1] == -40))
        {
            // A JPEG that doesn't end in FF D9 (-1, -39) gets that end marker written just past it
            // when the array has room, growing the length by 2 and changing data itself.
            if (((data[pos + thumbnailLength - 2] != -1) || (data[pos + thumbnailLength - 1] != -39))
                && pos + thumbnailLength + 2 <= data.length)
            {
                data[pos + thumbnailLength] = -1;
                data[pos + thumbnailLength + 1] = -39;
                ++thumbnailLength;
                ++thumbnailLength;
            }
        }

        if (thumbWidth != -1 && thumbHeight != -1)
        {
            // no device-specific scaling is done
            if (SessionManager.getDeviceType() == 1 || SessionManager.getDeviceType() == 10)
            {
            }
            else if (SessionManager.getDeviceType() == 5)
            {
            }
        }

        return Image.createImage(data, pos, thumbnailLength);
    }

    /**
     * Checks the six-byte header (the letters Exif and two zero bytes). Order matters: readIfd0
     * sets the Exif IFD and IFD1 offsets, and readIfd1's fallback scan starts where readExifIfd
     * left pos.
     */
    private final boolean parseExifData()
    {
        if (pos + 6 > end)
        {
            return false;
        }

        if (
            (
                ((int)data[pos++]) & 0x000000FF) != 0x45 ||
                (
                    ((int)data[pos++]) & 0x000000FF) != 0x78 ||
                (
                    ((int)data[pos++]) & 0x000000FF) != 0x69 ||
                (
                    ((int)data[pos++]) & 0x000000FF) != 0x66 ||
                (
                    ((int)data[pos++]) & 0x000000FF) != 0x00 ||
                (
                    ((int)data[pos++]) & 0x000000FF) != 0x00
        )
        {
            return false;
        }

        // IFD offsets count from the TIFF header that directly follows the six-byte header.
        tiffBase = pos;

        if (!readTiffHeader())
        {
            return false;
        }

        if (!readIfd0())
        {
            return false;
        }

        if (!readExifIfd())
        {
            return false;
        }

        if (!readIfd1())
        {
            return false;
        }

        return true;
    }
}
