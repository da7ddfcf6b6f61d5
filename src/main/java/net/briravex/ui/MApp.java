package net.briravex.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MApp extends MIDlet implements CommandListener
{
	private static final String DISPLAY_TEXT1 = "Please select “Launch” to go to ";
	private static final String DISPLAY_TEXT2 = " if the browser has not been launched automatically.";
	private static final String DISPLAY_TEXT3 = "\n\nStill doesn’t work.  Open your mobile browser and type \"";
	private static final String DISPLAY_TEXT4 = "\".";
	
	private boolean appStarted = false;

	/**
	 * holds our display
	 */
	private Display display = Display.getDisplay(this);
	/**
	 * This form holds the instructions for opening the URL
	 * in case the browser was not launched automatically
	 */
	private Form form;
	private Command launch;
	private Command exit;	

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		closeApp();
	}

	protected void pauseApp()
	{
	}

	protected void startApp() throws MIDletStateChangeException
	{
		// startApp is called again after every resume from pauseApp, so the form is built and the
		// browser launched only on the first start.
		if(!appStarted)
		{
			appStarted = true;
	
			// creates the form with the name of the MIDlet
			form = new Form(this.getAppName());
			
			launch = new Command("Launch", Command.OK, 1);
			exit = new Command("Exit", Command.EXIT, 1);
	
			// will trigger the "Launch"
			form.addCommand(launch);
			// will trigger the "Exit"
			form.addCommand(exit);
			
			form.append(DISPLAY_TEXT1 + this.getUrl()
					+ DISPLAY_TEXT2
					+ DISPLAY_TEXT3 + this.getUrl()
					+ DISPLAY_TEXT4);
			form.setCommandListener(this);
	
			// displays the form
			display.setCurrent(form);
		
			// The form is shown first so the instructions stay visible if launching fails.
			this.launchBrowser();
		}
		else
		{
			display.setCurrent(form);
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == launch)
		{
			this.launchBrowser();
		}
		else if (c == exit)
		{
			closeApp();
			// notifyDestroyed does not call destroyApp, hence closeApp runs explicitly first.
			notifyDestroyed();
		}
	}
	
	/**
	 * This method is being called by destroyApp method.
	 * 
	 * It should do the application close stuff.
	 */
	private void closeApp()
	{
	}

	private String getAppName()
	{
		return this.getAppProperty("MIDlet-Name");
	}

	private String getUrl()
	{
		return this.getAppProperty("Url");
	}
	
	private void launchBrowser()
	{
		// Any exception, such as an unhandled URL, is swallowed and the user keeps the form to
		// retry.
		try
		{
			// platformRequest returns true when the MIDlet must exit before the device can open
			// the URL, so the app closes itself; on false the request runs alongside and the form
			// stays up.
			if (this.platformRequest(this.getUrl()))
			{
				closeApp();
				notifyDestroyed();
			}
		} // try
		catch (Exception ex)
		{
			// could not open the browser
		} // catch
	}
}
