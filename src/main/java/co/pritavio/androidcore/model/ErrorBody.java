package co.pritavio.androidcore.model;

/**
 * The server's error answer; message is readable by the user.
 */
public class ErrorBody {
    public String message;
    public int code;
}
