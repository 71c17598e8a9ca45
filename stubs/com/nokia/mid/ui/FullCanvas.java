package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no package registry serves and the
 * MIDP host lacks: a plain MIDP canvas put into full-screen mode.
 */
public abstract class FullCanvas extends Canvas
{
  /**
   * Commands are accepted here, unlike Nokia's FullCanvas, which throws.
   */
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
