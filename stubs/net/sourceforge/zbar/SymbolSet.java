/*
 * Stand-in for ZBar's SymbolSet (the served ZBar is native code for phones): the barcodes of the last
 * scan.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {

    final List<Symbol> symbols = new ArrayList<>();

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
