/*
 * Checked exception that carries an integer code alongside its message, which getCode() returns.
 */
package com.galveno.Ride100daysApiV1;

public class Ride100daysException extends Exception {
	private static final long serialVersionUID = 4254529138383424007L;
	private int	m_code;
	public Ride100daysException(String detailMessage, int code) {
		super(detailMessage);
		m_code = code;
	}
	public int getCode() {
		return m_code;
	}
}
