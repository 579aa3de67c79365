// Stand-in for ZBar's Android bindings (native code only): the scanner settings.
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
