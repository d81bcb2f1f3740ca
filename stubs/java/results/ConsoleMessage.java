package results;

/** Stand-in for the framework's copy of a page console message. */
public final class ConsoleMessage {
    public final String level;
    public final String message;
    public final String sourceId;
    public final int lineNumber;

    public ConsoleMessage(String level, String message, String sourceId, int lineNumber) {
        this.level = level;
        this.message = message;
        this.sourceId = sourceId;
        this.lineNumber = lineNumber;
    }
}
