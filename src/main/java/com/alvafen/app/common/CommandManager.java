/*
 * Keeps one command per target and command type, reusing it across calls so its timing state
 * persists between posts.
 */
package com.alvafen.app.common;

import com.alvafen.app.ble.BluetoothLeService;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class CommandManager<T extends DelayCommand> {
	
	private List<T> commands = Lists.newArrayList();
	
	public T getCommand(int targetID, final long delay, BluetoothLeService.CommandType commandType){
		final T c = createCommand(targetID, delay, commandType);
		
		commands.indexOf(c);
		
		// Returns the stored command equal to the candidate, or else the unstored candidate, whose
		// delay is then the one used. post later registers it.
		return Iterables.find(commands, new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				return input.equals(c);
			}
		}, c);
	}
	
	protected void post(T command, Runnable runnable){
		if (!commands.contains(command))
			commands.add(command);
		command.post(runnable);
	}
	
	protected abstract T createCommand(int targetID, long delay, BluetoothLeService.CommandType commandType);
}
