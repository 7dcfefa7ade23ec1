// Thin adapter: greenDAO 1.3.7's IdentityScope under the shortened names DaoSession uses.
package a.a.a.a;

import de.greenrobot.dao.identityscope.IdentityScope;

public final class a {

    private final IdentityScope<?, ?> scope;

    public a(IdentityScope<?, ?> scope) {
        this.scope = scope;
    }

    /** clear */
    public void a() {
        scope.clear();
    }
}
