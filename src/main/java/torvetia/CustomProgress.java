/*
 * Shows a centred progress window with a note label and a 0 to 100 bar that the installer updates
 * as it unpacks, and can show a rotating slideshow of images above them. The frame sends its
 * window events to the given Main, so closing it cancels the run. close only hides the frame,
 * which also ends the slideshow thread.
 */
package torvetia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class CustomProgress {

	JFrame frame;
	JPanel panel;
	JPanel imagePanel;
	JProgressBar progressBar;
	JLabel textField;
	Dimension screenSize;
	/**
	 * Synchronized because the installer thread adds images while the slideshow thread reads them
	 * by index.
	 */
	final List<Image> imageList = Collections.synchronizedList(new ArrayList<>());
	
	public CustomProgress (String frameName, String note, Main main) {
		frame = new JFrame(frameName);
		frame.addWindowListener(main);
		frame.setLayout(new BorderLayout());
		progressBar  = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		textField = new JLabel(note);
		imagePanel = new JPanel();
		frame.add(textField, BorderLayout.CENTER);
		frame.add(progressBar, BorderLayout.SOUTH);
		frame.pack();
		screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setLocation((screenSize.width-frame.getWidth())/2, (screenSize.height-frame.getHeight())/2);
		frame.setVisible(true);
	}
	
	public void setNote (String msg) {
		textField.setText(msg);
	}
	
	public void setProgress (int val) {
		progressBar.setValue(val);
	}
	
	public void close () {
		frame.setVisible(false);
	}
	
	public void addImage (final BufferedImage image) {
		imageList.add(image);
		// Only the first image sizes the panel, adds it to the frame, recentres the window and
		// starts the slideshow thread; later images only join the list.
		if (imageList.size()==1) {
			Dimension size = new Dimension(image.getWidth(), image.getHeight());
			imagePanel.setMinimumSize(size);
			imagePanel.setPreferredSize(size);
			Main.log("Image Dimensions: " + image.getWidth() + "x" + image.getHeight());
			frame.add(imagePanel, BorderLayout.NORTH);
			frame.pack();
			frame.setLocation((screenSize.width-frame.getWidth())/2, (screenSize.height-frame.getHeight())/2);
			final Graphics g = imagePanel.getGraphics();
			image.getRaster();
			new Thread() {
				int count = 0;
				@Override
				public void run() {
					try {Thread.sleep(100);}catch(InterruptedException ex) {}
					while (frame.isVisible()) {
						try {
							// Wraps to the start so that images added later enter the rotation;
							// with three images, a count of 3 resets to 0.
							if (count >= imageList.size()) count = 0;
							g.drawImage(imageList.get(count++), 0,0, null);
							Thread.sleep(4000);
						}catch (InterruptedException ex) {Main.log("Strange Error: Sleep thread awoken for Image rotation");}
					}
				}
			}.start();
		}
	}
}
