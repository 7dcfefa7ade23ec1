// Thin adapter: greenDAO 1.3.7's DeleteQuery (not extendable, so held) under the shortened names the repository uses.
package a.a.a.c;

import de.greenrobot.dao.query.DeleteQuery;

public final class b<T> {

    private final DeleteQuery<T> query;

    b(DeleteQuery<T> query) {
        this.query = query;
    }

    /** executeDeleteWithoutDetachingEntities */
    public void b() {
        query.executeDeleteWithoutDetachingEntities();
    }
}
