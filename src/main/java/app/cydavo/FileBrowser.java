/*
 * Lets the user walk the file system from e:/ through an implicit List and passes a chosen file's
 * URL to MainMidlet.fileSelected. currentPath is the shared state: a folder entry is appended to
 * it, Back trims its last segment, and each change is followed by loadDirectory, which refills the
 * list from that path.
 */
package app.cydavo;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class FileBrowser implements CommandListener {

	private MainMidlet midlet;

	private List fileList;
	private Command okCommand, backCommand, cancelCommand;
	private String currentPath;

	public FileBrowser(MainMidlet m) {
		this.currentPath = "e:/";
		this.fileList = new List("Chọn file", List.IMPLICIT);
		this.midlet = m;

		this.okCommand = new Command("Đồng ý", Command.OK, 1);
		this.backCommand = new Command("Trở về", Command.BACK, 1);
		this.cancelCommand = new Command("Hủy bỏ", Command.ITEM, 1);

		fileList.addCommand(okCommand);
		fileList.addCommand(cancelCommand);
		fileList.addCommand(backCommand);
		fileList.setSelectCommand(okCommand);
		fileList.setCommandListener(this);

		this.loadDirectory();
	}

	public final List getList() {
		return fileList;
	}

	public final void commandAction(Command c, Displayable d) {
		// An empty folder has no selection, so OK does nothing there.
		if (c == okCommand && fileList.getSelectedIndex() >= 0) {
			String selection = fileList.getString(fileList
					.getSelectedIndex());
			// Folder entries from FileConnection.list end in a slash, so a name without one is
			// taken as the chosen file and a name with one is entered.
			if (!selection.endsWith("/")) {
				// tao duong dan den file va chuyen den cho MainMidlet
				String filePath = "file:///" + currentPath + selection;
				midlet.fileSelected(filePath);
				return;
			}
			this.currentPath += selection;
			loadDirectory();
		} else if (c == backCommand) {
			if (this.currentPath.equals("e:/"))
				return;
			// Drops the trailing slash, then cuts after the previous one, e.g. e:/a/b/ becomes
			// e:/a/b and then e:/a/.
			currentPath = currentPath.substring(0, currentPath.length() - 1);
			// Cat cho ngan nhat
			int index = currentPath.lastIndexOf('/');
			currentPath = currentPath.substring(0, index + 1);
			System.out.println(currentPath);
			loadDirectory();
		} else if (c == cancelCommand) {
			midlet.returnDisplay();
		}
	}

	// Ham tai thu muc hien tai tu duong dan currentPath
	private void loadDirectory() {
		try {
			FileConnection fc = (FileConnection) Connector
					.open("file:///" + currentPath);

			Enumeration e = fc.list();

			// The list is cleared only after open and list succeed, so a failed load keeps the old
			// entries shown.
			fileList.deleteAll();
			while (e.hasMoreElements()) {
				fileList.append((String) e.nextElement(), null);
			}
			fc.close();
		} catch (Exception e) {

		}
	}
}
