/*
 * Tests the Swing window end to end. Each test starts a Python board process on a serial port,
 * builds a Frame on the event dispatch thread, and works its private controls through reflection.
 * A reader thread collects the lines the board prints into a queue, so a test checks what the
 * window sent by polling that queue in order. Changes to Swing components go through
 * invokeAndWait, so the next assertion sees their effect. After each test the window is
 * disconnected if needed and disposed, and the board processes are stopped.
 */
package velveza;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jssc.SerialPortList;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the real window, as Main starts it, against the board stand-in stubs/board.py.
 */
public class FrameTest {

	/**
	 * Device paths the board processes serve; the tests expect these names in the system serial
	 * port list while a board runs.
	 */
	private static final String PORT = "/dev/ttyS98";
	private static final String LATER_PORT = "/dev/ttyS97";

	private Frame frame;
	private Process board;
	private Process laterBoard;
	/**
	 * Filled by the main board's reader thread and drained by next(), so values come back in the
	 * order the board printed them.
	 */
	private BlockingQueue<String> received = new LinkedBlockingQueue<>();

	// Starts the stand-in on a port and waits for its ready line; what it prints goes to lines.
	private Process startBoard(String port, BlockingQueue<String> lines) throws Exception {
		Process process = new ProcessBuilder("python3", "stubs/board.py", port).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		Thread thread = new Thread(() -> {
			try {
				// Reads until the process closes its output; a read error just ends the thread,
				// and as a daemon it never keeps the JVM alive.
				for (String line; (line = reader.readLine()) != null;) lines.add(line);
			} catch (Exception e) {}
		});
		thread.setDaemon(true);
		thread.start();
		// If no line arrives within ten seconds, poll returns null and startsWith throws, failing
		// the test.
		assertTrue(lines.poll(10, TimeUnit.SECONDS).startsWith("ready"));
		return process;
	}

	private void startFrame() throws Exception {
		board = startBoard(PORT, received);
		edt(() -> {
			frame = new Frame();
			// Refreshing after the board is up lets the port list include PORT.
			frame.refreshComPorts();
		});
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		// The cast is unchecked, so a wrong type only fails where the caller uses the result.
		java.lang.reflect.Field field = Frame.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(frame);
	}

	private List<String> items(JComboBox<String> ports) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < ports.getItemCount(); i++) names.add(ports.getItemAt(i));
		return names;
	}

	private void edt(Runnable action) throws Exception {
		// Returns only after the action has run, so callers see the updated components; calling it
		// from the event thread itself throws.
		SwingUtilities.invokeAndWait(action);
	}

	private void connect() throws Exception {
		JComboBox<String> ports = field("jComPorts");
		JButton button = field("jConnect");
		edt(() -> {
			ports.setSelectedItem(PORT);
			button.doClick();
		});
	}

	private String next() throws Exception {
		// Yields null after ten seconds without a line, which makes the caller's assertEquals
		// fail.
		return received.poll(10, TimeUnit.SECONDS);
	}

	private void enter(String text) throws Exception {
		JTextField input = field("frequencyField");
		edt(() -> {
			input.setText(text);
			input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
	}

	// Connected: frequency controls usable, port controls locked, the button reads Abbruch.
	private void assertConnected(boolean connected) throws Exception {
		JSlider slider = field("slider");
		JTextField input = field("frequencyField");
		JComboBox<String> ports = field("jComPorts");
		JComboBox<Integer> baud = field("jBaudRate");
		JButton refresh = field("jRefreshComPorts");
		JButton button = field("jConnect");
		assertEquals(connected, slider.isEnabled());
		assertEquals(connected, input.isEnabled());
		assertEquals(!connected, ports.isEnabled());
		assertEquals(!connected, baud.isEnabled());
		assertEquals(!connected, refresh.isEnabled());
		assertEquals(connected ? "Abbruch" : "Verbinden", button.getText());
	}

	@After
	public void tearDown() throws Exception {
		if (frame != null) {
			JButton button = field("jConnect");
			edt(() -> {
				// Disconnects first when still connected, so the window lets go of the port before
				// the board process is killed.
				if (button.getText().equals("Abbruch")) button.doClick();
				frame.dispose();
			});
		}
		// laterBoard is set only by the refresh test; null entries are skipped, and waitFor lets
		// the process exit before the next test starts another board.
		for (Process process : new Process[] { board, laterBoard }) {
			if (process != null) {
				process.destroy();
				process.waitFor();
			}
		}
	}

	@Test
	public void startsDisconnectedWithThePortsListed() throws Exception {
		startFrame();
		JComboBox<String> ports = field("jComPorts");
		JComboBox<Integer> baud = field("jBaudRate");
		// The combo box must match the system list in the same order, not merely contain PORT.
		assertEquals(Arrays.asList(SerialPortList.getPortNames()), items(ports));
		assertTrue(items(ports).contains(PORT));
		assertEquals(115200, baud.getSelectedItem());
		assertConnected(false);
	}

	@Test
	public void refreshListsANewPortOnce() throws Exception {
		startFrame();
		JComboBox<String> ports = field("jComPorts");
		JButton refresh = field("jRefreshComPorts");
		laterBoard = startBoard(LATER_PORT, new LinkedBlockingQueue<>());
		assertFalse(items(ports).contains(LATER_PORT));
		edt(refresh::doClick);
		List<String> names = items(ports);
		assertTrue(names.contains(LATER_PORT));
		// Equal set and list sizes show refresh replaced the entries rather than appending them; a
		// repeated PORT among 3 names would give a set of only 2.
		assertEquals(new HashSet<>(names).size(), names.size());
		assertEquals(names.get(0), ports.getSelectedItem());
	}

	@Test
	public void connectUnlocksFrequencyAndLocksPort() throws Exception {
		startFrame();
		connect();
		assertConnected(true);
	}

	@Test
	public void sliderSendsEachValue() throws Exception {
		startFrame();
		connect();
		JSlider slider = field("slider");
		JTextField input = field("frequencyField");
		edt(() -> slider.setValue(250));
		edt(() -> slider.setValue(1000));
		// Each setValue sends its own value, and the slider also writes the value into the text
		// field.
		assertEquals("250", next());
		assertEquals("1000", next());
		assertEquals("1000", input.getText());
	}

	@Test
	public void enterClampsAndIgnoresText() throws Exception {
		startFrame();
		connect();
		JSlider slider = field("slider");
		enter("1500");
		// Out-of-range input is clamped before sending: 1500 becomes 1000 and -3 becomes 0.
		assertEquals("1000", next());
		enter("-3");
		assertEquals("0", next());
		enter("abc");
		// Non-numeric text sends nothing and leaves the slider at 0; the next received line being
		// 7 confirms nothing was queued for abc.
		assertEquals(0, slider.getValue());
		enter("7");
		assertEquals("7", next());
	}

	@Test
	public void disconnectUnlocksPortAndReconnectSends() throws Exception {
		startFrame();
		connect();
		JButton button = field("jConnect");
		edt(button::doClick);
		assertConnected(false);
		connect();
		JSlider slider = field("slider");
		edt(() -> slider.setValue(40));
		assertEquals("40", next());
	}

	@Test
	public void failedConnectStaysDisconnected() throws Exception {
		startFrame();
		// With the board gone, connecting fails and the window must stay disconnected, then
		// connect normally once a new board serves the same port.
		board.destroy();
		board.waitFor();
		connect();
		assertConnected(false);
		board = startBoard(PORT, received);
		connect();
		JSlider slider = field("slider");
		edt(() -> slider.setValue(60));
		assertEquals("60", next());
	}
}
