package ru.melnonor.idp.connector.gr;

/**
 *
 * Выбрасывается, если команда запущена после дедлайна
 */
public class GrCmdExpiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so beforeExecute can throw it without declaring it.
	 */
	public GrCmdExpiredException(String message) {
		super(message);
	}
	
}
