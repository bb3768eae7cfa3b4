/*
 * Application object used as a shared store: it holds the latest X, Y and Z spectra, the zoom, an
 * active flag and the current SampleDispatcher and PeakDetector. notifyListeners calls onUpdate on
 * every registered listener with this object, from which they read those values. The activity also
 * uses it as a monitor, setting the dispatcher and calling notifyAll on it.
 */
package de.renvatia.btm.movalyzer.gui;

import android.app.Application;

import sensor.signal.PeakDetector;
import sensor.signal.SampleDispatcher;

import java.util.ArrayList;

public class UpdateAllocator extends Application implements UpdateEvent {
	private PeakDetector processor;
	private SampleDispatcher sensorReader;
	/**
	 * Duplicates are allowed and each copy is notified; onUpdate must not add or remove listeners,
	 * since changing an ArrayList during its for-each loop throws ConcurrentModificationException.
	 */
	private ArrayList<UpdateListener> listeners = new ArrayList<>();
	private boolean active = false;
	private double zoom;
	private float[] xSpectrum;
	private float[] ySpectrum;
	private float[] zSpectrum;

	public void addListener(UpdateListener listener) {
		listeners.add(listener);
	}

	public SampleDispatcher getSensorReader() {
		return sensorReader;
	}

	public PeakDetector getProcessor() {
		return processor;
	}

	public double getZoom() {
		return this.zoom;
	}

	public float[] getXSpectrum() {
		return xSpectrum;
	}

	public float[] getYSpectrum() {
		return ySpectrum;
	}

	public float[] getZSpectrum() {
		return zSpectrum;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public void notifyListeners() {
		for (UpdateListener listener : listeners) {
			listener.onUpdate(this);
		}
	}

	@Override
	public void clearListeners() {
		listeners.clear();
	}

	@Override
	public void removeListener(UpdateListener listener) {
		// Removes only the first matching entry; an absent listener is ignored.
		int i = listeners.indexOf(listener);

		if (i != -1) {
			listeners.remove(i);
		}
	}

	public void setSensorReader(SampleDispatcher sensorReader) {
		this.sensorReader = sensorReader;
	}

	public void setProcessor(PeakDetector processor) {
		this.processor = processor;
	}

	public void setZoom(double zoom) {
		// Setting the zoom also marks the state active.
		this.active = true;
		this.zoom = zoom;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setXSpectrum(float[] xSpectrum) {
		this.xSpectrum = xSpectrum;
	}

	public void setYSpectrum(float[] ySpectrum) {
		this.ySpectrum = ySpectrum;
	}

	public void setZSpectrum(float[] zSpectrum) {
		this.zSpectrum = zSpectrum;
	}
}
