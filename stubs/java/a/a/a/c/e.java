// Thin adapter: greenDAO 1.3.7's Query (not extendable, so held) under the shortened names the generated DAOs use.
package a.a.a.c;

import de.greenrobot.dao.query.Query;

import java.util.List;

public final class e<T> {

    private final Query<T> query;

    e(Query<T> query) {
        this.query = query;
    }

    /** forCurrentThread */
    public e<T> b() {
        return new e<T>(query.forCurrentThread());
    }

    /** setParameter */
    public void a(int index, Object parameter) {
        query.setParameter(index, parameter);
    }

    /** list */
    public List<T> c() {
        return query.list();
    }
}
