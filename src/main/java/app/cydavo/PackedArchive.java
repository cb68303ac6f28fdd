/*
 * Reads and unpacks an archive laid out as an unsigned byte file count, then per entry an
 * unsigned-byte name length, the XOR-masked name and an unsigned-short size, followed by all
 * contents as one masked block. read must come before extract: it fills the names, sizes and
 * offsets arrays and the data block, which extract then writes out as separate files in a fixed
 * folder. xorTransform is shared with PhotoPacker, which writes the same layout.
 */
package app.cydavo;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class PackedArchive {

	private String fileName;
	private String[] names;
	private byte[] data;
	/**
	 * Start of each entry inside data, the running total of earlier sizes; sizes 10, 20, 5 give
	 * offsets 0, 10, 30 and a 35-byte block.
	 */
	private int[] offsets;
	private int fileCount;
	private int[] sizes;
	private static final byte[] XOR_KEY = "XOR_KEY_PLACEHOLDER".getBytes();

	public PackedArchive(String pathName) {
		this.fileName = pathName;
	}

	// Doc!!!
	public final boolean read() {
		try {
			FileConnection conn = (FileConnection) Connector.open(fileName,
					Connector.READ);
			DataInputStream dis = conn.openDataInputStream();
			// Unsigned reads cap this at 255 entries and each size at 65535 bytes, which bounds
			// the data array.
			fileCount = dis.readUnsignedByte();
			names = new String[fileCount];
			sizes = new int[fileCount];
			offsets = new int[fileCount];
			int totalSize = 0;
			for (int i = 0; i < fileCount; i++) {
				int fns = dis.readUnsignedByte();
				byte fn[] = new byte[fns];
				dis.readFully(fn);
				// Each name is masked from key index 0 on its own, as PhotoPacker masks each name
				// separately.
				xorTransform(fn);
				names[i] = new String(fn);
				int fs = dis.readUnsignedShort();
				sizes[i] = fs;
				offsets[i] = totalSize;
				totalSize += fs;
			}
			data = new byte[totalSize];
			dis.readFully(data);
			// The block is unmasked as a single array, so a byte's key position follows its offset
			// in the block, not in its own file.
			xorTransform(data);
			dis.close();
			conn.close();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Giai nen
	public final boolean extract() {
		String UNPACK_FOLDER = "file:///c:/predefgallery/predefphotos/unpack/";
		try {
			FileConnection dir = (FileConnection) Connector.open(UNPACK_FOLDER,
					Connector.READ_WRITE);
			if (!dir.exists())
				dir.mkdir();
			dir.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Every name is checked before any entry is written, so one bad name means no entry
			// file is created.
			for (int i = 0; i < fileCount; i++) {
				if (!isPlainName(names[i]))
					return false;
			}
			for (int i = 0; i < fileCount; i++) {
				FileConnection pf = (FileConnection) Connector.open(
						UNPACK_FOLDER + names[i], Connector.READ_WRITE);
				// Deleting and recreating stops bytes of a longer earlier file from remaining
				// after the new content.
				if (pf.exists())
					pf.delete();
				pf.create();
				DataOutputStream output = pf.openDataOutputStream();
				output.write(data, offsets[i], sizes[i]);
				output.flush();
				output.close();
				pf.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Rejects empty, dot and dot-dot names, any slash or backslash, and their percent-encoded
	 * forms in any case, so each entry stays a single name inside the unpack folder.
	 */
	private static boolean isPlainName(String name) {
		if (name == null || name.length() == 0 || name.equals(".")
				|| name.equals(".."))
			return false;
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
			return false;
		String lower = name.toLowerCase();
		return lower.indexOf("%2f") < 0 && lower.indexOf("%5c") < 0
				&& lower.indexOf("%2e") < 0;
	}

	/**
	 * XOR with a repeating key undoes itself, so the same call masks and unmasks; with a 3-byte
	 * key, byte 4 uses key byte 1.
	 */
	public final static void xorTransform(final byte[] data) {
		int dlen = data.length, klen = XOR_KEY.length;
		for (int i = 0; i < dlen; i++) {
			data[i] ^= XOR_KEY[i % klen];
		}
	}
}
