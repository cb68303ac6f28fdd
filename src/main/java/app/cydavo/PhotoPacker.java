/*
 * Rebuilds an archive in the layout PackedArchive reads, from the files in the unpack folder. pack
 * writes the header, the file count and then each masked name with its length and size, straight
 * to the output, while gathering contents in memory, then masks that block and appends it. The
 * folder must exist, the output is rebuilt from empty each run, and the outcome is reported
 * through MainMidlet.alert.
 */
package app.cydavo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class PhotoPacker {
	private MainMidlet midlet;

	public PhotoPacker(MainMidlet parent) {
		this.midlet = parent;
	}

	public final void pack() {
		String UNPACK_FOLDER = "file:///c:/predefgallery/predefphotos/unpack/";
		String OUTPUT_FILE = "file:///c:/predefgallery/predefphotos/packed";
		if (!directoryExists(UNPACK_FOLDER)) {
			midlet.alert("Chưa giải nén mờ =.='");
			return;
		}
		try {
			FileConnection fconn = (FileConnection) Connector.open(OUTPUT_FILE,
					Connector.READ_WRITE);
			// Truncating to zero stops a larger earlier archive from leaving trailing bytes after
			// the new one.
			if (fconn.exists())
				fconn.truncate(0);
			else
				fconn.create();
			DataOutputStream dos = fconn.openDataOutputStream();
			ByteArrayOutputStream tempBufferStream = new ByteArrayOutputStream();
			Vector files = listFiles(UNPACK_FOLDER);
			// writeByte keeps only the low 8 bits, so 300 files would be read back as a count of
			// 44.
			dos.writeByte(files.size());
			for (int i = 0; i < files.size(); i++) {
				System.out.println(i);
				String filename = (String) files.elementAt(i);
				byte nameBytes[] = filename.getBytes();
				// Masked alone from key index 0, matching read; the length byte before it is read
				// back as unsigned.
				PackedArchive.xorTransform(nameBytes);
				dos.writeByte(nameBytes.length);
				dos.write(nameBytes);
				FileConnection f = (FileConnection) Connector.open(UNPACK_FOLDER
						+ filename);
				// the size field is an unsigned short, so a larger file fails the packing
				int fileSize = (int) f.fileSize();
				if (fileSize > 0xFFFF)
					throw new IOException(filename + " is over 65535 bytes");
				dos.writeShort(fileSize);
				byte file[] = new byte[fileSize];
				DataInputStream dis = f.openDataInputStream();
				dis.readFully(file);
				dis.close();
				// Contents are held back because the format puts every name and size before the
				// first content byte.
				tempBufferStream.write(file);
				f.close();
			}
			byte data[] = tempBufferStream.toByteArray();
			// Masking the joined block, not each file, keeps key positions aligned with read's
			// single data array.
			PackedArchive.xorTransform(data);
			dos.write(data);
			dos.close();
			fconn.close();
			midlet.alert("Nén thành công\nFile C:/predefgallery/predefphotos/packed");
		} catch (Exception e) {
			e.printStackTrace();
			midlet.alert("Nén thất bại\n=.='");
		}
	}

	private static boolean directoryExists(String url) {
		try {
			FileConnection fc = (FileConnection) Connector.open(url,
					Connector.READ_WRITE);
			boolean isExists = fc.exists() | fc.isDirectory();
			fc.close();
			return isExists;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the names in listing order; pack opens each by appending the name to url.
	 */
	private static Vector listFiles(String url) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(url);
		Enumeration e = fc.list();
		Vector files = new Vector();
		while (e.hasMoreElements()) {
			files.addElement(e.nextElement());
		}
		fc.close();
		return files;
	}
}
