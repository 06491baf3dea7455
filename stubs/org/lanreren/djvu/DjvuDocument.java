package org.lanreren.djvu;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native DjVu renderer, which is outside code not included here. It reads the
 * page count and page sizes from the file's IFF chunks and renders every page as a plain white
 * page of that size.
 */
public class DjvuDocument {
	private final List<int[]> pageSizes = new ArrayList<int[]>();
	private final DataInputStream in;
	private long pos;

	private DjvuDocument(InputStream in) {
		this.in = new DataInputStream(new BufferedInputStream(in));
	}

	/** Reads a single page (FORM:DJVU) or a bundled document (FORM:DJVM). */
	public static DjvuDocument open(InputStream in) throws IOException {
		DjvuDocument doc = new DjvuDocument(in);
		try {
			doc.readDocument();
		} catch (EOFException e) {
			throw new IOException("Not a DjVu file, or truncated");
		}
		return doc;
	}

	public int getPageCount() {
		return pageSizes.size();
	}

	public int getPageWidth(int page) {
		return pageSizes.get(page)[0];
	}

	public int getPageHeight(int page) {
		return pageSizes.get(page)[1];
	}

	public Bitmap renderPage(int page, float scale) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(getPageWidth(page) * scale)),
				Math.max(1, Math.round(getPageHeight(page) * scale)), Bitmap.Config.RGB_565);
		bitmap.eraseColor(Color.WHITE);
		return bitmap;
	}

	/** Frees the native document; the stand-in holds nothing to free. */
	public void recycle() {
	}

	private void readDocument() throws IOException {
		if (!"AT&T".equals(readId()) || !"FORM".equals(readId())) {
			throw new IOException("Not a DjVu file");
		}
		long size = readUInt();
		long end = pos + size;
		String type = readId();
		if ("DJVU".equals(type)) {
			readPageInfo(end);
		} else if ("DJVM".equals(type)) {
			if (!"DIRM".equals(readId())) {
				throw new IOException("DjVu document without DIRM");
			}
			readUInt();
			int flags = in.readUnsignedByte();
			int count = in.readUnsignedShort();
			pos += 3;
			if ((flags & 0x80) == 0) {
				throw new IOException("Indirect DjVu documents are not supported");
			}
			long[] offsets = new long[count];
			for (int i = 0; i < count; i++) {
				offsets[i] = readUInt();
			}
			// Component offsets count from the start of the file; the FORM:DJVU ones are the pages.
			for (int i = 0; i < count; i++) {
				skipTo(offsets[i]);
				if (!"FORM".equals(readId())) {
					throw new IOException("Bad DjVu component offset");
				}
				long componentSize = readUInt();
				long componentEnd = pos + componentSize;
				if ("DJVU".equals(readId())) {
					readPageInfo(componentEnd);
				}
			}
		} else {
			throw new IOException("Not a DjVu document: " + type);
		}
	}

	/** Finds the INFO chunk of a page form ending at end: width and height, big-endian 16-bit. */
	private void readPageInfo(long end) throws IOException {
		while (pos + 8 <= end) {
			String id = readId();
			long size = readUInt();
			if ("INFO".equals(id)) {
				int width = in.readUnsignedShort();
				int height = in.readUnsignedShort();
				pos += 4;
				if (width == 0 || height == 0) {
					throw new IOException("DjVu page of size 0");
				}
				pageSizes.add(new int[] { width, height });
				return;
			}
			// Chunks are padded to an even length.
			skipTo(pos + size + (size & 1));
		}
		throw new IOException("DjVu page without INFO");
	}

	private String readId() throws IOException {
		byte[] id = new byte[4];
		in.readFully(id);
		pos += 4;
		return new String(id, "ISO-8859-1");
	}

	private long readUInt() throws IOException {
		pos += 4;
		return in.readInt() & 0xffffffffL;
	}

	private void skipTo(long target) throws IOException {
		if (target < pos) {
			throw new IOException("Bad DjVu chunk offset");
		}
		while (pos < target) {
			int skipped = in.skipBytes((int)Math.min(target - pos, Integer.MAX_VALUE));
			if (skipped <= 0) {
				throw new EOFException();
			}
			pos += skipped;
		}
	}
}
