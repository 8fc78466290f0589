/*
 * Stand-in for the old Google Tasks client model, which no registry serves: the public fields that
 * DatabaseHelper and GoogleTasksSyncAdapter use. Dates are RFC 3339 strings.
 */
package com.google.api.services.tasks.v1.model;

public class Task {
	public String id;
	public String title;
	public String notes;
	public String position;
	public String updated;
	public String completed;
	public String due;
	public Boolean deleted;
}
