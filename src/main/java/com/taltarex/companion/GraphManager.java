/*
 * Builds a run graph on an androidplot XYPlot from one DataRecord. The constructor either hides
 * the plot, when there is no record or it has neither heart-rate nor pace data, or keeps the
 * record and plot and calls setUpPlot. setUpPlot adds one GraphSeries for each kind of data
 * present and installs DomainFormatter and RangeFormatter, which read this object's record, series
 * and helper fields while the plot draws. It then sets the labels, colours and sizes.
 */
package com.taltarex.companion;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.androidplot.Plot;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.XYPlot;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class GraphManager {
	private XYPlot plot;
	GraphSeries heartRateSeries;
	GraphSeries paceSeries;
	RunFormatter helper;	
	DataRecord record;
	/**
	 * RangeFormatter uses this for heart-rate labels; the "#" pattern prints whole numbers with no
	 * decimal part.
	 */
	static NumberFormat numberFormat = new DecimalFormat("#");

	public GraphManager(Context context, DataRecord record, XYPlot plot) {
		// When this branch returns, record, plot, helper and both series stay null, and no
		// formatter is attached that could read them.
		if (record == null || !(record.hasHeartRate() || record.hasPace())) {
			plot.setVisibility(View.GONE);
			// On a PlanHistory screen the view with id graph is hidden too, so no empty space is
			// left for the graph.
			if (context instanceof PlanHistory) {
				View view = ((PlanHistory)context).findViewById(R.id.graph);
				view.setVisibility(View.GONE);
			}
			return;
		}
		this.record = record;		
		this.plot = plot;
		this.helper = new RunFormatter(context);
		setUpPlot();		
	}	
	
	private void setUpPlot() {
		if (record.hasPace()) {
			// Pace is drawn as a blue line with no point markers and no fill under it.
			paceSeries = new GraphSeries(this, new PaceValueSource(this), "Pace", true);				
			LineAndPointFormatter rawParams = new LineAndPointFormatter(
					Color.rgb(0, 0, 255),
					Color.rgb(0, 0, 255),
					Color.rgb(0, 0, 0), null);			
			rawParams.setVertexPaint(null);
			rawParams.setFillPaint(null);
			plot.addSeries(paceSeries, rawParams);
		}
		if (record.hasHeartRate()) {
			// Heart rate is a green line; unlike pace, its vertex paint is kept, so its points are
			// drawn in green.
			heartRateSeries = new GraphSeries(this, new HeartRateValueSource(this), "Heart Rate", false);				
			LineAndPointFormatter rawParams = new LineAndPointFormatter(
					Color.rgb(0, 255, 0),
					Color.rgb(0, 255, 0),
					Color.rgb(0, 0, 0), null);			
			rawParams.setFillPaint(null);
			plot.addSeries(heartRateSeries, rawParams);
		}				
		// Both formatters hold a reference back to this manager and read the series fields
		// assigned just above.
		plot.getGraphWidget().setRangeValueFormat(new RangeFormatter(this));
		plot.setDomainValueFormat(new DomainFormatter(this));
		plot.getGraphWidget().setRangeLabelWidth(70);
		
		if (record.hasHeartRate() && record.hasPace()) {
			plot.setRangeLabel("Heart Rate / Pace");
			plot.setTitle("Heart Rate / Pace"); 
		} else if (record.hasHeartRate())  {
			plot.setRangeLabel("Heart Rate");
			plot.setTitle("Heart Rate"); 
		} else {
			plot.setRangeLabel("Pace");
			plot.setTitle("Pace"); 
		}
		plot.setDomainLabel("Time");
		plot.getGraphWidget().setTicksPerRangeLabel(2);
		plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.BLACK);
		plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.BLACK);
		plot.getGraphWidget().getCursorLabelPaint().setColor(Color.BLACK);
		plot.getGraphWidget().getDomainLabelPaint().setColor(Color.BLACK);
		plot.getGraphWidget().getRangeLabelPaint().setColor(Color.BLACK);
		plot.getLegendWidget().getTextPaint().setColor(Color.BLACK);
		plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.BLACK);
		plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.BLACK);
		plot.setBorderStyle(Plot.BorderStyle.NONE, 0f, 0f);
		plot.setBackgroundColor(Color.WHITE);
		plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
		plot.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
		plot.getGraphWidget().getRangeLabelPaint().setTextSize(25);
		plot.getGraphWidget().getDomainLabelPaint().setTextSize(25);
		plot.getGraphWidget().setMarginBottom(0);
		plot.getDomainLabelWidget().setHeight(100);
		plot.getDomainLabelWidget().pack();
		plot.getGraphWidget().setDomainLabelVerticalOffset(-25);
		plot.getGraphWidget().setGridPaddingBottom(25);		
		plot.getTitleWidget().getLabelPaint().setColor(Color.BLACK);   
		plot.getTitleWidget().getLabelPaint().setTextSize(30);
		plot.getDomainLabelWidget().getLabelPaint().setTextSize(25);
		plot.getDomainLabelWidget().getLabelPaint().setColor(Color.BLACK);
		plot.getRangeLabelWidget().getLabelPaint().setTextSize(25);
		plot.getRangeLabelWidget().getLabelPaint().setColor(Color.BLACK);
		int labelWidth = 75;
		// With both kinds of data each range label shows two values joined by " / ", so it gets
		// twice the width; this replaces the 70 set earlier.
		if (record.hasHeartRate() && record.hasPace()) {
			labelWidth = 150;
		}
		plot.getGraphWidget().setRangeLabelWidth(labelWidth);
		plot.getGraphWidget().setMarginBottom(20);
		plot.getTitleWidget().pack();
		// The legend gets absolute sizes: 40 high and 150 wide.
		plot.getLegendWidget().setSize(new SizeMetrics(40, SizeLayoutType.ABSOLUTE, 150, SizeLayoutType.ABSOLUTE));
		plot.getLegendWidget().getTextPaint().setTextSize(25);
		plot.setMarkupEnabled(false);
		// The label widgets are packed again after their text sizes change, so their bounds fit
		// the new text.
		plot.getDomainLabelWidget().pack();
		plot.getRangeLabelWidget().pack();		
	}
}
