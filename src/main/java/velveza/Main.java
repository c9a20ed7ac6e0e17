/*
 * Shows the window, then fills its port list once at startup.
 */
package velveza;

public class Main {

	public static void main(String[] args) {
		Frame frame = new Frame();
                frame.refreshComPorts();
	}

}
