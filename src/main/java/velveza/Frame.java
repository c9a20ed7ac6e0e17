/*
 * Builds a Swing window that opens a chosen serial port and streams frequency values to it. The
 * connection panel picks the port and baud rate. A successful connect starts a Sender worker
 * thread. Once connected, slider moves and Enter in the text field queue values that the worker
 * writes to the port as four bytes. The STATUS flag and the sender field are shared by the button,
 * slider and key handlers. The frequency controls stay disabled until connect has created a
 * sender, because stateChanged hands every value to it.
 */
package velveza;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class Frame extends JFrame implements ActionListener, KeyListener, ChangeListener {

	private JPanel contentPane;
	private JButton jConnect;
	private JComboBox<Integer> jBaudRate;
	private JComboBox<String> jComPorts;
	private JButton jRefreshComPorts;
	
	/**
	 * Set true by a connect that opened the port and false by a disconnect click; it also picks the
	 * button label.
	 */
	private boolean STATUS = false;
	private JTextField frequencyField;
	private JSlider slider;
	/**
	 * These bounds set the slider's range and are used again in keyPressed to clamp typed values.
	 */
	private int SLIDER_MAX = 1000;
	private int SLIDER_MIN = 0;
	/**
	 * A new Sender is created by each successful connect, and disconnect stops it.
	 */
	private Sender sender;

	public Frame() {
		try {
			// If the look and feel cannot be set, the stack trace is printed and the window is
			// built with the default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		setBounds(100, 100, 800, 500);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.X_AXIS));
		
		JPanel panel = new JPanel();
		contentPane.add(panel);
		panel.setLayout(new GridLayout(0, 1, 0, 0));
		
		JPanel connectionPanel = new JPanel();
		panel.add(connectionPanel);
		connectionPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Verbindungsoptionen", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		connectionPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		JLabel lblComPort = new JLabel("COM Port:");
		connectionPanel.add(lblComPort);
				
		jComPorts = new JComboBox<String>();
		connectionPanel.add(jComPorts);
		
		jRefreshComPorts = new JButton("Aktualisieren");
		connectionPanel.add(jRefreshComPorts);
		jRefreshComPorts.addActionListener(this);
		
		JLabel lblBaud = new JLabel("Baud:");
		connectionPanel.add(lblBaud);

		jBaudRate = new JComboBox<Integer>();
		jBaudRate.addItem(110);
		jBaudRate.addItem(300);
		jBaudRate.addItem(600);
		jBaudRate.addItem(1200);
		jBaudRate.addItem(4800);
		jBaudRate.addItem(9600);
		jBaudRate.addItem(14400);
		jBaudRate.addItem(19200);
		jBaudRate.addItem(38400);
		jBaudRate.addItem(57600);
		jBaudRate.addItem(115200);
		jBaudRate.addItem(128000);
		jBaudRate.addItem(256000);
		// Index 10 of the list above preselects 115200 baud.
		jBaudRate.setSelectedIndex(10);
		connectionPanel.add(jBaudRate);
		
		jConnect = new JButton("Verbinden");
		jConnect.setHorizontalAlignment(SwingConstants.LEFT);
		jConnect.addActionListener(this);
		connectionPanel.add(jConnect);
		
		JLabel label = new JLabel("");
		connectionPanel.add(label);
		
		JLabel label_1 = new JLabel("");
		connectionPanel.add(label_1);
		
		JLabel label_2 = new JLabel("");
		connectionPanel.add(label_2);
		
		JLabel label_3 = new JLabel("");
		connectionPanel.add(label_3);
		
		JPanel frequencyPanel = new JPanel();
		frequencyPanel.setBorder(new TitledBorder(null,"Frequenz" , TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.add(frequencyPanel);
		// With a null layout, the slider, field and label appear at the coordinates given by their
		// setBounds calls.
		frequencyPanel.setLayout(null);
		
	
		slider = new JSlider();
		slider.setEnabled(false);
		slider.setPaintTicks(true);
		slider.setToolTipText("");
		slider.setBorder(new SoftBevelBorder(BevelBorder.LOWERED, null, null, null, null));
		slider.setMinorTickSpacing(5);
		slider.setMajorTickSpacing(50);
		slider.setPaintLabels(true);
		slider.setValue(SLIDER_MIN);
		slider.setMinimum(SLIDER_MIN);
		slider.setMaximum(SLIDER_MAX);
		slider.setBounds(6, 59, 758, 159);
		
		
		frequencyPanel.add(slider);
		// The listener is registered only after the initial setValue, so setup never calls
		// stateChanged while sender is still null.
		slider.addChangeListener(this);
		
		frequencyField = new JTextField();
		frequencyField.setBounds(77, 31, 61, 20);
		frequencyPanel.add(frequencyField);
		frequencyField.setColumns(10);
		frequencyField.addKeyListener(this);
		
		JLabel lblInput = new JLabel("Eingabe: ");
		lblInput.setBounds(10, 34, 61, 14);
		frequencyPanel.add(lblInput);
		
		this.setVisible(true);
		// The window starts in the disconnected state, with only the port, baud and refresh
		// controls usable.
		disableWhenDisconnected();
	}
	
	public void disableWhenDisconnected(){
		frequencyField.setEnabled(false);
		jComPorts.setEnabled(true);
		jBaudRate.setEnabled(true);
		jRefreshComPorts.setEnabled(true);
		slider.setEnabled(false);
	}
	
	/**
	 * The opposite of disableWhenDisconnected; it also copies the current slider value into the
	 * text field so the two agree.
	 */
	public void enableWhenConnected(){
		frequencyField.setEnabled(true);
		slider.setEnabled(true);
		jComPorts.setEnabled(false);
		jBaudRate.setEnabled(false);
		jRefreshComPorts.setEnabled(false);
		frequencyField.setText(Integer.toString(slider.getValue()));
	}
	
	/**
	 * Rebuilds the port list from SerialPortList. A null or empty result leaves the box empty;
	 * otherwise the first name is selected.
	 */
	public void refreshComPorts(){
		jComPorts.removeAllItems();

		String[] names = SerialPortList.getPortNames();
		if(names != null){
			for (String name : names) {
				jComPorts.addItem(name);
			}
			if (names.length > 0) {
				jComPorts.setSelectedItem(names[0]); //Oh jetzt wird durch die Aktualisierung ein anderer port gewählt, passieren tut allerdings nichts
			}
		}
	}
	
	/**
	 * Stops the worker and closes the port. The caller resets STATUS and the button label.
	 */
	public void disconnect(){
		sender.stopSending();
		disableWhenDisconnected();
	}
	
	/**
	 * Opens the selected port as 8 data bits, 1 stop bit and no parity at the chosen baud. Only
	 * when both openPort and setParams succeed are the controls switched, a Sender started and
	 * STATUS set, so a failure leaves the window disconnected.
	 */
	public void connect(){
		
			SerialPort sp = new SerialPort((String) jComPorts.getSelectedItem());
			try {
				sp.openPort();
				sp.setParams((Integer)jBaudRate.getSelectedItem(), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				enableWhenConnected();
				sender = new Sender(sp);
				sender.start();
				jConnect.setText("Abbruch");
				STATUS = true;
				
			} catch (SerialPortException e) {
				e.printStackTrace();
				// A port that opened but refused its parameters is closed again.
				try {
					if (sp.isOpened()) sp.closePort();
				} catch (SerialPortException e1) {
					e1.printStackTrace();
				}
			}	
			
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		
		//-----------------------------------------Connect/Disconnect Button clicked---------------------------------------------
		if (event.getSource() == jConnect ) { 
			// STATUS chooses the action: true disconnects and resets the label, false tries to
			// connect.
			if (STATUS) {
				disconnect();
				jConnect.setText("Verbinden");
				STATUS = false;
			} else {
				connect();
			}		
		}
		else if(event.getSource() == jRefreshComPorts){
			refreshComPorts();
		}
	}

	
	//---------------------------------------------Frequency Field OnKeyPressed (Enter)------------------------------------------
	@Override
	public void keyPressed(KeyEvent event) {
		// Enter parses the field and clamps the value into the slider range: 1500 becomes 1000, -3
		// becomes 0. The setValue fires stateChanged only if the value differs, and stateChanged
		// then queues it. Text that is not a number prints a NumberFormatException and leaves the
		// slider unchanged.
		if (event.getKeyCode() == KeyEvent.VK_ENTER) {
			try {
				int frequency = Integer.parseInt(frequencyField.getText());
				if (frequency > SLIDER_MAX) {
					slider.setValue(SLIDER_MAX);
				} else if (frequency < SLIDER_MIN) {
					slider.setValue(SLIDER_MIN);
				} else {
					slider.setValue(frequency);
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A worker thread that takes queued frequencies in the order they were added and writes each
	 * to the port.
	 */
	class Sender extends Thread{
		
		/**
		 * Vector methods are synchronized, so UI-thread adds and worker removes can interleave.
		 */
		private Vector<Integer> frequency_changes;
		private SerialPort sp;
		// Volatile, so the worker sees the UI thread's stopSending.
		private volatile boolean running;
		
		public Sender(SerialPort sp){
			this.sp = sp;
			frequency_changes = new Vector<>();
		}
		
		public void run(){
			running = true;
			// The loop polls the queue without pausing and ends only after running turns false.
			// Values still queued at that point are not sent.
			while(true){
				if(!frequency_changes.isEmpty() && running == true){
					try{
						// Any exception from a single send is swallowed, so the loop keeps
						// running.
						sendFrequency(frequency_changes.remove(0));
					} catch(Exception e){}
				}
				if(!running) return;
			}
		}
		
		/**
		 * Clearing the flag lets run return; the port is then closed from the calling thread.
		 */
		public void stopSending(){
			this.running = false;
			try {
				sp.closePort();
			} catch (SerialPortException e) {
				e.printStackTrace();
			}
		}
		
		public void addNew(int new_freq){
			frequency_changes.add(new_freq);
		}
		
		// Sends the frequency as four bytes, most significant byte first
		private void sendFrequency(int frequency){
			if(this.sp != null){
				try {
					byte[] result = new byte[4];
					// For example, 1000 is 0x000003E8 and gives the bytes 0x00, 0x00, 0x03, 0xE8.
					result[0] = (byte) (frequency >> 24);
					result[1] = (byte) (frequency >> 16);
					result[2] = (byte) (frequency >> 8);
					result[3] = (byte) (frequency);
					sp.writeByte(result[0]);
					sp.writeByte(result[1]);
					sp.writeByte(result[2]);
					sp.writeByte(result[3]);
				} catch (SerialPortException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	@Override
	public void keyReleased(KeyEvent event) {	
	}
	@Override
	public void keyTyped(KeyEvent event) {
	}
	@Override
	public void stateChanged(ChangeEvent event) { //-----------------------------Slider changed---------------------------
		// Slider drags and keyPressed's setValue both arrive here. The value is echoed into the
		// field and queued for sending.
		JSlider source = (JSlider) event.getSource();
		int frequency = source.getValue();
		frequencyField.setText(Integer.toString(frequency));
		sender.addNew(frequency);
	}
}
