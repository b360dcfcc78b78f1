/*
 * Progress bar made of a bar panel and a text label, both placed at the top-left of an absolute
 * panel; setValue sets the bar's pixel width to its share of maxValue.
 */
package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;

public class ProgressBar extends Composite {

	private double maxValue;
	private SimplePanel bar;
	private Label label;
	/**
	 * Width from setPixelWidth; while null, setValue uses the rendered width, which is 0 when the
	 * bar is not displayed.
	 */
	private Integer width;

	public ProgressBar(double maxValue, String text) {
		super();
		this.maxValue = maxValue;
		AbsolutePanel container = new AbsolutePanel();
		container.setStyleName("rpc-ProgressBar");
		initWidget(container);
		bar = new SimplePanel();
		bar.setStyleName("bar");
		container.add(bar, 0, 0);
		label = new Label();
		label.setStyleName("label");
		container.add(label, 0, 0);
		if (text != null) {
			label.setText(text);
		}
	}

	public void setValue(double value) {
		double percentage = value / maxValue;
		// Clamped to 0..1: with maxValue 50 and a 300 px width, value 20 gives 120 px and value 80
		// gives 300 px.
		percentage = Math.min(Math.max(percentage, 0), 1);
		int usedWidth;
		if (width != null) {
			usedWidth = width;
		} else {
			usedWidth = getOffsetWidth();
		}
		bar.setWidth((int) ((double) usedWidth * percentage) + "px");
	}

	public void setText(String text) {
		label.setText(text);
	}

	/**
	 * Overwrites width set with {@link #setWidth(String)}!
	 */
	public void setPixelWidth(int i) {
		width = i;
		super.setWidth(i + "px");
	}
}
