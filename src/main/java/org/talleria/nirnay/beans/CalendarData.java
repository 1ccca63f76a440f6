/*
 * Holds one day's calendar values as strings plus an integer Id. The values are set either all at
 * once through the nine-argument constructor or one by one through the setters. Equality and
 * hashing depend on Id alone, so two instances with the same Id count as one in sets and maps even
 * when their text fields differ.
 */
package org.talleria.nirnay.beans;

/**
 * Bean to hold each rows of data fetched for a single day.
 * 
 */
public class CalendarData {

	// private variables
	private int Id;
	private String CalDate;
	private String CalTithi;
	private String CalRemark1;
	private String CalEvents;
	private String CalAuspicious;
	private String CalMuhrats;
	private String CalFestivals;
	private String CalNotes;

	// Ignore this constructor.
	public CalendarData() {
		super();
	}

	/**
	 * Copies each argument into its field in parameter order; the strings are stored as given,
	 * null included.
	 */
	public CalendarData(int id, String _calDate, String _calTithi,
			String _calRemark1, String _calEvents, String _calAuspicious,
			String _calMuhrats, String _calFestivals, String _calNotes) {
		super();
		this.Id = id;
		this.CalDate = _calDate;
		this.CalTithi = _calTithi;
		this.CalRemark1 = _calRemark1;
		this.CalEvents = _calEvents;
		this.CalAuspicious = _calAuspicious;
		this.CalMuhrats = _calMuhrats;
		this.CalFestivals = _calFestivals;
		this.CalNotes = _calNotes;
	}

	/**
	 * Only Id is compared, so instances sharing an id but holding different dates or notes are
	 * equal. The getClass check means an instance of a subclass is never equal to a plain
	 * CalendarData.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CalendarData other = (CalendarData) obj;
		if (Id != other.Id)
			return false;
		return true;
	}

	public String getCalAuspicious() {
		return CalAuspicious;
	}

	public String getCalDate() {
		return CalDate;
	}

	public String getCalFestivals() {
		return CalFestivals;
	}

	public String getCalMuhrats() {
		return CalMuhrats;
	}

	public String getCalNotes() {
		return CalNotes;
	}

	public String getCalRemark1() {
		return CalRemark1;
	}

	public String getCalTithi() {
		return CalTithi;
	}

	/**
	 * Reads CalEvents; this getter and setEvents drop the Cal prefix that the other accessors
	 * keep.
	 */
	public String getEvents() {
		return CalEvents;
	}

	public int getId() {
		return Id;
	}

	/**
	 * Hashes Id alone, matching equals: for Id 5 the result is 31 * 1 + 5 = 36, whatever the text
	 * fields hold.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Id;
		return result;
	}

	public void setCalAuspicious(String _CalAuspicious) {
		CalAuspicious = _CalAuspicious;
	}

	public void setCalDate(String CalDate) {
		this.CalDate = CalDate;
	}

	public void setCalFestivals(String calFestivals) {
		CalFestivals = calFestivals;
	}

	public void setCalMuhrats(String calMuhrats) {
		CalMuhrats = calMuhrats;
	}

	public void setCalNotes(String calNotes) {
		CalNotes = calNotes;
	}

	public void setCalRemark1(String calRemark1) {
		CalRemark1 = calRemark1;
	}

	public void setCalTithi(String calTithi) {
		CalTithi = calTithi;
	}

	public void setEvents(String events) {
		CalEvents = events;
	}

	public void setId(int id) {
		this.Id = id;
	}

	@Override
	public String toString() {
		// Lists all nine fields; a null string field prints as "null".
		return "CalendarData [Id=" + Id + ",CalDate=" + CalDate + ", CalTithi="
				+ CalTithi + ", CalRemark1=" + CalRemark1 + ", CalEvents="
				+ CalEvents + ", CalAuspicious=" + CalAuspicious
				+ ", CalMuhrats=" + CalMuhrats + ", CalFestivals="
				+ CalFestivals + ", CalNotes=" + CalNotes + "]";
	}

}
