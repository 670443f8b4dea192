/*
 * Immutable task record: xp value, required level and a resource id.
 */
package com.evtevo;

public class Task {

	public final int xp;
	public final Game.Levels level;
	public final int resId;
	
	public Task(int xp, Game.Levels level, int resId) {
		this.xp = xp;
		this.level = level;
		this.resId = resId;
	}
	
}
