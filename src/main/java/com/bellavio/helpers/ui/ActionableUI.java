/*
 * Adds enabled and visible control to Actionable and binds a Command to such a component. Binding
 * sends each action to command.tryPerform and hands setEnabled (or setEnabledVisible) to
 * command.bind. The returned disposer undoes both bindings and restores the state captured at bind
 * time.
 */
package com.bellavio.helpers.ui;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.binding.Command;

public interface ActionableUI extends Actionable {
	boolean isEnabled();
	void setEnabled(boolean b);
	boolean isVisible();
	void setVisible(boolean b);

	default void setEnabledVisible(boolean enabled) {
		setEnabled(enabled);
		setVisible(enabled);
	}

	default IDisposable bindCommand(Command command) {
		boolean startState = isEnabled();
		IDisposable bindingAction = addOnAction(command::tryPerform);
		IDisposable bindingState = command.bind(this::setEnabled);
		
		return () -> {
			bindingAction.dispose();
			bindingState.dispose();
			setEnabled(startState);
		};
	}

	default IDisposable bindCommandPlusVisibility(Command command) {
		// Both flags are later restored to this visibility value, not to the original enabled
		// value.
		boolean startState = isVisible();
		IDisposable bindingAction = addOnAction(command::tryPerform);
		IDisposable bindingState = command.bind(this::setEnabledVisible);

		return () -> {
			bindingAction.dispose();
			bindingState.dispose();
			setEnabledVisible(startState);
		};
	}
}
