// Thin adapter: greenDAO 1.3.7's AbstractDaoSession under the shortened names DaoSession uses.
package a.a.a;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;

public class c_2 extends AbstractDaoSession {

    public c_2(SQLiteDatabase db) {
        super(db);
    }

    /** registerDao */
    protected final <T> void a(Class<T> entityClass, AbstractDao<T, ?> dao) {
        registerDao(entityClass, dao);
    }

    /** getDatabase */
    public final SQLiteDatabase g() {
        return getDatabase();
    }
}
