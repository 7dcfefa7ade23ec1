// Thin adapter: greenDAO 1.3.7's QueryBuilder under the shortened names the generated DAOs use.
package a.a.a.c;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

public class g<T> extends QueryBuilder<T> {

    protected g(AbstractDao<T, ?> dao) {
        super(dao);
    }

    /** internalCreate */
    public static <T2> g<T2> a(AbstractDao<T2, ?> dao) {
        return new g<T2>(dao);
    }

    /** where */
    public final g<T> a(WhereCondition condition) {
        where(condition);
        return this;
    }

    /** build */
    public final e<T> a() {
        return new e<T>(build());
    }

    /** buildDelete */
    public final b<T> b() {
        return new b<T>(buildDelete());
    }
}
