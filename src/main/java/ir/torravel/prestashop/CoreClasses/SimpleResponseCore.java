package ir.torravel.prestashop.CoreClasses;

/**
 * A reply whose data holds only the common DataCore members (errors and a message).
 */
public class SimpleResponseCore {
    public static class SimpleResponse extends ResponseCore {
        public DataCore data = null;
    }
}
