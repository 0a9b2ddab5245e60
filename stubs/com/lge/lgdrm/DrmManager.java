// Stand-in for the phone maker's DRM agent API (com.lge.lgdrm.DrmManager); not the maker's code.
// Tells an OMA DRM packaged file from a plain one by its header; no rights service can be had on
// this host, so the sessions it opens refuse every right (see DrmContentSession).
package com.lge.lgdrm;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class DrmManager {
    /** OMA DRM v1 DCF: version byte 1, content type and URI lengths, then the MIME type. */
    static final int CONTENT_TYPE_DCF = 16;
    /** OMA DRM v2 DCF: an ISO media file of brand "odcf". */
    static final int CONTENT_TYPE_DCFV2 = 12288;
    /** OMA DRM v2 PDCF: an ISO media file of brand "opf2". */
    static final int CONTENT_TYPE_PDCF = 20480;

    private static final int HEADER_SIZE = 4096;

    private DrmManager() {
    }

    /** The DRM container type of the file, or 0 for a plain (or unreadable) file. */
    public static int isDRM(String filename) {
        return drmType(readHeader(filename));
    }

    public static DrmContentSession createContentSession(String filename, Context context) throws DrmException {
        byte[] header = readHeader(filename);
        if (drmType(header) == 0) {
            throw new DrmException("not a DRM file: " + filename);
        }
        return new DrmContentSession(new DrmContent(mimeType(header)));
    }

    public static DrmContentManager createContentManager(String filename) throws DrmException {
        if (isDRM(filename) == 0) {
            throw new DrmException("not a DRM file: " + filename);
        }
        return new DrmContentManager();
    }

    private static byte[] readHeader(String filename) {
        byte[] buffer = new byte[HEADER_SIZE];
        int length = 0;
        try (FileInputStream in = new FileInputStream(filename)) {
            int read;
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
        } catch (IOException e) {
            return new byte[0];
        }
        byte[] header = new byte[length];
        System.arraycopy(buffer, 0, header, 0, length);
        return header;
    }

    private static int drmType(byte[] h) {
        if (h.length >= 3 && h[0] == 1 && h[1] > 0 && 3 + (h[1] & 0xff) + (h[2] & 0xff) <= h.length
                && isMimeType(new String(h, 3, h[1] & 0xff, StandardCharsets.US_ASCII))) {
            return CONTENT_TYPE_DCF;
        }
        // ISO box "ftyp": size, type, major brand, minor version, compatible brands.
        if (h.length >= 12 && "ftyp".equals(new String(h, 4, 4, StandardCharsets.US_ASCII))) {
            int end = Math.min(h.length, readInt(h, 0));
            for (int i = 8; i + 4 <= end; i += (i == 8) ? 8 : 4) {
                String brand = new String(h, i, 4, StandardCharsets.US_ASCII);
                if ("odcf".equals(brand)) {
                    return CONTENT_TYPE_DCFV2;
                }
                if ("opf2".equals(brand)) {
                    return CONTENT_TYPE_PDCF;
                }
            }
        }
        return 0;
    }

    /** The MIME type the container names: from a v1 header, or a v2 "odhe" box; null if none. */
    private static String mimeType(byte[] h) {
        if (drmType(h) == CONTENT_TYPE_DCF) {
            return new String(h, 3, h[1] & 0xff, StandardCharsets.US_ASCII);
        }
        // "odhe" box: size, type, version and flags, content type length, content type.
        String text = new String(h, StandardCharsets.ISO_8859_1);
        int box = text.indexOf("odhe");
        if (box >= 4 && box + 9 <= h.length && box + 9 + (h[box + 8] & 0xff) <= h.length) {
            return new String(h, box + 9, h[box + 8] & 0xff, StandardCharsets.US_ASCII);
        }
        return null;
    }

    private static boolean isMimeType(String s) {
        return s.matches("[a-z]+/[\\x21-\\x7e]+");
    }

    private static int readInt(byte[] h, int offset) {
        return ((h[offset] & 0xff) << 24) | ((h[offset + 1] & 0xff) << 16) | ((h[offset + 2] & 0xff) << 8)
                | (h[offset + 3] & 0xff);
    }
}
