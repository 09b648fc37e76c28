package com.minetra.messages;

/**
 * Helper class to get error messages that do not belong to
 * the specific parsers
 */
public final class MinetraGeneralError
{
	/**
	 * No instances; only the static lookups are used.
	 */
	private MinetraGeneralError(){}

	/**
	 * The bundle is loaded once, when the class is initialised. A missing bundle makes that
	 * initialisation fail, so no method of this class can be used.
	 */
	private static final MinetraResources resources = new MinetraResources(MinetraGeneralErrorResources.class.getName());
	/**
	 * Error code for a file that could not be found.
	 */
	public static final int FILE_NOT_FOUND_1 = 10001;
	/**
	 * Error code for a failed rename.
	 */
	public static final int RENAME_FAILED_2 = 10002;
	/**
	 * Error code for a file that already exists.
	 */
	public static final int FILE_EXISTS_1 = 10003;
	/**
	 * Error code for an invalid parameter.
	 */
	public static final int INVALID_PARAMETER = 10004;
	/**
	 * Error code for a missing path attribute.
	 */
	public static final int NO_PATH_ATTRIBUTE = 10100;

	/**
	 * Returns the error message and insert the message-parameter when applicable
	 * 
	 * @param messageNumber 
	 * 		Errornumber of the message which is to be returned
	 * @param messageParam
	 * 		The parameter to insert into the returned message
	 * 
	 * @return the string message for the error with the corresponding Minetra message number.
	 */
	public static String getMessage(int messageNumber, Object messageParam)
	{
		// Even a null parameter is wrapped, so the pattern still goes through MessageFormat and
		// {0} is filled.
		Object[] messageParams = new Object[] {messageParam};
		return resources.getMessage(messageNumber, messageParams);
	}

	/**
	 * Returns the error message
	 * 
	 * @param messageNumber 
	 * 		Errornumber of the message which is to be returned
	 * 
	 * @return the string message for the error with the corresponding Minetra message number.
	 */
	public static String getMessage(int messageNumber)
	{
		// A null array returns the pattern unformatted, so placeholders and quote escapes stay as
		// written.
		return resources.getMessage(messageNumber, null);
	}

	public static String getMessage(int messageNumber, Object[] messageParams){
		return resources.getMessage(messageNumber, messageParams);
	}
}
