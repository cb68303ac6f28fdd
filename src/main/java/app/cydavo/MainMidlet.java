/*
 * Shows a four-item menu whose OK command dispatches to extraction, packing, a platform request or
 * exit. Extraction goes through FileBrowser, which calls fileSelected with a file URL; that method
 * runs PackedArchive.read and then extract, stops at the first failure and reports each outcome in
 * an alert. Packing is handed to a new PhotoPacker, and returnDisplay and alert are the callbacks
 * the helpers use to bring back the menu or show a message.
 */
package app.cydavo;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements CommandListener {

    /**
     * The one Display that alert, returnDisplay and the menu handler switch screens through.
     */
    public Display disp;
    private FileBrowser browser;

    private List menuList;
    private Command okCommand;

    public MainMidlet() {
        menuList = new List("TeamImage C:/", List.IMPLICIT);
        disp = Display.getDisplay(this);
        // Built once here, so the browser lists e:/ at startup and keeps its current folder
        // between extractions.
        browser = new FileBrowser(this);

        okCommand = new Command("OK", Command.OK, 1);
        menuList.addCommand(okCommand);
        menuList.append("Giải nén", null);
        menuList.append("Nén", null);
        menuList.append("Kiểm tra PB", null);
        menuList.append("Thoát", null);
        menuList.setTicker(new Ticker("TeaMImage C:/ by http://cydavo.example"));
        menuList.setSelectCommand(okCommand);
        menuList.setCommandListener(this);
    }

    public void fileSelected(String pathName) {
        System.out.println(pathName);
        PackedArchive pack = new PackedArchive(pathName);
        if (!pack.read()) {
            alert("Có lỗi khi đọc file!");
            return;
        }
        // extract only runs after a successful read, because it writes the names, offsets and data
        // that read fills.
        if (!pack.extract()) {
            alert("Không thể ghi files!");
            return;
        }
        alert("File được giải nén thành công!\n"
                + "Thư mục C:/predefgallery/predefphotos/unpack/");
    }

    public void startApp() {
        disp.setCurrent(menuList);
    }

    public void returnDisplay() {
        disp.setCurrent(menuList);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            // Case numbers follow the order of the append calls above, so reordering the menu
            // needs matching case changes.
            switch (menuList.getSelectedIndex()) {
                case 0: //Extract
                    disp.setCurrent(browser.getList());
                    break;
                case 1: //PACK
                    new PhotoPacker(this).pack();
                    break;
                case 2: //Kiem tra PB

                    try {
                        // platformRequest returns true when the MIDlet must exit before the
                        // request can be handled, so the app destroys itself only in that case.
                        if (platformRequest("http://cydavo.example/")) {
                            destroyApp(true);
                        }
                    } catch (ConnectionNotFoundException e) {
                    }
                    break;
                case 3: //EXIT
                    destroyApp(true);
                    break;
            }
        }
    }

    public void alert(String str) {
        // Setting an Alert as current shows it and then returns to the screen that was current
        // before it.
        Alert alert = new Alert("Alert", str, null, AlertType.INFO);
        disp.setCurrent(alert);
    }
}
