package hui.surf.mount;

import java.text.NumberFormat;

/**
 * A helper class to store a label and comment for a point or coordinate list
 * 
 * 
 */
public class LabeledPoint {

	private static final String COMMENT_SEPARATOR = ";";

	private static final String FIELD_SEPARATOR = " ";

	private String comment = null;

	private double[] point = null;

	private NumberFormat formatter = NumberFormat.getNumberInstance();

	private String label = null;

	private boolean flagged = false; // a way to mark a comment

	public LabeledPoint() {
		// Coordinates are printed with at most four fraction digits, in the default locale's
		// number format.
		formatter.setMaximumFractionDigits(4);
	}

	/**
	 * The constructor
	 * 
	 * @param lab
	 *            the point's label
	 * @param aPoint
	 *            the point's coordinates
	 * @param comment
	 *            the point's comment
	 */
	public LabeledPoint(String lab, double[] aPoint, String comment) {
		// The label, point and comment are copied so that later changes by the caller do not reach
		// this point.
		label = lab == null ? lab : new String(lab);
		this.point = aPoint == null ? null : aPoint.clone();
		this.comment = comment == null ? null : new String(comment);
		formatter.setMaximumFractionDigits(4);
	}

	/**
	 * The constructor
	 * 
	 * @param lab
	 *            the point's label
	 * @param aPoint
	 *            the point's coordinates
	 * @param cmmnt
	 *            the point's comment
	 * @param mrkd
	 *            a convenient way to mark the comment is exceptional or
	 *            otherwise special; only kept when there is a comment.
	 */
	public LabeledPoint(String lab, double[] aPoint, String cmmnt, boolean mrkd) {
		this.label = lab == null ? lab : new String(lab);
		this.point = aPoint == null ? null : aPoint.clone();
		this.comment = cmmnt == null ? null : new String(cmmnt);
		// The flag is kept only when there is a comment; with a null comment it stays false.
		if (cmmnt != null)
			this.flagged = mrkd;
		formatter.setMaximumFractionDigits(4);
	}

	/**
	 * Performs a deep copy of all fields so changes don't propagate.
	 * 
	 * @return an exact copy of the labeled point
	 */
	public LabeledPoint copy() {
		return new LabeledPoint(this.label, this.point, this.comment, this.flagged);
	}

	public String formatCoordinates() {
		// Needs a point with at least three coordinates; a null point throws.
		return "X" + formatter.format(point[0]) + FIELD_SEPARATOR + "Y" + formatter.format(point[1]) + FIELD_SEPARATOR
				+ "Z" + formatter.format(point[2]);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LabeledPoint))
			return false;
		LabeledPoint that = (LabeledPoint) obj;
		return that.hashCode() == this.hashCode();
	}

	/**
	 * @return returns the toolpath comment element.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @return returns the point.
	 */
	public double[] getPoint() {
		return point;
	}

	/**
	 * @return returns the label of the point
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * Default is false.
	 * @return true if flagged
	 */
	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * Determines if this LabeledPoint has a comment.
	 * 
	 * @return true if comment is not null.
	 */
	public boolean hasComment() {
		return comment != null;
	}

	/**
	 * Determines if this LabeledPoint has coordinates.
	 * 
	 * @return true if point is not null.
	 */
	public boolean hasPoint() {
		return point != null;
	}

	/**
	 * Determines if this LabeledPoint has a label.
	 * 
	 * @return true if label is not null.
	 */
	public boolean hasLabel() {
		return label != null;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (comment != null ? comment.hashCode() : 0);
		if (point != null) {
			// Each coordinate is folded in the same way as Double.hashCode, by XOR of the high and
			// low 32 bits.
			result = 31 * result + (int) (Double.doubleToLongBits(point[0]) ^ (Double
					.doubleToLongBits(point[0]) >>> 32));
			result = 31 * result + (int) (Double.doubleToLongBits(point[1]) ^ (Double
					.doubleToLongBits(point[1]) >>> 32));
			result = 31 * result + (int) (Double.doubleToLongBits(point[2]) ^ (Double
					.doubleToLongBits(point[2]) >>> 32));
		} else {
			result = 31 * result + 0;
		}
		result = 31 * result + (label != null ? label.hashCode() : 0);
		result = 31 * result + (flagged ? 1 : 0);
		return result;
	}

	public boolean isMarked() {
		return this.flagged;
	}

	/*
	 * Changes the comment
	 */
	public void setComment(String cmt) {
		// A null comment throws NullPointerException here.
		comment = new String(cmt);
	}

	/**
	 * @param point
	 */
	public void setPoint(double[] point) {
		this.point = point.clone();
	}

	@Override
	public String toString() {
		StringBuilder toShow = new StringBuilder(); // strings are immutable so
													// use a string builder to
													// do the job
		toShow.append(label == null ? " " : label);
		toShow.append(point == null ? " " : formatCoordinates());
		toShow.append(comment == null ? " " : COMMENT_SEPARATOR + comment);
		return toShow.toString();
	}

	@Override
	public Object clone() {
		return copy();
	}
}
