/*
 * An ArrayList of selectors; the no-argument and null-collection constructors both start empty.
 */
package app.parse;

import java.util.ArrayList;
import java.util.Collection;

public class ExprList
  extends ArrayList<Selector<?>> {
	public ExprList() {
		this((Collection<Selector<?>>)null);
	}

	public ExprList(Collection<Selector<?>> list) {
		if (list != null) {
			addAll(list);
		}
	}
}
