package org.jalvirix.updatesys.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress of a run as a sequence of steps. Each step takes a share (volume) of the whole; its value
 * runs from 0 to 1, and fillStep adds the step's share to what is done. A child progress reports
 * its whole value as the current step value of its parent.
 */
public class ModuleProgress {

    private final ModuleProgress parent;
    private UpdateClient.Module  stepID;
    private double               stepVolume = 1;
    private double               stepValue;
    private double               done;
    private boolean              indeterminated;
    private final List<Object>   data       = new ArrayList<Object>();

    public ModuleProgress() {
        this(null);
    }

    public ModuleProgress(final ModuleProgress parent) {
        this.parent = parent;
    }

    public synchronized void setStepID(final UpdateClient.Module stepID) {
        this.stepID = stepID;
        this.indeterminated = false;
    }

    public synchronized void setStepVolume(final double stepVolume) {
        this.stepVolume = stepVolume;
        changed();
    }

    public synchronized void setStepValue(final double value) {
        this.stepValue = Math.max(0, Math.min(1, value));
        changed();
    }

    public void setStepValue(final long value, final long max) {
        setStepValue(max > 0 ? (double) value / max : 0);
    }

    public synchronized double getStepValue() {
        return stepValue;
    }

    /**
     * Completes the current step.
     */
    public synchronized void fillStep() {
        done = Math.min(1, done + stepVolume);
        stepValue = 0;
        indeterminated = false;
        changed();
    }

    public synchronized void setIndeterminated(final boolean indeterminated) {
        this.indeterminated = indeterminated;
    }

    /**
     * Attaches what a step works on (e.g. a running client option) while it runs.
     */
    public synchronized void addData(final Object object) {
        data.add(object);
    }

    public synchronized void removeData(final Object object) {
        data.remove(object);
    }

    /**
     * @return 0 to 1
     */
    public synchronized double getValue() {
        return Math.min(1, done + stepVolume * stepValue);
    }

    public synchronized void reset() {
        done = 0;
        stepValue = 0;
        changed();
    }

    private void changed() {
        if (parent != null) {
            parent.setStepValue(getValue());
        }
    }
}
