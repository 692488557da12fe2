/*
 * Exactly three factories fix the allowed shapes: success and failure carry only a message with
 * failed false or true, and of carries only data with failed false, so readers check failed before
 * choosing message or data.
 */
package app.result;

/**
 * The outcome of a background job, handed to the runnable that shows it.
 */
public final class OperationResult {

    public final boolean failed;

    public final String message;

    public final Object data;

    private OperationResult(boolean failed, String message, Object data) {
        this.failed = failed;
        this.message = message;
        this.data = data;
    }

    public static OperationResult success(String message) {
        return new OperationResult(false, message, null);
    }

    public static OperationResult failure(String message) {
        return new OperationResult(true, message, null);
    }

    public static OperationResult of(Object data) {
        return new OperationResult(false, null, data);
    }
}
