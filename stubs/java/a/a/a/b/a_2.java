// Thin adapter: greenDAO 1.3.7's DaoConfig (a final class, so held) under the shortened names the generated DAOs use.
package a.a.a.b;

import de.greenrobot.dao.internal.DaoConfig;

public final class a_2 {

    public final DaoConfig config;

    public a_2(DaoConfig config) {
        this.config = config;
    }

    /** clone */
    public a_2 a() {
        return new a_2(config.clone());
    }

    /** initIdentityScope */
    public void a(a.a.a.a.d type) {
        config.initIdentityScope(de.greenrobot.dao.identityscope.IdentityScopeType.valueOf(type.name()));
    }

    /** getIdentityScope */
    public a.a.a.a.a b() {
        return new a.a.a.a.a(config.getIdentityScope());
    }
}
