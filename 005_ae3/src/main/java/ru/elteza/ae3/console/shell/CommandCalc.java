package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

class CommandCalc extends AbstractShellCommand {
	@Override
	public CommandCalc clone() {
		return this;
	}
	
	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		throw new Error("Unresolved compilation problem: \n\tThe method join(BaseArray, String) is ambiguous for the type Text\n");
	}
	
	@Override
	public String getDescription() {
		return "expression evaluator";
	}
	
	@Override
	public String getManual() {
		return "Usage: calc <expression>";
	}
	
	@Override
	public String getName() {
		return "calc";
	}
}
