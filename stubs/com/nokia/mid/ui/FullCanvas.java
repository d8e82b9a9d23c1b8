/*
 * Stand-in for the Nokia UI API's FullCanvas (not served by any registry): a Canvas that fills the
 * whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
