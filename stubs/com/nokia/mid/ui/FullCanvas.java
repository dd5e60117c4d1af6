// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no reachable registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen; the soft keys reach keyPressed as key codes.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
