/*
 * Exposes the package-scoped C2D_MESSAGE permission string as a constant inside a nested class.
 */
package mirito.xclick.mobile3;

public final class Manifest { public Manifest() {}
  public static final class permission { public permission() {}
    public static final String C2D_MESSAGE = "mirito.xclick.mobile3.permission.C2D_MESSAGE";
  }
}
