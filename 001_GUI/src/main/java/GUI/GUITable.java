/*
 * A read-only table that lists simulation samples as rows of time, acceleration, velocity and
 * position. It is fed by its own run loop, which runs on a separate thread, takes GraphDaten items
 * from a blocking queue and formats each item into one row. The komma setting controls how many
 * decimals the non-time columns show. clear removes all rows but keeps the columns.
 */
package GUI;

import java.text.DecimalFormat;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import galbero.GraphDaten;

public class GUITable extends JTable implements Runnable {
	private static final long serialVersionUID = 1L;
	private LinkedBlockingQueue<GraphDaten> pipe;
	private DefaultTableModel model;
	/**
	 * Sets the maximum number of decimals in every column except time; any value of 1 or less
	 * still gives one fixed decimal.
	 */
	private int komma = 4;

	public GUITable(LinkedBlockingQueue<GraphDaten> simulationtotablepipe) {
		pipe = simulationtotablepipe;

		this.setCellSelectionEnabled(true);
		setFillsViewportHeight(true);

		// Overriding isCellEditable to return false makes every cell read-only, while cell
		// selection for copying stays enabled.
		model = new DefaultTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		this.setModel(model);

		// Tabellenspalten hinzufügen
		model.addColumn("Zeit in s");
		model.addColumn("a_x in m/s^2");
		model.addColumn("a_y in m/s^2");
		model.addColumn("a_z in m/s^2");
		model.addColumn("v_x in m/s");
		model.addColumn("v_y in m/s");
		model.addColumn("v_z in m/s");
		model.addColumn("p_x in m");
		model.addColumn("p_y in m");
		model.addColumn("p_z in m");

		// Minimum widths are set only for the time and acceleration columns; the other columns use
		// the defaults.
		getColumnModel().getColumn(0).setMinWidth(50);
		getColumnModel().getColumn(1).setMinWidth(40);
		getColumnModel().getColumn(2).setMinWidth(40);
		getColumnModel().getColumn(3).setMinWidth(40);
	}

	public void clear() {
		// setNumRows(0) drops every row and keeps the ten column headers.
		model.setNumRows(0);
	}

	public void setKomma(int kommastellen) {
		this.komma = kommastellen;
	}

	public int getKomma() {
		return komma;
	}

	@Override
	public void run() {
		String z;
		GraphDaten objekt = null;

		while (true) {
			try {
				// take blocks until the simulation puts the next sample into the queue.
				objekt = pipe.take();
			} catch (InterruptedException e) {

			}

			// The pattern is rebuilt for every row, so a change to komma applies from the next row
			// on. With komma 4 it is "#######000.0###": at least three integer digits and one to
			// four decimals, so 3.14159 is shown as 003.1416.
			z = "#######000.0";

			for (int i = 1; i < komma; i++)
				z += "#";

			DecimalFormat df = new DecimalFormat(z);
			// Time always uses its own fixed pattern with up to eight decimals, whatever komma is
			// set to.
			// The row is added on the event thread, in order with clear and painting.
			Object[] row = new Object[] { new DecimalFormat("#######000.0#######").format(objekt.getTime()),
					df.format(objekt.getA_x()), df.format(objekt.getA_y()), df.format(objekt.getA_z()), df.format(objekt.getV_x()),
					df.format(objekt.getV_y()), df.format(objekt.getV_z()), df.format(objekt.getP_x()), df.format(objekt.getP_y()),
					df.format(objekt.getP_z()) };
			SwingUtilities.invokeLater(() -> model.addRow(row));
		}

	}

}
