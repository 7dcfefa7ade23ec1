// Thin adapter: greenDAO 1.3.7's AbstractDao under the shortened names the generated DAOs use.
package a.a.a;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;

import java.util.List;

public abstract class a_2<T, K> extends AbstractDao<T, K> {

    public a_2(a.a.a.b.a_2 config, AbstractDaoSession session) {
        super(config.config, session);
    }

    /** bindValues */
    protected abstract void a(SQLiteStatement stmt, T entity);

    /** readKey at offset 0 */
    public abstract K a(Cursor cursor);

    /** readEntity at offset 0 */
    public abstract T b(Cursor cursor);

    /** getKey */
    public abstract K a(T entity);

    /** updateKeyAfterInsert */
    protected abstract K a(T entity, long rowId);

    /** attachEntity */
    protected void b(T entity) {
        super.attachEntity(entity);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, T entity) {
        a(stmt, entity);
    }

    @Override
    protected final K readKey(Cursor cursor, int offset) {
        return a(cursor);
    }

    @Override
    protected final T readEntity(Cursor cursor, int offset) {
        return b(cursor);
    }

    @Override
    protected final void readEntity(Cursor cursor, T entity, int offset) {
        throw new UnsupportedOperationException("The generated DAOs read rows into new entities only");
    }

    @Override
    protected final K getKey(T entity) {
        return a(entity);
    }

    @Override
    protected final K updateKeyAfterInsert(T entity, long rowId) {
        return a(entity, rowId);
    }

    @Override
    protected final void attachEntity(T entity) {
        b(entity);
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    public final List<T> d() {
        return loadAll();
    }

    public final T c(K key) {
        return load(key);
    }

    public final long d(T entity) {
        return insert(entity);
    }

    public final long e(T entity) {
        return insertOrReplace(entity);
    }

    public final void f(T entity) {
        delete(entity);
    }

    public final void a(Iterable<T> entities) {
        insertOrReplaceInTx(entities);
    }

    public final SQLiteDatabase e() {
        return getDatabase();
    }
}
