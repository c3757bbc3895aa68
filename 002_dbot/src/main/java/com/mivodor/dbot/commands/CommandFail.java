/*
 * Thrown by a command to signal failure; the controller then only adds a fail reaction.
 */
package com.mivodor.dbot.commands;

public class CommandFail extends Throwable{

	public CommandFail() {
		
	}
	
}
