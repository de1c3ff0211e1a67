package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

public final class ZipCrcUtils {

    /**
     * Finds the End Of Central Directory record by searching backwards for its
     * signature and returns the size and the offset of the central directory.
     *
     * @param file the zip file
     * @return size and offset of the central directory
     * @throws IOException if the file cannot be read
     */
    public static CentralDirectoryInfo findEndOfCentralDirectory(RandomAccessFile file) throws IOException, ZipException {
        CentralDirectoryInfo result = new CentralDirectoryInfo();
        // Get the file's size
        long fileLength = file.length();
        // Start at the last position where a record without comment can begin
        long currentPos = fileLength - 22;
        if (currentPos < 0) {
            throw new ZipException("File too short to be a zip file: "
                    + file.length());
        }
        // Lowest position to search: the record plus the largest possible comment
        long searchMatchToPos = fileLength - (65536 + 22);
        if (searchMatchToPos < 0) {
            searchMatchToPos = 0;
        }
        // Signature as returned by the big-endian readInt()
        int eocdSig = Integer.reverseBytes(0x06054b50);
        do {
            file.seek(currentPos);
            if (file.readInt() == eocdSig) {
                // Skip the disk numbers and the entry counts
                file.skipBytes(2);
                file.skipBytes(2);
                file.skipBytes(2);
                file.skipBytes(2);
                result.size = Integer.reverseBytes(file.readInt()) & 0xFFFFFFFFL;
                result.offset = Integer.reverseBytes(file.readInt()) & 0xFFFFFFFFL;
                break;
            }
        } while (--currentPos >= searchMatchToPos);
        if (currentPos < searchMatchToPos) {
            throw new ZipException("End Of Central Directory signature not found");
        }
        return result;
    }

    /**
     * Computes the CRC32 of the central directory.
     */
    public static long computeCrc(RandomAccessFile file, CentralDirectoryInfo info) throws IOException {
        CRC32 crc = new CRC32();
        long remaining = info.size;
        file.seek(info.offset);
        int bytesReadCount = (int)Math.min(16384L, remaining);
        byte[] buffer = new byte[16 * 1024];
        bytesReadCount = file.read(buffer, 0, bytesReadCount);
        while (bytesReadCount != -1) {
            crc.update(buffer, 0, bytesReadCount);
            remaining -= bytesReadCount;
            if (remaining == 0) {
                break;
            }
            bytesReadCount = (int)Math.min(16384L, remaining);
            bytesReadCount = file.read(buffer, 0, bytesReadCount);
        }
        return crc.getValue();
    }

    public static long computeZipCrc(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            return computeCrc(raf, findEndOfCentralDirectory(raf));
        } finally {
            raf.close();
        }
    }

    public static class CentralDirectoryInfo {
        // Offset where the entries directory starts in the file
        public long offset;
        // Length in Bytes of the entries directory
        public long size;
    }
}
