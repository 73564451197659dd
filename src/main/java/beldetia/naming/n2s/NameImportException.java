/*
 * Unchecked exception family for name import: the base class carries a message and/or a cause, and
 * the nested Failure and ParseException subclasses let callers catch those cases specifically
 * while still matching the base type.
 */
package beldetia.naming.n2s;

public class NameImportException extends RuntimeException {

    private static final long serialVersionUID = 1;

    public NameImportException() {
    }

    public NameImportException(String message) {
        super(message);
    }

    public NameImportException(Exception cause) {
        super(cause);
    }

    public NameImportException(String message, Exception cause) {
        super(message, cause);
    }

    public static class Failure extends NameImportException {
        public Failure(String message) {
            super(message);
        }

        public Failure(Exception cause) {
            super(cause);
        }
    }

    public static class ParseException extends NameImportException {
        public ParseException(String message) {
            super(message);
        }
    }
}
