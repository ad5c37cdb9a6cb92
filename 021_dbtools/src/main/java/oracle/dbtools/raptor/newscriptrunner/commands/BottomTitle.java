package oracle.dbtools.raptor.newscriptrunner.commands;

/**
 * The BTITLE title: the text printed at the bottom of each report page, kept by the script runner context.
 */
public class BottomTitle {

    private String text;

    public BottomTitle() {
        // Starts with "" rather than null. The other constructor does accept null.
        this("");
    }

    public BottomTitle(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
