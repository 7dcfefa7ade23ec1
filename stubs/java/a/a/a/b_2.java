// Thin adapter: greenDAO 1.3.7's AbstractDaoMaster under the shortened names DaoMaster uses.
package a.a.a;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoMaster;

import java.util.HashMap;
import java.util.Map;

public abstract class b_2 extends AbstractDaoMaster {

    /** db */
    protected final SQLiteDatabase a_3;
    /** daoConfigMap, as the shortened config type */
    protected final Map<Class<? extends a_2<?, ?>>, a.a.a.b.a_2> c = new HashMap<Class<? extends a_2<?, ?>>, a.a.a.b.a_2>();

    /** The schema version is the one the open helper gave the database. */
    public b_2(SQLiteDatabase db) {
        super(db, db.getVersion());
        a_3 = db;
    }

    /** registerDaoClass */
    @SuppressWarnings("unchecked")
    protected final void a(Class<?> daoClass) {
        Class<? extends AbstractDao<?, ?>> type = (Class<? extends AbstractDao<?, ?>>) daoClass;
        registerDaoClass(type);
        c.put((Class<? extends a_2<?, ?>>) daoClass, new a.a.a.b.a_2(daoConfigMap.get(type)));
    }
}
