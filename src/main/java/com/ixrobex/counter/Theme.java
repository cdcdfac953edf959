package com.ixrobex.counter;

/**
 * We use this class to talk to GUI elements and those functions
 * which need a certain color for displaying something.
 */
public class Theme {
		//COLOR represents the main color which is primarily used on the interface
		public static int COLOR = 0;
		
		//COLOR_BACKGROUND represents the background color
		public static int COLOR_BACKGROUND = 0;
}
