package com.minetra.messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.xml.sax.SAXException;

/*
 * Responsible for turning an Exception into a localised BuildException.
 */
public class HandleException
{
	private final ResourceBundle messageBundle;
	
	public HandleException()
	{
		messageBundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());		
	}
	
	/*
	 * Retrieves the message from the resource-bundle
	 * 
	 * @param number
	 * 		Number of the message that needs to be retrieved
	 * @param parameters
	 * 		Parameters to be substituted into the message
	 * 
	 * @return a text-message corresponding to the resource-number 
	 */
	private String getResource(int number, Object[] parameters)
	{
		String message = messageBundle.getString(MinetraAntResourceBundle.asString(number));
		if (parameters == null)
		{
			return message;
		}
		else
		{
			return MessageFormat.format(message, parameters);
		}
	}

	/*
	 * method to turn an exception into a BuildException for Ant
	 * 
	 * @param e
	 * 		the Exception to turn into a message
	 * @param taskName
	 * 		the name of the task
	 */
	public void ant(Exception e, String taskName)
		throws BuildException
	{
		// The value assigned here is always replaced by one of the two branches below.
		String[] arguments = { e.getLocalizedMessage() };
		// With a task name, the pattern gets the name as {0} and the exception text as {1};
		// without one, the text is {0}.
		if (taskName != null)
		{
			arguments = new String[] { taskName, e.getLocalizedMessage() };
		}
		else
		{
			arguments = new String[] { e.getLocalizedMessage() };
		}

		// FileNotFoundException is an IOException, so this check must stay before the IOException
		// one or message 20302 is never used.
		if (e instanceof FileNotFoundException)
			throw  new BuildException(getResource(20302, arguments), e);
		if (e instanceof IOException)
			throw  new BuildException(getResource(20301, arguments), e);
		if (e instanceof SAXException)
			throw  new BuildException(getResource(20303, arguments), e);
		// Any other exception keeps its own message unlocalised. Every branch keeps the original
		// exception as the cause.
		throw  new BuildException(e.getMessage(), e);
	}

}
