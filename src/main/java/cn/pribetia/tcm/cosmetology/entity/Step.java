/*
 * Holds one day's step count: the date is fixed at construction, while setNumber replaces the
 * count for that same day.
 */
package cn.pribetia.tcm.cosmetology.entity;

/**
 * The steps counted on one day (yyyyMMdd).
 */
public class Step {

	private String date;
	private int number;

	public Step(String date, int number) {
		this.date = date;
		this.number = number;
	}

	public String getDate() {
		return date;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
