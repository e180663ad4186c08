package weibo4andriod;

/** Plain stand-in for the Weibo SDK's posted status (see Weibo). */
public class Status {
    /**
     * Keeps only the text, unlike the SDK's Status, which also has an id, time and user.
     */
    private final String text;

    Status(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
