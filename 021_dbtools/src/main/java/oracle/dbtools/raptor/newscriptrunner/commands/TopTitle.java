package oracle.dbtools.raptor.newscriptrunner.commands;

/**
 * The TTITLE title: the text printed at the top of each report page, kept by the script runner context.
 */
public class TopTitle {

    private String text;

    public TopTitle() {
        // A new title starts as empty text, not null.
        this("");
    }

    public TopTitle(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
