/*
 * Stand-in for Sunmi's printer and customer display service (a device's service), for tests: keeps what
 * it is sent. Tests hand it to Main's bindService.
 */
package stubs;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class WoyouService extends IWoyouService.Stub {
    public float fontSize;
    public final StringBuilder paper = new StringBuilder();
    public int lcd; // the display's last command: 1 init, 2 on, 3 off, 4 clear
    public String lcdText;

    @Override
    public void setFontSize(float fontSize, Object callback) {
        this.fontSize = fontSize;
    }

    @Override
    public void sendRAWData(byte[] data, Object callback) {
        // Raw bytes, ESC/POS commands included, land on paper as text decoded with the default
        // charset instead of being carried out.
        paper.append(new String(data));
    }

    @Override
    public void sendLCDCommand(int flag) {
        lcd = flag;
    }

    @Override
    public void sendLCDString(String text, Object callback) {
        lcdText = text;
    }
}
