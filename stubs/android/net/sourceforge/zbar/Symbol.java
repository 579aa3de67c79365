// Stand-in for ZBar's Android bindings (native code only): one decoded code.
package net.sourceforge.zbar;

public class Symbol {

	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
