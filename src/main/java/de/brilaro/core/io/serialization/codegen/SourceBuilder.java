/*
 * Accumulates Java source text in one StringBuilder. Callers append whole lines with appendLine or
 * call, close blocks with endMethod or endClass, and read the result with toString. The enums
 * supply keyword text for modifiers and return types.
 */
package de.brilaro.core.io.serialization.codegen;

public class SourceBuilder {

	public enum Modifier {

		/**
		 * NONE maps to empty text, and each STATIC variant carries both keywords in one string.
		 */
		PUBLIC("public"), PRIVATE("private"), PROTECTED("protected"), NONE(""), PUBLIC_STATIC("public static"), PRIVATE_STATIC(
				"private static"), PROTECTED_STATIC("protected static"), NONE_STATIC("static");

		private String name;

		private Modifier(String text) {
			this.name = text;
		}

		public String getName() {
			return this.name;
		}
	}

	public enum Return {
		VOID("void"), INT("int"), STRING("String"), BYTE("byte"), BYTEARRAY("byte[]");
		private String name;

		private Return(String text) {
			this.name = text;
		}

		public String getName() {
			return this.name;
		}
	}

	private StringBuilder sb;

	public SourceBuilder() {
		sb = new StringBuilder(1024);
	}

	/**
	 * Writes the header with its opening brace; the caller must pair it with endClass.
	 */
	public SourceBuilder startClass(Modifier mod, String name) {
		sb.append(mod.getName()).append(" class ").append(name).append(" {\n");
		return this;
	}

	public SourceBuilder endClass() {
		sb.append("}\n");
		return this;
	}

	public SourceBuilder startMethod(Modifier mod, Return ret, String name, String... parameterVariables) {
		sb.append(mod.getName()).append(" ").append(ret.getName()).append(" ").append(name);
		for (int i = 0; i < parameterVariables.length; i++) {
			sb.append(parameterVariables[i]);
			if (i < parameterVariables.length - 1) {
				sb.append(",");
			}
		}
		return this;
	}

	/**
	 * Appends only the closing brace. The header and opening brace come from an earlier
	 * appendLine, as CGFaster does.
	 */
	public SourceBuilder endMethod() {
		sb.append("}\n");
		return this;
	}

	public SourceBuilder startMethod(Modifier mod, Class<?> ret, String name) {

		return this;
	}

	/**
	 * Appends one statement, e.g. call("out", "writeInt", "x") gives out.writeInt(x); followed by
	 * a newline.
	 */
	public SourceBuilder call(String variableName, String methodName, String... parameterVariables) {
		sb.append(variableName).append(".").append(methodName).append("(");
		for (int i = 0; i < parameterVariables.length; i++) {
			sb.append(parameterVariables[i]);
			if (i < parameterVariables.length - 1) {
				sb.append(",");
			}
		}
		sb.append(");\n");
		return this;
	}

	/**
	 * Joins the parts with no separator and ends the line, so callers supply their own spaces and
	 * indentation.
	 */
	public SourceBuilder appendLine(String... stuff) {
		for (String s : stuff) {
			sb.append(s);
		}
		sb.append("\n");
		return this;
	}

	@Override
	public String toString() {
		return sb.toString();
	}

}
