package com.rallevik.passenger.model;

/**
 * Holds a match number and a message. Both are null until set, and the match number is kept as a
 * string.
 */
public class MatchStateModel {

	private String matchNumber;
	
	private String message;
	
	/**
	 * @return the matchNumber
	 */
	public String getMatchNumber() {
		return matchNumber;
	}
	/**
	 * @param matchNumber the matchNumber to set
	 */
	public void setMatchNumber(String matchNumber) {
		this.matchNumber = matchNumber;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	
	
}
