/*
 * Integration tests that boot the packaged MIDlet jar in a headless MicroEmulator and drive its
 * form through the emulator's display access. The text of each host message, and each request
 * passed through the proxy that host installs, goes into the shared asked queue, so tests count
 * requests by polling it. Before each test, start boots the jar, waits for the first request and
 * keeps the form it shows.
 */
package net.briravex.ui;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.concurrent.*;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.microemu.*;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

/** Runs the packaged MIDlet suite in MicroEmulator's headless host. */
public class MAppIT
{
	private static final String URL = "http://localhost:8080/";
	/**
	 * Static because the listener is registered once in the static block, and cleared before every
	 * test at start.
	 */
	private static final BlockingQueue<String> asked = new LinkedBlockingQueue<>();
	private Form form;

	static
	{
		System.setProperty("java.awt.headless", "true");
		// Headless shows each URL that the MIDlet asks the device to open in a message.
		Message.addListener((level, title, text, ex) -> asked.add(text));
	}

	@Before
	public void start() throws Exception
	{
		asked.clear();
		Headless.main(new String[] {"target/mapp.jar"});
		assertAsked();
		form = (Form) shownAfter(null);
	}

	@Test
	public void startShowsFormAndAsksOnce() throws Exception
	{
		assertEquals(MApp.class.getName(), MIDletBridge.getCurrentMIDlet().getClass().getName());
		assertEquals("MApp", form.getTitle());
		// A split with limit -1 keeps trailing empty parts, so length 3 means the URL appears
		// exactly twice, e.g. "a URL b URL" gives ["a ", "b ", ""].
		assertEquals(3, ((StringItem) form.get(0)).getText().split(URL, -1).length);
		assertNotNull(command("Launch"));
		assertNotNull(command("Exit"));
		// Any further request within a second would mean startup asked more than once.
		assertNull(asked.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void launchAsksAgainAndEndsOnlyWhenHostSaysSo() throws Exception
	{
		select("Launch");
		assertAsked();
		assertSame(form, display().getCurrent());
		// A thrown SecurityException must leave the form showing; only the true answer at the
		// third Launch lets the MIDlet end.
		host(new SecurityException());
		select("Launch");
		assertAsked();
		assertSame(form, display().getCurrent());
		host(true);
		select("Launch");
		assertAsked();
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void exitGoesBackToLauncher()
	{
		select("Exit");
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void resumeShowsSameFormWithoutLaunch() throws Exception
	{
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		midlet.pauseApp();
		Form other = new Form("Other");
		display().setCurrent(other);
		shownAfter(form);
		midlet.startApp();
		// startApp after a pause must bring back the original form instance, not build a new one.
		assertSame(form, shownAfter(other));
		assertNull(asked.poll(1, TimeUnit.SECONDS));
	}

	private static void assertAsked() throws InterruptedException
	{
		// If nothing arrives within 9 seconds, poll returns null and the test errors.
		assertTrue(asked.poll(9, TimeUnit.SECONDS).endsWith(URL));
	}

	/** Makes the host answer platformRequest with the given value, or throw it. */
	private static void host(Object answer)
	{
		MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		// The proxy forwards every call except platformRequest to the emulator captured just
		// before, so each call wraps the current one.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MAppIT.class.getClassLoader(),
				new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
					if (!method.getName().equals("platformRequest"))
						return method.invoke(emulator, args);
					asked.add((String) args[0]);
					if (answer instanceof RuntimeException)
						throw (RuntimeException) answer;
					return answer;
				}));
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits for the host's event queue to show something other than the given displayable. */
	private static Displayable shownAfter(Displayable shown) throws InterruptedException
	{
		// Polls up to 90 times at 100 ms, about 9 seconds, then returns whatever is current even
		// if unchanged.
		for (int i = 0; i < 90 && display().getCurrent() == shown; i++)
			Thread.sleep(100);
		return display().getCurrent();
	}

	private static Command command(String label)
	{
		for (Object ui : display().getCurrentUI().getCommandsUI())
			if (((CommandUI) ui).getCommand().getLabel().equals(label))
				return ((CommandUI) ui).getCommand();
		return null;
	}

	private void select(String label)
	{
		// Always reports the form as the source, whatever is displayed.
		display().commandAction(command(label), form);
	}
}
