package example;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

public class pointer {

    // Clojure-wrapping code, so we can have fine-grained
    // control over how this application-level class behaves

    // overrides equals if -equals defined
    private final static Var equalsVar   = Var.internPrivate("example.pointer","-equals");
    @Override
    public boolean equals(Object obj) {
        // The Var is read on every call, so redefining -equals at runtime takes effect at once.
        final Var vl = equalsVar;
        final Object f = vl.isBound() ? vl.get() : null;
        // Unboxing to boolean means a -equals that returns nil or a non-Boolean throws.
        return f != null ? (boolean)((IFn)f).invoke(this,obj) : super.equals(obj);
    }

    // overrides toString if -toString defined
    private final static Var toStringVar = Var.internPrivate("example.pointer","-toString");
    @Override
    public java.lang.String toString() {
        final Var vl = toStringVar;
        final Object f = vl.isBound() ? vl.get() : null;
        return f != null ? (java.lang.String)((IFn)f).invoke(this) : super.toString();
    }

    // overrides hashCode if -hashCode defined
    private final static Var hashCodeVar = Var.internPrivate("example.pointer","-hashCode");
    @Override
    public int hashCode() {
        final Var vl = hashCodeVar;
        final Object f = vl.isBound() ? vl.get() : null;
        // Any Number is truncated by intValue, so a Long of 4294967297 hashes to 1.
        return f != null ? ((Number)((IFn)f).invoke(this)).intValue() : super.hashCode();
    }

    // overrides clone if -clone defined
    private final static Var cloneVar   = Var.internPrivate("example.pointer","-clone");
    @Override
    public Object clone() {
        try {
            final Var vl = cloneVar;
            final Object f = vl.isBound() ? vl.get() : null;
            // This class is not Cloneable, so without -clone super.clone throws
            // CloneNotSupportedException.
            return f != null ? ((IFn)f).invoke(this) : super.clone();
        } catch (Throwable e) {
            // The throw only satisfies the compiler, since rethrow never returns.
            throw rethrow(e);
        }
    }

    // provides main(String[] args) if -main defined
    private final static Var    mainVar  = Var.internPrivate("example.pointer","-main");
    public static void main(String[] args) {
        final Var vl = mainVar;
        final Object f = vl.isBound() ? vl.get() : null;
        // An empty args array gives a null seq, so -main gets no arguments.
        if (f != null) ((IFn)f).applyTo(RT.seq(args));
        else throw new UnsupportedOperationException("example.pointer/-main not defined");
    }

    // loads the Clojure namespace behind this class
    static {
        // The Var fields above are interned first, and loading the namespace then binds those it
        // defines.
        Var load = RT.var("clojure.core","load");
        load.invoke("/example/pointer");
    }

    // rethrows any throwable unwrapped, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so checked exceptions escape unwrapped.
        throw (T) thrown;
    }
}
