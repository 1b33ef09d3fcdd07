/*
 * Plain holder for one step-log row. It carries an id, a string key that is either a date-based
 * key or a control name, a running total in _stepCount and a per-day count in _stepCountToday.
 */
package com.lorvimex.androidsensor.pedometer;

public class StepLog {
	int _id;
	String _date;
	int _stepCount;
	int _stepCountToday;

	/**
	 * Full form including the id. The three-argument form leaves _id at 0.
	 */
	public StepLog(int id, String reportDate, int stepCount, int stepCountToday) {
		this._id = id;
		this._date = reportDate;
		this._stepCount = stepCount;
		this._stepCountToday = stepCountToday;
	}

	public StepLog(String reportDate, int stepCount, int stepCountToday) {
		this._date = reportDate;
		this._stepCount = stepCount;
		this._stepCountToday = stepCountToday;
	}

	public StepLog() {
	}

	public int getID() {
		return this._id;
	}

	public void setID(int id) {
		this._id = id;
	}

	public int getStepCount() {
		return this._stepCount;
	}

	public void setStepCount(int step) {
		this._stepCount = step;
	}

	public String getDate() {
		return this._date;
	}

	public void setDate(String reportDate) {
		this._date = reportDate;
	}

	public int getStepCountToday() {
		return this._stepCountToday;
	}

	public void setStepCountToday(int step) {
		this._stepCountToday = step;
	}
}
