/*
 * Plots simulation samples as one line series per object label on a JFreeChart XY plot that uses a
 * spline renderer. The run loop, run on its own thread, takes GraphDaten items from a blocking
 * queue. For each item it finds or creates the series with that item's label. It then picks the x
 * and y values from the selected quantities and labels the axes to match. The plot and renderer
 * are static, so they are shared across instances and replaced each time a new Graphen is built.
 * run also assigns the axis fields that proportionen and proportionenfalse use, so those methods
 * depend on run having started.
 */
package GUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

import galbero.GraphDaten;

public class Graphen extends JPanel implements Runnable {
	/**
	 * The chart draws from this collection; the series in objektList are the same objects, added
	 * to both.
	 */
	private XYSeriesCollection dataset = new XYSeriesCollection();

	private static final long serialVersionUID = 1L;
	private LinkedBlockingQueue<GraphDaten> pipe;
	private ArrayList<XYSeries> objektList = new ArrayList<XYSeries>();
	private JFreeChart graph;

	/**
	 * Static and set in createGraph, so this refers to the plot of the most recently created
	 * Graphen.
	 */
	static XYPlot plot;

	/**
	 * Selects which quantity run puts on each axis; valid names are Zeit, p_x, p_y, p_z, v_x, v_y,
	 * v_z, a_x, a_y and a_z.
	 */
	private String xAchse = "Zeit";
	private String yAchse = "p_x";

	/**
	 * When true, proportionen stretches the shorter axis to match the longer one.
	 */
	private boolean proportionen = false;

	/**
	 * Static and shared: a new Graphen replaces it, and getPrecision and setPrecision act on the
	 * most recent one.
	 */
	static XYSplineRenderer renderer;

	/**
	 * Assigned only at the start of run, taken from the shared plot.
	 */
	NumberAxis xAxis;
	NumberAxis yAxis;

	/**
	 * Create the panel.
	 */
	public Graphen(String graphTitel, LinkedBlockingQueue<GraphDaten> simulationToGraphPipe) {
		// Must be created before createGraph, which configures this renderer and puts it on the
		// plot.
		renderer = new XYSplineRenderer();

		pipe = simulationToGraphPipe;

		// Erzeugt den Graph
		graph = createGraph(dataset, graphTitel);

		// Fügt den Graph in einem Chart-panel hinzu
		ChartPanel graphPanel = new ChartPanel(graph);
		add(graphPanel, BorderLayout.CENTER);
	}

	/**
	 * Erzeugt den Graph und setzt allgemeine Einstellungen wie z.B. die
	 * Hintergrundfarbe
	 */
	private static JFreeChart createGraph(XYDataset dataset, String graphTitel) {
		// Erzeugt den Graph
		JFreeChart graph = ChartFactory.createScatterPlot(graphTitel, "X", "Y", dataset, PlotOrientation.VERTICAL, true, true, false);

		// Setzt den Hintergrund
		graph.setBackgroundPaint(Color.white);

		// Extrahiert den XYPlot aus dem JFreeChart-Objekt
		plot = (XYPlot) graph.getPlot();

		// Setzt den Hintergrund
		plot.setBackgroundPaint(Color.lightGray);
		// Insets the axes by five pixels from the data area on every side.
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.white);

		// Rendert den Chart
		renderer.setBaseShapesVisible(false);
		// With shapes hidden, the spline renderer draws only the smoothed lines between points.
		plot.setRenderer(renderer);

