// Thin adapter: greenDAO 1.3.7's Property under the shortened names the generated DAOs use.
package a.a.a;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.WhereCondition;

public class f extends Property {

    /** ordinal */
    public final int a;

    public f(int ordinal, Class<?> type, String name, boolean primaryKey, String columnName) {
        super(ordinal, type, name, primaryKey, columnName);
        a = ordinal;
    }

    /** eq */
    public final WhereCondition a(Object value) {
        return eq(value);
    }
}
