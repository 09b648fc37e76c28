package com.minetra.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Responsible for retrieving the message corresponding to a given Minetra number
 */
public final class MinetraResources
{
	// Message-bundle containing the messages
	private final ResourceBundle messageBundle;

	/**
	 * Retrieves the messageBundle with the given name for the default locale
	 */
	public MinetraResources(String className)
	{
		// Uses the default locale. A missing bundle throws MissingResourceException here rather
		// than on a later lookup.
		messageBundle = ResourceBundle.getBundle(className);
	}

	/**
	 * Returns the error message
	 * 
	 * @param messageNumber 
	 * 		Errornumber of the message which is to be returned
	 * @param messageParam
	 * 		The parameter to insert into the returned message
	 * 
	 * @return the string message for the error with the corresponding Minetra message number. 
	 *         <i>null</i> if the messageNumber is not found in the resource.
	 */
	public String getMessage(int messageNumber, Object messageParam)
	{		
		// A null messageParam still becomes a one-element array, so formatting runs and {0} is
		// rendered as "null".
		Object[] messageParams = new Object[] {messageParam};
		return getMessage(messageNumber, messageParams);
	}	
		
	/**
	 * Returns the error message
	 * 
	 * @param messageNumber 
	 * 		Errornumber of the message which is to be returned
	 * 
	 * @return the string message for the error with the corresponding Minetra message number. 
	 *         <i>null</i> if the messageNumber is not found in the resource.
	 */
	public String getMessage(int messageNumber)
	{		
		// A null array skips MessageFormat entirely; the stored pattern text comes back as
		// written.
		return getMessage(messageNumber, null);
	}	

	/**
	 * Returns the correct message, based on the messagenumber and with the params substituted into it
	 * 
	 * @param messageNumber 
	 * 		Minetra messagenumber corresponding to the message which should be returned
	 * @param messageParams 
	 * 		(Optional) Parameters which are needed to substitute into the message
	 * 
	 * @return the string message for the error with the corresponding Minetra message number. 
	 *         <i>null</i> if the messageNumber is not known. 
	 */
	public String getMessage(int messageNumber, Object[] messageParams)
	{
		String message = null;
		try
		{
			// Keys are the decimal form of the number; for example, 10001 looks up "10001".
			message = messageBundle.getString(String.valueOf(messageNumber));			
		} catch (MissingResourceException mre)
		{
			// An unknown number returns null instead of throwing, so callers must handle null.
			return null;
		}

		// message is null if unknown message number
		if (message == null)
			return null;

		if (messageParams != null)
		{
			// Placeholders without a matching argument stay in the output literally, such as
			// "{1}". Extra arguments are ignored.
			return MessageFormat.format(message, messageParams);
		} else
		{
			return message;
		}
	}
}
