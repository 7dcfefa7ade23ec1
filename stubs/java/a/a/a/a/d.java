// Thin adapter: greenDAO 1.3.7's IdentityScopeType under the shortened name the generated DAOs use.
package a.a.a.a;

public enum d {
    Session, None
}
