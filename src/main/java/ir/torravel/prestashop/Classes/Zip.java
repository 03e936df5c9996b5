/*
 * Decompresses the first entry of an in-memory zip archive into a String, returning null if any
 * exception is thrown.
 */
package ir.torravel.prestashop.Classes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipInputStream;

class Zip
{
    static String extract(byte[] compressContent)
    {
        try
        {
            final ByteArrayInputStream compressStream =
                new ByteArrayInputStream(compressContent);
            ZipInputStream decompressStream =
                new ZipInputStream(compressStream);
            // Only the first entry is read and later ones are ignored; an archive with no entries
            // reads end-of-stream at once and yields an empty string.
            decompressStream.getNextEntry();

            // collect all bytes first so multi-byte characters are not split between reads
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int offset;
            while((offset = decompressStream.read(buffer, 0, buffer.length)) != -1)
            {
                outBytes.write(buffer, 0, offset);
            }

            decompressStream.close();
            // The bytes are decoded with the platform default charset.
            return outBytes.toString();
        }
        catch(Exception ignored)
        {
            return null;
        }
    }
}
