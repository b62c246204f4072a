// Stand-in for the ZBar library: scanning is handed on to ZXing (com.google.zxing:core).
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The codes found by the last scan. */
public class SymbolSet extends AbstractCollection<Symbol> {
	private List<Symbol> symbols = new ArrayList<Symbol>();

	void put(Symbol symbol) {
		symbols.add(symbol);
	}

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}

	@Override
	public int size() {
		return symbols.size();
	}
}
