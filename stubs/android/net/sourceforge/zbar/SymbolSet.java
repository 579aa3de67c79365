// Stand-in for ZBar's Android bindings (native code only): the codes found in the last frame.
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet extends AbstractCollection<Symbol> {

	final List<Symbol> symbols = new ArrayList<Symbol>();

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}

	@Override
	public int size() {
		return symbols.size();
	}
}
