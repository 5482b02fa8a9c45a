package hui.surf.boards.manager;

/**
 * Plain holder for the three editable text fields; a null field means leave that value unchanged.
 */
public class BoardFields {
	public String title = null;
	public String author = null;
	public String keywords = null;

	public BoardFields () {
	}

	public BoardFields (BoardEntry board) {
		this (board.getTitle(), board.getAuthor(), board.getKeywords());
	}

	public BoardFields (String title, String author, String keywords) {
		this.title = title;
		this.author = author;
		this.keywords = keywords;
	}
}
