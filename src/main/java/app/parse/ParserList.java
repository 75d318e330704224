package app.parse;

import java.util.ArrayList;
import java.util.Collection;

public class ParserList extends ArrayList {

    public ParserList(Collection collection) {
        super(collection);
    }

    public ParserList() {
    }
}
