package oracle.dbtools.extension.project.commands.stage.objectclasses;

import lombok.Data;

// Reads "<file>:<oldHash>:<newHash>" from the second space-separated token and the action from the fourth.
@Data
public class CommentObject {

    String fullComment;
    String fileName;
    String oldHash;
    String newHash;
    String action;

    /**
     * Needs at least four space-separated tokens and three colon-separated parts in the second,
     * otherwise an ArrayIndexOutOfBoundsException is thrown; extra colon parts are ignored.
     */
    public CommentObject(String fullComment){
        this.fullComment = fullComment;
        String[] arr = fullComment.split(" ");
        String[] hashInfo = arr[1].split(":");
        this.fileName = hashInfo[0];
        this.oldHash = hashInfo[1];
        this.newHash = hashInfo[2];
        this.action = arr[3];
    }

}