		return graph;
	}

	public void proportionen() {
		// The longer axis's upper bound is copied to the shorter axis, and its lower bound is
		// kept. With x from 0 to 10 and y from 2 to 6, y becomes 2 to 10.
		if (proportionen) {
			if (xAxis.getRange().getLength() > yAxis.getRange().getLength())
				yAxis.setRange(yAxis.getRange().getLowerBound(), xAxis.getRange().getUpperBound());
			else
				xAxis.setRange(xAxis.getRange().getLowerBound(), yAxis.getRange().getUpperBound());
		}
	}

	public void proportionenfalse() {
		// Switching auto range back on undoes any range set by proportionen.
		yAxis.setAutoRange(true);
		xAxis.setAutoRange(true);
	}

	public void setxAchse(String mode) {
		xAchse = mode;
	}

	public void setyAchse(String mode) {
		yAchse = mode;
	}

	public String getxAchse() {
		return xAchse;
	}

	public int getPrecision() {
		// The spline precision is the number of interpolated steps the renderer draws between
		// neighbouring data points.
		return renderer.getPrecision();
	}

	public void setPrecision(int precision) {
		renderer.setPrecision(precision);
	}

	public boolean getProportionen() {
		return proportionen;
	}

	public void setProportionen(boolean proportionen) {
		this.proportionen = proportionen;
	}

	public String getyAchse() {
		return yAchse;
	}

	public void clear() {
		// Clears both the list and the dataset so they stay in step; the next sample with a given
		// label starts a new series.
		objektList.clear();
		dataset.removeAllSeries();
	}

	public ArrayList<XYSeries> getObjektList() {
		return objektList;
	}

	@Override
	public void run() {
		GraphDaten objekt = null;
		yAxis = (NumberAxis) plot.getRangeAxis();
		xAxis = (NumberAxis) plot.getDomainAxis();

		while (true) {
			try {
				objekt = pipe.take();

			} catch (InterruptedException e) {

			}

			// The series key is the object label, so all samples with the same label go into one
			// line.
			boolean beinhaltet = false;

			for (XYSeries z : objektList) {
				if (z.getKey().equals(objekt.getLabel())) {
					beinhaltet = true;
				}
			}

			if (!beinhaltet) {
				// Auto-sort is off, so points are kept in arrival order; a phase plot such as p_x
				// against p_y then draws the path in time order instead of sorted by x.
				objektList.add(new XYSeries(objekt.getLabel(), false));
				dataset.addSeries(objektList.get(objektList.size() - 1));
			}

			for (XYSeries z : objektList) {
				if (z.getKey().equals(objekt.getLabel())) {
					double x = 0, y = 0;
					
					// An axis name that matches no case leaves the value at 0 and keeps the
					// previous axis label.
					switch (xAchse) {
					case "Zeit":
						x = objekt.getTime();
						xAxis.setLabel("Zeit in s");
						break;
					case "p_x":
						x = objekt.getP_x();
						xAxis.setLabel("p_x in m");
						break;
					case "p_y":
						x = objekt.getP_y();
						xAxis.setLabel("p_y in m");
						break;
					case "p_z":
						x = objekt.getP_z();
						xAxis.setLabel("p_z in m");
						break;
					case "v_x":
						x = objekt.getV_x();
						xAxis.setLabel("v_x in m/s");
						break;
					case "v_y":
						x = objekt.getV_y();
						xAxis.setLabel("v_y in m/s");
						break;
					case "v_z":
						x = objekt.getV_z();
						xAxis.setLabel("v_z in m/s");
						break;
					case "a_x":
						x = objekt.getA_x();
						xAxis.setLabel("a_x in m/s^2");
						break;
					case "a_y":
						x = objekt.getA_y();
						xAxis.setLabel("a_y in m/s^2");
						break;
					case "a_z":
						x = objekt.getA_z();
						xAxis.setLabel("a_z in m/s^2");
						break;
					}

					switch (yAchse) {
					case "Zeit":
						y = objekt.getTime();
						yAxis.setLabel("Zeit in s");
						break;
					case "p_x":
						y = objekt.getP_x();
						yAxis.setLabel("p_x in m");
						break;
					case "p_y":
						y = objekt.getP_y();
						yAxis.setLabel("p_y in m");
						break;
					case "p_z":
						y = objekt.getP_z();
						yAxis.setLabel("p_z in m");
						break;
					case "v_x":
						y = objekt.getV_x();
						yAxis.setLabel("v_x in m/s");
						break;
					case "v_y":
						y = objekt.getV_y();
						yAxis.setLabel("v_y in m/s");
						break;
					case "v_z":
						y = objekt.getV_z();
						yAxis.setLabel("v_z in m/s");
						break;
					case "a_x":
						y = objekt.getA_x();
						yAxis.setLabel("a_x in m/s^2");
						break;
					case "a_y":
						y = objekt.getA_y();
						yAxis.setLabel("a_y in m/s^2");
						break;
					case "a_z":
						y = objekt.getA_z();
						yAxis.setLabel("a_z in m/s^2");
						break;
					}

					// Adding the point notifies the dataset, and the chart redraws with the new
					// point.
					z.add(x, y);
				}
			}
		}
	}
}
