// Stand-in for the Nokia UI API class of this name, written from its callers in this game,
// not from the vendor's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
