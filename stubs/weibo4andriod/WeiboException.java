package weibo4andriod;

/** Plain stand-in for the Weibo SDK's error (see Weibo): the message and the HTTP status code. */
public class WeiboException extends Exception {
    private final int statusCode;

    public WeiboException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
